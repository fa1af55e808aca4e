package com.m7.swing;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list of items, each with a check box that a click or the space bar toggles.
 */
public class CheckedList
{
    private List  mItems;

    private Set  mChecked = new HashSet();

    private JList  mList;

    public CheckedList(List  items)
    {
        mItems = new ArrayList(items);
    }

    /**
     * Returns the checked items, in list order.
     */
    public List  getChecked()
    {
        List  checked = new ArrayList();
        for (int i = 0; i < mItems.size(); i++)
            if (mChecked.contains(mItems.get(i)))
                checked.add(mItems.get(i));
        return checked;
    }

    /**
     * Checks the items of the list that are in checked, and unchecks the others.
     */
    public void  setChecked(List  checked)
    {
        mChecked.clear();
        mChecked.addAll(checked);
        mChecked.retainAll(mItems);
        if (mList != null)
            mList.repaint();
    }

    public JComponent  getComponent()
    {
        if (mList == null)
            {
            mList = new JList(mItems.toArray());
            mList.setCellRenderer(new CheckBoxRenderer());
            mList.addMouseListener(new MouseAdapter()
                {
                public void mousePressed(MouseEvent  e)
                    {
                    toggle(mList.locationToIndex(e.getPoint()));
                    }
                });
            mList.addKeyListener(new KeyAdapter()
                {
                public void keyPressed(KeyEvent  e)
                    {
                    if (e.getKeyCode() == KeyEvent.VK_SPACE)
                        toggle(mList.getSelectedIndex());
                    }
                });
            }
        return mList;
    }

    private void  toggle(int  index)
    {
        if (index < 0)
            return;
        Object  item = mItems.get(index);
        if (!mChecked.remove(item))
            mChecked.add(item);
        mList.repaint();
    }

    private class CheckBoxRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component  getListCellRendererComponent(JList  list, Object  value, int  index,
            boolean  isSelected, boolean  cellHasFocus)
        {
            setText(String.valueOf(value));
            setSelected(mChecked.contains(value));
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }
    }
}
