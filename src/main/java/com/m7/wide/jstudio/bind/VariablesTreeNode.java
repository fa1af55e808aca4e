package com.m7.wide.jstudio.bind;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The base tree node for the Variables Tree view.
 * Note that this tree node has a the added capability of setting a "group" property.
 */
public class VariablesTreeNode extends DefaultMutableTreeNode {

  /**
   * The element that declares the variable represented by this node (if applicable).
   * May be null if this node represents one of the variable "groups".
   */
  DocumentElement mElem;

  /**
   * The value reference that this node represents.  This is a grouping
   * node if this is null.
   */
  ValueReference mValRef;

  /**
   * Bit flags for this node.
   */
  private byte mFlags;
  /**
   * These are flag bits in mFlags. A node can hold both at once.
   */
  private static final byte COMPUTE_CHILDREN = 0x1;    // compute field children
  private static final byte GROUP_NODE       = 0x2;    // a group node

  /**
   * Constructs a node from the information of a variable declaration.
   * @param elem the <code>VarDeclarationElem</code>
   */
  public VariablesTreeNode(DocumentElement elem, ValueReference valRef) {
    // Value nodes carry no user object. toString builds their label from the value reference.
    mElem = elem;
    mValRef = valRef;
  }

  /**
   * Constructs a group node with the specified group label.
   * @param groupLabel the group label, cannot be null
   */
  public VariablesTreeNode(String groupLabel) {
    super(null);
    // Only this constructor sets GROUP_NODE. Its user object is the label, and mValRef stays null.
    mFlags |= GROUP_NODE;
    setUserObject(groupLabel);
  }

  /**
   * Returns the Value Reference that this node represents.
   */
  public ValueReference getValueReference() {
    return mValRef;
  }

  /**
   * Returns the DocumentElement where this node's variable is declared,
   * or null if not applicable.
   */
  public DocumentElement getElement() {
    return mElem;
  }

  /**
   * Returns true if this is a group node.
   */
  public boolean isGroupNode() {
    return (mFlags & GROUP_NODE) != 0;
  }

  /**
   * Returns true if this is the Page Vars category node.
   * @return true if this is the Page Vars category node
   */
  public boolean isPageVarsGroupNode() {
    if (! isGroupNode()) {
      return false;
    }
    // This compares against the scope-1 label, so a matching external group label merged into that
    // group also counts as the page group.
    return getUserObject().equals(getVarScopeGroupLabel(1));
  }

  /**
   * Returns true if this node will compute field children (by
   * looking at its field children if any) the next time it is
   * accessed.
   */
  public boolean isComputeChildren() {
    return (mFlags & COMPUTE_CHILDREN) != 0;
  }

  /**
   * Sets whether or not this node should compute children.
   * @param b if true, compute children lazily the next time this node
   * is accessed; else, use this node's children as is.
   */
  public void setComputeChildren(boolean b) {
    if (b) {
      mFlags |= COMPUTE_CHILDREN;
    } else {
      mFlags &= ~COMPUTE_CHILDREN;
    }
  }

  /**
   * Returns true if the variable represented by this node can be inserted as
   * a "${varname}" snippet.
   * A Page Include variable cannot be inserted this way.
   * @return true if the variable can be inserted as a snippet
   */
  public boolean canInsert() {
    // Group nodes can never be inserted.
    if (mValRef == null) {
      return false;
    }
    // A node with no declaring element, such as a single root reference, can always be inserted.
    if (mElem == null) {
      return true;
    } else {
      return ! mElem.isPageIncluded();
    }
  }

  /**
   * Retrieves the text that should be displayed by a JTree for this node.
   * If this is a group node, return the group label instead.
   * @return the string used to display this node
   */
  @Override
  public String toString() {
    if (mValRef == null) {
      return super.toString();
    }
    // Method references show just the method name, with no array suffix.
    if (mValRef instanceof MethodReference) {
      return ((MethodReference)mValRef).getMethodName();
    }

    DataType.Field field = mValRef.getField();
    String name;
    DataType dt;
    if (field != null) {
      name = field.getName();
      dt = field.getType();
    } else {
      Variable var = mValRef.getVariable();
      name = var.getName();
      dt = var.getType();
    }

    // Array types get a suffix. For example, a variable named "items" shows as "items []".
    if (dt.isArray()) {
      name += " []";
    }
    return name;
  }

  //
  // static methods or properties
  //

  /**
   * Returns the VarScope group label for display to the user in the
   * tree view.
   * @param varScope the variable scope
   * @return the group label
   */
  public static String getVarScopeGroupLabel(int varScope) {
    // Each label is looked up from resources once per scope and then cached.
    String label = (String) mGroupLabels.get(new Integer(varScope));
    if (label == null) {
      String rsrcKey;
      switch (varScope) {
        case Variable.PAGE_SCOPE:
          rsrcKey = "vartree.pageGroup";
          break;
        case Variable.REQUEST_SCOPE:
          rsrcKey = "vartree.requestGroup";
          break;
        case Variable.SESSION_SCOPE:
          rsrcKey = "vartree.sessionGroup";
          break;
        default:
          // With assertions disabled, any scope other than 1 to 3 gets the application label.
          assert varScope == Variable.APPLICATION_SCOPE;
          rsrcKey = "vartree.appGroup";
      }

      label = NitroxResourceUtil.getInstance().getMessage(
          ResourceKeys.baseName(), rsrcKey);
      mGroupLabels.put(new Integer(varScope), label);
    }
    return label;
  }

  /**
   * Returns the root group label used for the (hidden) root node of the
   * variables tree.
   * @return the root group label
   */
  public static final String getRootGroupLabel() {
    return "root";
  }

  // hash of VarScope constant -> Page/XX Vars string
  private static final Map mGroupLabels = new HashMap();
}
