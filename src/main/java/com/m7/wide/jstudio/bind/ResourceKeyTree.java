package com.m7.wide.jstudio.bind;

import com.m7.swing.SearchableTree;
import com.m7.swing.StyledToolTipText;
import com.m7.util.SwingUtil;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * JTree subclass used to display the keys of a ResourceBundle.
 */
class ResourceKeyTree extends SearchableTree
{
   /**
    * Means that the view should show just one line per key (no ".", etc.).
    */
   public static final int RESOURCE_KEYS_VIEW = 1;

   /**
    * Means that the view should show the values as a flat list.
    */
   public static final int RESOURCE_VALUES_VIEW = 2;

   /**
    * Means that the view should show the keys as a "." sub tree.
    */
   public static final int RESOURCE_KEYS_TREE_VIEW = 3;

   /**
    * Tree starts with an empty model and allows a single selection only. Icons are cleared, and
    * the root is hidden, so its children show as the top-level rows.
    */
   public ResourceKeyTree()
   {
      super(new ResourceTreeModel());
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

      DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer) getCellRenderer();

      cellRenderer.setLeafIcon(null);
      cellRenderer.setOpenIcon(null);
      cellRenderer.setClosedIcon(null);
      setShowsRootHandles(true);
      setScrollsOnExpand(true);
      setExpandsSelectedPaths(true);
      setRootVisible(false);
      setToolTipText(""); // so getToolTipText called
   }

   /**
    * Standard Swing method, overridden so we can show the value of the
    * resource when the user hovers over a leaf node.
    */
   public String getToolTipText(MouseEvent evt)
   {
      // getPathForLocation returns null over empty space below the rows, so this check keeps path
      // from being dereferenced as null.
      if (getRowForLocation(evt.getX(), evt.getY()) == -1)
         return null;

      TreePath path = getPathForLocation(evt.getX(), evt.getY());
      ResourceTreeNode node = (ResourceTreeNode) path.getLastPathComponent();
      // Only leaves get a tooltip. In the keys tree view an inner node such as "foo" holds a
      // partial key that may have no value in the bundle.
      if (!node.isLeaf())
         return null;

      String key = node.getRsrcKey();
      String value = null;
      try
      {
         // A key with no value leaves value null; the tooltip still shows the key in bold.
         value = ((ResourceTreeModel) getModel()).getRsrcValue(key);
      }
      catch (MissingResourceException e)
      {
         // no value defined
      }

      StyledToolTipText stt = new StyledToolTipText();
      stt.appendStyled(key, Font.BOLD);
      stt.newLine();
      stt.appendMultiLine(value, true);

      return stt.toString();
   }

   /**
    * Initializes tree from a ResourceBundle.
    */
   public void initialize(ResourceBundle bundle, int viewType)
   {
      ((ResourceTreeModel) getModel()).initialize(bundle, viewType);
      // setRoot in the model collapses everything, so the tree is re-expanded after each
      // (re)build.
      SwingUtil.expandTreeNodes(this);
   }

   /**
    * Rebuids the tree nodes according to the current view type.
    */
   public void rebuildTree()
   {
      ResourceTreeModel rtm = (ResourceTreeModel) getModel();
      // Unlike initialize, this rebuilds even when the bundle instance is unchanged.
      rtm.addNodes(rtm.getViewType());
      SwingUtil.expandTreeNodes(this);
   }

   /**
    * Sets the viewType and updates the UI to reflect the new viewType.
    */
   public void setViewType(int viewType)
   {
      ((ResourceTreeModel) getModel()).addNodes(viewType);
      SwingUtil.expandTreeNodes(this);
   }

   /**
    * Returns the View type of the Tree.
    */
   public int getViewType()
   {
      return ((ResourceTreeModel) getModel()).getViewType();
   }

   /**
    * Returns the currently selected key.
    */
   public String getKey()
   {
      TreePath path = getSelectionPath();
      if (path != null)
      {
         ResourceTreeNode node = (ResourceTreeNode) path.getLastPathComponent();
         // Also returns the key of a non-leaf node, which in the keys tree view is only a prefix.
         return node.getRsrcKey();
      }
      return null;
   }

   public void setKey(String key)
   {
      // An unknown key leaves the selection unchanged.
      DefaultMutableTreeNode node = ((ResourceTreeModel) getModel()).getNode(key);
      if (node != null)
      {
         TreePath path = new TreePath(node.getPath());
         setSelectionPath(path);
         scrollPathToVisible(path);
         expandPath(path);
      }
   }
}
