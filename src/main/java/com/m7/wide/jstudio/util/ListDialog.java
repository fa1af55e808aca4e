package com.m7.wide.jstudio.util;

import com.m7.swing.ActionLabel;
import com.m7.swing.RowPanel;
import com.m7.util.SwingUtil;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ListDialog is an ok/cancel dialog containing a JList 
 * for the client to handle.
 *<p>
 * Double clicking in the list will cause the ok button
 * to be pressed.
 */
public class ListDialog extends OkDialog
{

    //---------------------------------------------------------
    // Instance Variables
    //---------------------------------------------------------
    private JList mList;
    private RowPanel mContentPanel;

    //---------------------------------------------------------
    // Construction Methods
    //---------------------------------------------------------
    /**
     * Creates a ListDialog with the specified list and title.
     */
    public ListDialog(JList list, String title)
    {
        this(list, title, null);
    }

    /**
     * The description may be null; the dialog then shows only the list.
     */
    public ListDialog(JList list, String title, String description)
    {
        super(title);
        mList = list;

        //---------------------------------------------------------
        // Create an event listener for mouse presses on the list
        mList.addMouseListener(new MouseAdapter()
                               {
                                   // Double-click is handled on press; see handleMousePressed.
                                   public void mousePressed(MouseEvent e) 
                                   { handleMousePressed(e); }
                               });

        //---------------------------------------------------------
        // Create an event listener for list selections
        mList.addListSelectionListener(new ListSelectionListener()
                                       {
                                           public void valueChanged(ListSelectionEvent e)
                                           { selectionChanged(); }
                                       });

        //---------------------------------------------------------
        // Create the panel containing the list, and a description 
        mContentPanel = createPanel(description);
        // createPanel reads mList, so mList must be assigned before this call.
        addCenter(mContentPanel);

        // Disable the OK button until a selection is made
        getOkButton().setEnabled(false);

        pack();
    }


    public JList getList()
    {
        return mList;
    }


    //---------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------
    public void addActions(Action[] actions)
    {
        // Each action becomes a clickable label row added below the list, in array order.
        for (int i=0; i<actions.length; i++)
        {
            Action action = actions[i];
            mContentPanel.add(new ActionLabel(action));
        }
    }

    /**
     * A null value is ignored and leaves the current selection unchanged. The true argument
     * scrolls the chosen value into view.
     */
    public void setSelected(Object sel)
    {
        if (sel != null)
        {
            mList.setSelectedValue(sel, true);
        }
    }

    public Object getSelected()
    {
        return mList.getSelectedValue();
    }

    //---------------------------------------------------------
    // Protected Methods
    //---------------------------------------------------------
    protected RowPanel getContentPanel()
    {
        return mContentPanel;
    }

    /**
     * This runs on every list selection change. The OK button stays enabled only while something
     * is selected; subclasses may override to add their own checks.
     */
    protected void selectionChanged()
    {
        boolean valid = (getSelected() != null);
        getOkButton().setEnabled(valid);
    }

    //---------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------
    private void handleMousePressed(MouseEvent e) 
    {
        // doClick goes through the OK button itself, so when OK is disabled (no selection) the
        // double-click does nothing.
        if (e.getClickCount() == 2)
        {
            getOkButton().doClick();
        }
    }

    private RowPanel createPanel(String description)
    {
        RowPanel panel = new RowPanel();
        panel.setBorder(new EmptyBorder(10,10,10,10));

        // Put the list into a scrollPane (size 300, 310 is simply a hack)
        JScrollPane scroller = new JScrollPane(mList) 
        {
            // The fixed preferred size ignores the list's contents; the dialog's packed size
            // follows from it.
            public Dimension getPreferredSize()
            {
                return new Dimension(300, 310);
            }
        };

        if (description != null)
        {
            // Create label for the description
            JTextPane label = SwingUtil.createMultiLineLabel(description);

            panel.add(label);
            panel.addWithSpacing(scroller, 3); // 3 rows
        } else {
            panel.add(scroller);
        }

        return panel;
    }
}
