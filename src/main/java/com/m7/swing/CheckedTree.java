package com.m7.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree whose nodes have a check box, except the nodes set with setNoCheckBoxNode. A click on
 * the check box toggles it. Texts and icons come from a label provider.
 */
public class CheckedTree extends JTree
{
    private LabelProvider  mLabelProvider;

    private Set  mChecked = new HashSet();

    private Set  mNoCheckBox = new HashSet();

    public CheckedTree(TreeModel  model, LabelProvider  labelProvider)
    {
        super(model);
        mLabelProvider = labelProvider;
        setCellRenderer(new CheckBoxRenderer());
        addMouseListener(new MouseAdapter()
            {
            public void mousePressed(MouseEvent  e)
                {
                TreePath  path = getPathForLocation(e.getX(), e.getY());
                if (path == null)
                    return;
                Object  node = path.getLastPathComponent();
                // only a click on the check box toggles it
                if (mNoCheckBox.contains(node)
                    || e.getX() > getPathBounds(path).x + new JCheckBox().getPreferredSize().width)
                    return;
                setChecked((TreeNode)node, !mChecked.contains(node));
                }
            });
    }

    /**
     * Returns the nodes whose check box is in the given state.
     */
    public Collection  getChecked(boolean  checked)
    {
        Collection  result = new ArrayList();
        collect(getModel().getRoot(), checked, result);
        return result;
    }

    private void  collect(Object  node, boolean  checked, Collection  result)
    {
        if (node == null)
            return;
        if (!mNoCheckBox.contains(node) && mChecked.contains(node) == checked)
            result.add(node);
        int  count = getModel().getChildCount(node);
        for (int i = 0; i < count; i++)
            collect(getModel().getChild(node, i), checked, result);
    }

    public void  setChecked(TreeNode  node, boolean  checked)
    {
        if (checked)
            mChecked.add(node);
        else
            mChecked.remove(node);
        repaint();
    }

    /**
     * The node gets no check box, and is never returned by getChecked.
     */
    public void  setNoCheckBoxNode(TreeNode  node)
    {
        mNoCheckBox.add(node);
        mChecked.remove(node);
        repaint();
    }

    private class CheckBoxRenderer extends JPanel implements TreeCellRenderer
    {
        private JCheckBox  mCheckBox = new JCheckBox();

        private JLabel  mLabel = new JLabel();

        CheckBoxRenderer()
        {
            super(new BorderLayout());
            setOpaque(false);
            mCheckBox.setOpaque(false);
            add(mCheckBox, BorderLayout.WEST);
            add(mLabel, BorderLayout.CENTER);
        }

        public Component  getTreeCellRendererComponent(JTree  tree, Object  value,
            boolean  selected, boolean  expanded, boolean  leaf, int  row, boolean  hasFocus)
        {
            mCheckBox.setVisible(!mNoCheckBox.contains(value));
            mCheckBox.setSelected(mChecked.contains(value));
            mLabel.setText(mLabelProvider.getText(value));
            mLabel.setIcon(mLabelProvider.getIcon(value));
            mLabel.setToolTipText(mLabelProvider.getToolTipText(value));
            return this;
        }
    }
}
