package com.m7.wide.jstudio.tags;

import com.m7.swing.treetable.AbstractTreeTableModel;
import com.m7.swing.treetable.TreeTableModel;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PropTreeTableModel
 */
public class PropTreeTableModel extends AbstractTreeTableModel {
  /**
   * String nodes are branches: the root marker and category names. A category equal to this marker
   * would be taken as the root.
   */
  private final static String ROOT_NODE = "__ROOT_NODE__";
  private final static Object[] ROOT_PATH = new Object[]{ROOT_NODE};
    
  /**
   * Ctor.
   */
  public PropTreeTableModel() {
    super(ROOT_NODE);
  }

  /**
   * Get column count.
   * 
   */
  public int getColumnCount() {
    // Attribute name and attribute value.
    return 2;
  }

  /**
   * Get column name.
   * 
   */
  public String getColumnName(int column) {
    if (column == 0) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "propsheet.attributeHeaderLabel");
    }
    else {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "propsheet.valueHeaderLabel");
    }
  }

  /**
   * Get column class.
   * 
   */
  public Class getColumnClass(int column) {
    // Marks column 0 as the tree column of the tree table.
    if (column == 0) {
      return TreeTableModel.class;
    }
    else {
      return Object.class;
    }
  }

  /**
   * Set data.
   * 
   */
  public void setData() {
    setData(null, null);
  }

  /**
   * Set data.
   * 
   */
  public void setData(PropSheetController controller, DocumentElement elem) {
    mController = controller;
    mCurrentElem = elem;
    initData();
  }

  /**
   * Initialize data.
   * 
   */
  private void initData() {
    // If show category then the category map has a list of each category then it
    // has a list of the actual attributes for a given category.
    if (mController == null || mCurrentElem == null) {
      // With nothing to show, the root has no children.
      mGroupedAttr = null;
      mCategories = null;
    }
    else if (mShowCategory) {
      // Grouped mode: the categories are the map's keys, in its key-set order.
      mGroupedAttr = mController.getGroupedAttributes(mCurrentElem);
      Set set = mGroupedAttr.keySet();
      mCategories = new ArrayList(set);
    }
    else {
      // Flat mode: the attributes are the root's children directly. The grouped map is ignored in
      // this mode.
      mCategories = mController.getAttributes(mCurrentElem);
    }
    // Signals a structure change from the root, so the whole tree is rebuilt and expanded rows
    // collapse.
    fireTreeStructureChanged(this, ROOT_PATH, null, null);
  }

  /**
   * Get value at.
   * 
   */
  public Object getValueAt(Object node, int column) {
    if (node instanceof String) {
      // Category rows show their name and leave the value column empty.
      return (column == 0) ? node : null;
    }
    else if (node instanceof PropSheetAttribute) {
      PropSheetAttribute attr = (PropSheetAttribute)node;
      if (column == 0) {
        return attr.getTagAttribute().getName();
      }
      else {
        // The value column holds the TagAttribute itself, which the value column's renderer and
        // editor work with.
        return attr.getTagAttribute();
      }
    }
    return null;
  }

  /**
   * Set value at.
   * 
   */
  public void setValueAt(Object aValue, Object node, int column) {
    // Only the value cell of an attribute row writes back. The editor must supply an
    // AttributeValue, and data must be set so the controller is not null.
    if ((column == 1) && (node instanceof PropSheetAttribute)) {
      PropSheetAttribute attr = (PropSheetAttribute)node;
      // Report the change to the attribute value and let the
      // controller do the rest.
      mController.attrValueChanged(mCurrentElem, attr, (AttributeValue)aValue);
    }
  }

  /**
   * Get child list.
   * 
   */
  private List getChildList(Object parent) {
    if (isShowCategory()) {
      if (ROOT_NODE.equals(parent)) {
        return mCategories;
      }
      else if (mGroupedAttr != null && mGroupedAttr.containsKey(parent)) {
        List list = (List)mGroupedAttr.get(parent);
        return list;
      }
    }
    else {
      // In flat mode every parent maps to the attribute list. Only the root is asked, since
      // attributes are leaves.
      return mCategories;
    }
    return null;
  }

  /**
   * Get child.
   * 
   */
  public Object getChild(Object parent, int index) {
    List list = getChildList(parent);
    // The index must be within the list size.
    return (list != null) ? list.get(index) : null;
  }

  /**
   * Get child count.
   * 
   */
  public int getChildCount(Object parent) {
    List list = getChildList(parent);
    return (list != null) ? list.size() : 0;
  }

  /**
   * Is leaf node.
   * 
   */
  public boolean isLeaf(Object node) {
    return !(node instanceof String);
  }

  /**
   * Is cell editable.
   * 
   */
  public boolean isCellEditable(Object node, int column) {
    // Only attribute values are editable here. Other cells defer to the base class.
    if ((column == 1) && (node instanceof PropSheetAttribute)) {
      return true;
    }
    else {
      return super.isCellEditable(node, column);
    }
  }

  /**
   * Is show category?
   */
  public boolean isShowCategory() {
    return mShowCategory;
  }

  /**
   * Set show category.
   */
  public void setShowCategory(boolean showCategory) {
    // The children differ by mode, so the data is rebuilt right away.
    mShowCategory = showCategory;
    // Need to re-get all children.
    initData();
  }

  // Fields.
  private PropSheetController mController;
  private DocumentElement mCurrentElem;
  private Map mGroupedAttr; // Map of category to list of attributes.	
  private List mCategories;
  private boolean mShowCategory = true;
}
