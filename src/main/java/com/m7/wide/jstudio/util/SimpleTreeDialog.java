/*
 * Shows a caller-supplied SimpleTree in a scroll pane above the OK/Cancel/Help strip inherited
 * from OkDialog, with optional description text above the tree. OK stays disabled until the tree
 * has a selected value. A double-click on a selected value clicks OK, which OkDialog treats as
 * acceptance and then closes the dialog. The caller reads the chosen value through getTree after
 * the dialog closes.
 */
package com.m7.wide.jstudio.util;

import com.m7.swing.ActionLabel;
import com.m7.swing.RowPanel;
import com.m7.swing.SimpleTree;
import com.m7.util.SwingUtil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 *  Useful dialog with a SimpleTree and 3 buttons at bottom.
 */
public class SimpleTreeDialog extends OkDialog
{
    private SimpleTree mTree;
    private RowPanel mContentPanel;

    public SimpleTreeDialog(SimpleTree tree, String title)
    {
        this(tree, title, null);
    }

    public SimpleTreeDialog(SimpleTree tree, String title, String description)
    {
        super(title);

        // mTree must be assigned before createPanel runs, because that method wraps it in the
        // scroll pane.
        mTree = tree;
        tree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                handleMousePressed(e);
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                handleSelection();
            }
        });

        mContentPanel = createPanel(description);
        addCenter(mContentPanel);
        // OK is disabled until the selection listener sees a value, so the dialog cannot be
        // accepted empty.
        getOkButton().setEnabled(false); // no selection

        // pack replaces the DEFAULT_PANEL size that OkDialog sets, sizing the dialog to the scroll
        // pane's preferred size plus the description and buttons.
        pack();
    }

    public SimpleTree getTree()
    {
        return mTree;
    }

    /**
     *  Adds actions via links at the bottom of the dialog.
     */
    public void addActions(Action[] actions)
    {
        // Each action becomes an ActionLabel row appended after the tree. The array must be
        // non-null, and rows added after the constructor's pack may need another pack to be fully
        // visible.
        for (int i = 0; i < actions.length; i++)
        {
            Action action = actions[i];
            mContentPanel.add(new ActionLabel(action));
        }
    }

    private void handleMousePressed(MouseEvent e)
    {
        // The selection check keeps a double-click on empty space from accepting the dialog.
        if ((e.getClickCount() == 2) && (mTree.getSelectedValue() != null))
        {
            // dismiss dialog
            getOkButton().doClick();
        }
    }

    private void handleSelection()
    {
        getOkButton().setEnabled(mTree.getSelectedValue() != null);
    }

    /**
     *  Creates panel to hold all the controls.
     */
    private RowPanel createPanel(String description)
    {
        RowPanel panel = new RowPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JScrollPane scroller = new JScrollPane(mTree);
        // The tree viewport gets one fifth of the screen width and one quarter of the screen
        // height, whatever the size of the tree.
        scroller.setPreferredSize(DEFAULT_PANEL);

        if (description != null)
        {
            JTextPane label = SwingUtil.createMultiLineLabel(description);
            panel.add(label);
            panel.addWithSpacing(scroller, 3);
        }
        else
        {
            panel.add(scroller);
        }

        return panel;
    }
}
