/*
 * Attaches a right-click context menu to an outline tree whose model is an XmlOutlineModel. A
 * mouse listener selects the clicked node and builds a popup from its outline metadata. It offers
 * either that node's tag commands or new-tag actions gathered from descendant metadata, and always
 * ends with a "collapse all" action. The tree and editor are held only when the model qualifies,
 * so an instance built for any other model adds no listener.
 */
package com.m7.wide.docoutline;

import com.m7.util.SwingUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.XmlTagCommander;
import com.m7.wide.docoutline.resources.ResourceKeys;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

// ***************************************************************
//  OutlineCommander
// ---------------------------------------------------------------
/**
 * Adds features to the outline view.  For example, right-click context menu.
 *
 */
public class OutlineCommander           
{
    private OutlineTree mTree;
    private DocEditor mDocEditor;


    /**
     * When the model is not an XmlOutlineModel, both fields stay null and no listener is added, so
     * the instance does nothing.
     */
    public OutlineCommander (OutlineTree tree, DocEditor docEditor)
    {
        super();
        TreeModel model = tree.getModel();

        if (model instanceof XmlOutlineModel)
        {
            // This currently supports only XML document trees.
            mTree = tree;
            mDocEditor = docEditor;
            startListening();
        }
    }


    private void startListening()
    {
        mTree.addMouseListener (
            new MouseAdapter()
            {
                // The popup is triggered on mouse release, even though the handler is named for
                // mouse down.
                public void mouseReleased (MouseEvent e)
                {
                    handleMouseDown (e);
                }
            }
        );
    }


    private void handleMouseDown (MouseEvent e)
    {
        if (!SwingUtilities.isRightMouseButton (e))
        {
            return;
        }

        // A null path means the click missed every node, so no menu is shown at all.
        TreePath path = mTree.getPathForLocation (e.getX(), e.getY());

        if (path == null)
        {
            // They didn't hit a node so we won't display the popup menu
            return;
        }

        // Select that node
        mTree.setSelectionPath (path);

        // Create the popup menu for new tag nodes
        JPopupMenu menu = new JPopupMenu("");

        // Reads back the selection just set, so this is the clicked node; the cast relies on the
        // model being an XmlOutlineModel, as checked in the constructor.
        XmlOutlineNode node = (XmlOutlineNode)mTree.getSelectionPath().getLastPathComponent();

        if (node != null)
        {
            if (node.getMetaData().hasNewTagAction())
            {
                XmlTagCommander tagCommander = new XmlTagCommander (mDocEditor);
                // Nodes marked show-always are offered no delete item, only the tag commander's
                // other items.
                boolean addDeleteItem = !node.getMetaData().isShowAlways();
                tagCommander.addMenuItems (node.getMetaData().getTagPath(), addDeleteItem, menu);
            }
            else
            {
                addRootNodeMenuItems (menu, node.getMetaData());
            }

            // The separator is added only when node-specific items came before it, keeping it
            // apart from the collapse action.
            menu.addSeparator();
        }

        menu.add (getCollapseAllAction());

        // Display the menu
        SwingUtil.showPopupMenu (menu, mTree, e.getX(), e.getY());
    }


    /**
     * Walks the metadata depth-first. Each child with a new-tag action contributes that action,
     * and the walk stops there. A child without one is descended into, so grouping nodes pass
     * their descendants' actions up to this menu.
     */
    private void addRootNodeMenuItems (JPopupMenu menu, OutlineMetaData.NodeMetaData metaData)
    {
        List childNodes = metaData.getChildNodes();
        Iterator iter = childNodes.iterator();

        while (iter.hasNext())
        {
            OutlineMetaData.NodeMetaData childNode = (OutlineMetaData.NodeMetaData)iter.next();

            if (childNode.hasNewTagAction())
            {
                menu.add (new XmlTagCommander (mDocEditor).getNewTagAction (childNode.getTagPath(), true));
            }
            else
            {
                addRootNodeMenuItems (menu, childNode);
            }
        }
    }


    private Action getCollapseAllAction()
    {
        return new AbstractAction (CoreResourceUtil.getInstance().getMessage (ResourceKeys.baseName(), "action.collapseAll"))
                   {
                       public void actionPerformed (ActionEvent e)
                       {
                           // Collapses from the last row upward, because collapsing a row removes
                           // the rows below it. Indices of rows not yet visited therefore stay
                           // valid.
                           for (int i = mTree.getRowCount() - 1; i >= 0; i--)
                           {
                               mTree.collapseRow (i);
                           }
                       }
                   };
    }
}
