package com.m7.swing;

import com.m7.util.ColorUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree that stores data in the form of a <code>List</code> of tree items.
 */
public class SimpleTree extends SearchableTree {
  /**
   * Constructor.
   * @param objects The list of root tree items to include in the tree.
   * @param expand If true, the tree will be expanded when initialized.
   */
  public SimpleTree(List objects, boolean expand) {
    init(objects, expand);
  }

  /**
   * Protected constructor used by derived classes that wants to override the setup with custom tree items.
   */
  protected SimpleTree() {
  }
  
  /**
   * Reloads the tree with the specified tree items.
   * @param objects The list of root tree items to include in the tree.
   * @param expand If true, the tree will be expanded when initialized.
   */
  public void setTreeItems(List objects, boolean expand) {
    init(objects, expand);
  }
  
  private void init(List objects, boolean expand) {
    // The root wraps the list of top-level items and is hidden by setRootVisible(false), so those
    // items show as top level.
    SimpleTreeNode rootNode = new SimpleTreeNode(new TreeItem(objects), null);
    // A new model on each call, so setTreeItems fully replaces the tree.
    setModel(new DefaultTreeModel(rootNode));
    setCellRenderer(new SimpleTreeRenderer());
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setShowsRootHandles(true);
    setScrollsOnExpand(true);
    setExpandsSelectedPaths(true);
    setRootVisible(false);
    // A non-null tool tip text registers the tree with ToolTipManager, which then asks
    // getToolTipText(MouseEvent) for each row.
    setToolTipText("");
    if (expand) {
      SwingUtil.expandTreeNodes(this);
    }
  }
  
  /**
   * Returns the currently selected node's value, i.e. the value for the currently 
   * selected tree item.
   * @return The selected value or <code>null</code> if no value is selected.
   */
  public Object getSelectedValue() {
    TreePath path = getSelectionPath();
    if (path != null) {
      SimpleTreeNode node = (SimpleTreeNode)path.getLastPathComponent();
      return node.mTreeItem.getValue();
    }
    return null;
  }
  
  /**
   * Sets the selected value in the tree, i.e. selects the tree item with the 
   * specified value. The data tree is scanned until the first tree item with 
   * the specified value is found.
   * @param value The value of the item to select in the tree.
   */
  public void setSelectedValue(Object value) {
    // Find the selected node for the value and select it in the tree if one found.
    SimpleTreeNode node = value != null ? findNodeByValue(value, (SimpleTreeNode)getModel().getRoot()) : null;
    SwingUtil.selectTreeNode(this, node);
  }
  
  private SimpleTreeNode findNodeByValue(Object value, SimpleTreeNode node) {
    // Depth-first and pre-order, so the first match wins. The hidden root is checked too, which is
    // why setSelectedValue skips the search for a null value.
    if (ObjectUtil.equalObjects(value, node.mTreeItem.getValue())) {
      return node;
    }
    
    // Children are read through the model, so each visit creates fresh nodes via getChildAt.
    int count = getModel().getChildCount(node);
    for (int i = 0; i < count; i++) {
      SimpleTreeNode childNode = (SimpleTreeNode)getModel().getChild(node, i);
      SimpleTreeNode foundNode = findNodeByValue(value, childNode);
      if (foundNode != null) {
        return foundNode;
      }
    }
    
    // Node with data value not found.
    return null;
  }
  
  /**
   * Override to customize the tool tip text of tree items.
   * @param treeItem The tree item to get the tool tip text for.
   * @return The tool tip text to display for the tree item or <code>null</code> if no tool tip should be shown.
   */
  protected String getTreeItemToolTipText(TreeItem treeItem) {
    return treeItem.getToolTip();
  }
  
  public String getToolTipText(MouseEvent evt) {
    // Rows below the last one yield no tool tip. This also keeps getPathForLocation from returning
    // null below.
    if (getRowForLocation(evt.getX(), evt.getY()) == -1) {
      return null;
    }
    
    TreePath path = getPathForLocation(evt.getX(), evt.getY());
    SimpleTreeNode node = (SimpleTreeNode)path.getLastPathComponent();
    return getTreeItemToolTipText(node.mTreeItem);
  }
  
  /**
   * The value of the tree item is a non-swing object that represents a data tree node, e.g. 
   * a product category, a contact group or similar. A tree item is also responsible for providing 
   * an icon, and text label to be used when the tree item is displayed in the tree. Data 
   * tree items is collected and placed in a tree model and is then used to render the tree.
   */
  public static class TreeItem implements Comparable {
    private List mChildren;
    private String mToolTip;
    private Object mValue;
    private String mLabel;
    private Image mImage;

    /**
     * A null list becomes an empty mutable list. A given list is kept as is, not copied.
     */
    public TreeItem(List children) {
      if (children == null) {
        children = new ArrayList();
      }
      mChildren = children;
    }
    
    public TreeItem() {
      this(null);
    }
    
    public TreeItem(Object value, String label) {
      // Leaf items share the immutable empty list, so use setChildren rather than adding to
      // getChildren().
      mChildren = Collections.EMPTY_LIST;
      setValue(value);
      setLabel(label);
    }
    
    public List getChildren() {
      return mChildren;
    }
    
    public void setChildren(List children) {
      mChildren = children;
    }
    
    public String getToolTip() {
      return mToolTip;
    }
    
    public void setToolTip(String tooltip) {
      mToolTip = tooltip;
    }
    
    public Object getValue() {
      return mValue;
    }

    public void setValue(Object value) {
      mValue = value;
    }

    /**
     * @return The label that is to be displayed in the tree. If no label has been set, 
     *         the default is to construct a label using the toString method of the value.
     */
    public String getLabel() {
      if (mLabel == null) {
        Object value = getValue();
        return value != null ? value.toString() : "";
      }
      return mLabel;
    }
    
    /**
     * Sets the image that should be displayed in the tree next to the value label.
     * @param image The image.
     */
    public void setImage(Image image) {
      mImage = image;
    }
    
    /**
     * Returns the image that should be displayed in the tree next to the value label.
     * @return The image or <code>null</code> if no image is set.
     */
    public Image getImage() {
      return mImage;
    }
    
    public void setLabel(String label) {
      mLabel = label;
    }
    
    public boolean isEnabled() {
      return true;
    }
    
    /**
     * Equality is by value and label, where the label falls back to the value's toString. Children
     * are not compared, which affects getIndex and node equality.
     */
    public boolean equals(Object other) {
      return other instanceof TreeItem && ObjectUtil.equalObjects(getValue(), ((TreeItem)other).getValue()) &&
             ObjectUtil.equalObjects(getLabel(), ((TreeItem)other).getLabel());
    }
    
    public int hashCode() {
      Object value = getValue();
      Object label = getLabel();
      int hc = (value != null ? value.hashCode() : 0);
      if (label != null) {
        hc += label.hashCode();
      }
      return hc;
    }
    
    public int compareTo(Object o) {
      // Orders by label ignoring case. A non-TreeItem argument throws ClassCastException.
      return getLabel().compareToIgnoreCase(((TreeItem)o).getLabel());
    }
  }
  
  /**
   * Tree node used to roll out a tree. Takes a TreeItem object and applies it to an item in a tree.
   * <p>A SimpleTreeNode is essentially a wrapper class for a TreeItem. The wrapper class is needed to 
   * encapsulate the relationships between a TreeItem and its children. 
   */
  private static class SimpleTreeNode extends DefaultMutableTreeNode {
    private TreeItem mTreeItem;
    
    public SimpleTreeNode(TreeItem treeItem, SimpleTreeNode parent) {
      mTreeItem = treeItem;
      setParent(parent);
    }
    
    /**
     * Returns the tree item that the node represents in a tree.
     */
    public TreeItem getTreeItem() {
      return mTreeItem;
    }
    
    /**
     * Returns the number of children of the tree item.
     */
    public int getChildCount() {
      // Children live in the TreeItem's list, not in DefaultMutableTreeNode's storage. Count,
      // index and child lookups all read that list.
      return mTreeItem.getChildren().size();
    }

    public int getIndex(TreeNode child) {
      // indexOf uses TreeItem.equals, so among equal items the first index is returned.
      int index = mTreeItem.getChildren().indexOf(((SimpleTreeNode)child).mTreeItem);
      return index;
    }
    
    public TreeNode getChildAt(int index) {
      // A new node object is created on every call. Equality by tree item lets JTree match these
      // nodes across calls.
      TreeNode node = new SimpleTreeNode((TreeItem)mTreeItem.getChildren().get(index), this);
      return node;
    }

    public String toString() {
      // DefaultTreeCellRenderer shows this text as the row label.
      return mTreeItem.getLabel();
    }
    
    public boolean equals(Object other) {
      return other instanceof SimpleTreeNode && ((SimpleTreeNode)other).mTreeItem.equals(mTreeItem);
    }
    
    public int hashCode() {
      return mTreeItem.hashCode();
    }
  }

  /**
   * Used by TreeCellRenderer to render a TreeItem.
   */
  private static class SimpleTreeRenderer extends DefaultTreeCellRenderer {
    public SimpleTreeRenderer() {
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                   boolean leaf, int row, boolean hasFocus) {
      Component result = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      SimpleTreeNode node = (SimpleTreeNode)value;
      Image image = node.mTreeItem.getImage();
      if (image != null) {
        Icon icon = new ImageIcon(image);
        // The image is also set as the disabled icon, so it still shows when the tree is disabled.
        setIcon(icon);
        setDisabledIcon(icon);
      }
      else {
        // The renderer is reused for every row, so icons are cleared here to keep the previous
        // row's image from carrying over.
        setIcon(null);
        setDisabledIcon(null);
      }
      
      // We set font color depending on selection. When not selected, elements that
      // has sub-categories is drawn in a darkblue color to make it stand out. However, 
      // if not enabled it is drawn in light gray.
      if (!sel) {
        // The superclass call has already reset the foreground for this row. Colours are only
        // overridden for unselected rows, and disabled items take precedence over items with
        // children.
        if (!node.getTreeItem().isEnabled()) {
          setForeground(Color.LIGHT_GRAY);
        }
        else if (node.getChildCount() != 0) {
          setForeground(ColorUtil.getColorByName("darkblue"));
        }
      }

      return result;
    }
  }
}
