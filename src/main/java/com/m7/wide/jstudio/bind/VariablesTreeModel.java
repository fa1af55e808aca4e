package com.m7.wide.jstudio.bind;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.VariableIterator;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

/**
 * The tree model for the WIDE Variables view.
 * This is mostly a plain old tree model with the added ability to customize
 * the tree with <code>ValueReference<code>s.
 */
public class VariablesTreeModel extends DefaultTreeModel {

  /**
   * The document.
   */
  private Document mDocument;

  /**
   * The filter.
   */
  private VariablesTreeFilter mFilter;

  /**
   * The scope element (if any) which defines the variable scope for the model.
   */
  private DocumentElement mScopeElem;

  /**
   * Show included variables (page-included).
   */
  private boolean mShowPageIncludedVars;

  /**
   * If non-null, used as the one-and-only value reference to display in the
   * tree (i.e. no variable grouping).
   */
  private ValueReference mRootValRef;

  /**
   * Constructs a variables tree model with no scope.
   * @param doc the document
   */
  public VariablesTreeModel(Document doc) {
    // Delegates with a null filter, so every variable is shown.
    this(doc, null);
  }

  /**
   * Constructs a variables tree model with no scope.
   * @param doc the document
   * @param filter the tree filter to use; may be null
   */
  public VariablesTreeModel(Document doc, VariablesTreeFilter filter) {
    this(doc, filter, null, false);
  }

  /**
   * Constructs a variables tree model.
   * @param doc the document
   * @param filter the tree filter to use; may be null
   * @param scopeElem the scope element to use; may be null
   * @param showPageIncludedVars if true, show variables declared in
   * page-included files
   */
  public VariablesTreeModel(Document doc, VariablesTreeFilter filter,
      DocumentElement scopeElem, boolean showPageIncludedVars) {
    // The root is a group node labelled "root". The fresh root built here is filled directly, with
    // no rebuild and no model events.
    super(new VariablesTreeNode(VariablesTreeNode.getRootGroupLabel()));
    mDocument = doc;
    mFilter = filter;
    mScopeElem = scopeElem;
    mShowPageIncludedVars = showPageIncludedVars;
    // initRootNode reads the fields set just above, so those assignments must come first.
    initRootNode((VariablesTreeNode) getRoot());
  }

  /**
   * Returns the document.
   * @return the document
   */
  public Document getDocument() {
    return mDocument;
  }

  /**
   * Sets the root <code>ValueReference</code> to use (instead of grouping
   * variables).
   */
  public void setRootValRef(ValueReference valRef) {
    // Setting the reference rebuilds the tree at once. Passing null goes back to the grouped
    // layout.
    mRootValRef = valRef;
    rebuild();
  }

  /**
   * Sets the filter to use when initializing the nodes.
   * @param filter the filter to use; may be null
   */
  public void setFilter(VariablesTreeFilter filter) {
    // The tree is not rebuilt here. The new filter affects only later builds and field children
    // that are expanded lazily afterwards.
    mFilter = filter;
  }

  /**
   * Rebuilds the root node.
   */
  public void rebuild() {
    // A new root node is built and then swapped in with setRoot. The old tree is never edited in
    // place.
    VariablesTreeNode rootNode = new VariablesTreeNode(VariablesTreeNode.getRootGroupLabel());
    if (mRootValRef != null) {
      // A root value reference gets no declaring element. If the filter rejects it, the root is
      // left with no children.
      VariablesTreeNode varNode = newVarNode(null, mRootValRef);
      if (varNode != null) {
        rootNode.add(varNode);
      }
    } else {
      initRootNode(rootNode);
    }
    setRoot(rootNode);
  }

  /**
   * Creates a new root node with the current model settings.
   * @param force if true, the root node is created regardless; if
   * false, the method returns null if its children would be the same as
   * this tree model's children
   * @return the rebuilt root node
   */
  public VariablesTreeNode createRoot(boolean force) {
    VariablesTreeNode newRoot = new VariablesTreeNode(VariablesTreeNode.getRootGroupLabel());
    initRootNode(newRoot);
    // When a filter is set, this never returns null. A new root is always handed back.
    if (!force && mFilter == null &&
      sameVariables((VariablesTreeNode) getRoot(), newRoot)) {
      return null;
    }
    return newRoot;
  }

  /**
   * Returns true if the variables (value references) in both trees are the
   * same.  If so, set the 'mElem' in old tree to be the 'mElem' of the
   * corresponding node of the new root node.
   */
  private boolean sameVariables(VariablesTreeNode oldRoot, VariablesTreeNode newRoot) {
    // Only nodes in the Page Variables group are compared. A change confined to another group
    // still counts as the same.
    ValRefNodeIter oldIter = getValRefNodeIter(oldRoot, true);
    ValRefNodeIter newIter = getValRefNodeIter(newRoot, true);
    while (oldIter.hasNext()) {
      if (!newIter.hasNext()) {
        return false;
      }
      VariablesTreeNode oldNode = oldIter.nextNode();
      VariablesTreeNode newNode = newIter.nextNode();
      if (!oldNode.mValRef.equals(newNode.mValRef)) {
        return false;
      }
      // Each matched old node takes the declaring element of its new counterpart. This lets the
      // old tree be kept while pointing at current document elements.
      oldNode.mElem = newNode.mElem;
    }
    // If the new tree has more page variables than the old one, the trees differ.
    if (newIter.hasNext()) {
      return false;
    }
    return true;
  }

  /**
   * Returns the filter in use.
   */
  public VariablesTreeFilter getFilter() {
    return mFilter;
  }

  /**
   * Finds the tree node that corresponds to a VarDeclarationElem.
   * @param vde the VarDeclarationElem to search for
   * @return the tree node which contains 'vde'; return null if 'vde' is not
   * found
   */
  public VariablesTreeNode getNode(VarDeclarationElem vde) {
    ValRefNodeIter iter = getValRefNodeIter(false);
    while (iter.hasNext()) {
      VariablesTreeNode node = iter.nextNode();
      // Nodes are matched by identity, not equals(). Field nodes share their variable's element,
      // so the first node visited with that element is returned.
      if (node.mElem == vde) {
        return node;
      }
    }
    return null;
  }

  /**
   * Finds the tree node that corresponds to a ValueReference.
   * @param valRef the ValueReference to search for
   * @return the tree node which contains 'valRef'; returns null if 'valRef' is not
   * found; if no node matches the exact field path, the node of the variable
   * itself is returned
   */
  public VariablesTreeNode getNode(ValueReference valRef) {
    if (valRef == null) {
      return null;
    }

    Variable var = valRef.getVariable();
    if (var == null) {
      return null;
    }

    VariablesTreeNode varNode = null;
    // In grouped mode, the first node whose variable equals the wanted one is used. In
    // single-reference mode, the root's only child is used.
    if (mRootValRef == null) {
      ValRefNodeIter iter = getValRefNodeIter(false);
      while (iter.hasNext()) {
        VariablesTreeNode node = iter.nextNode();
        if (var.equals(node.mValRef.getVariable())) {
          varNode = node;
          break;
        }
      }
    } else {
      if (root.getChildCount() <= 0) {
        return null;
      }
      varNode = (VariablesTreeNode) root.getChildAt(0);
    }

    if (varNode == null) {
      return null;
    }

    DataType.Field[] fieldPath = valRef.getFieldPath();
    // A null field path means the depth is unlimited. For example, a path of length 2 limits the
    // search to two levels below the variable node.
    int valRefDepth = (fieldPath != null) ? fieldPath.length : Integer.MAX_VALUE;
    VariablesTreeNode result = getNode(valRef, varNode, valRefDepth, 0);
    if (result == null) {
      // do fuzzy search: don't care about field
      return varNode;
    } else {
      return result;
    }

  }

  /**
   * Returns a <code>ValRefNodeIter</code> that can be used to iterate through
   * all the value references represented by this <code>VariablesTree</code>'s
   * tree nodes.
   * @param pageVarsOnly if true, iterate over only those nodes in the Page
   * Variables category
   * @return the <code>ValRefNodeIter</code>
   */
  public ValRefNodeIter getValRefNodeIter(boolean pageVarsOnly) {
    return getValRefNodeIter((VariablesTreeNode) getRoot(), pageVarsOnly);
  }

  /**
   * Returns a <code>ValRefNodeIter</code> that can be used to iterate through
   * all the value references represented by the tree nodes below 'rootNode' (inclusive).
   * @param rootNode the tree to iterate over
   * @param pageVarsOnly if true, iterate over only those nodes in the Page
   * Variables category
   * @return the <code>ValRefNodeIter</code>
   */
  private ValRefNodeIter getValRefNodeIter(VariablesTreeNode rootNode, boolean pageVarsOnly) {
    return new ValRefNodeIter(rootNode, pageVarsOnly);
  }

  /**
   * Recursively searches for a node with a specified ValueReference (exact match).
   * @param valRef the ValueReference to search for
   * @param node the node to scan in
   * @param valRefDepth field path depth from ValRef to search
   * @param currDepth field path depth of node
   * @return the node that contains 'valRef' if found; null otherwise
   */
  private VariablesTreeNode getNode(ValueReference valRef, VariablesTreeNode node, int valRefDepth, int currDepth) {
    if (valRefDepth < currDepth) { // we're deeper, so can't be here
      return null;
    }
    // test this node
    if (node.mValRef != null && valRef.equals(node.mValRef)) {
      return node;
    }
    // search children
    int childCount = getChildCount(node);
    for (int i = 0; i < childCount; ++i) {
      VariablesTreeNode childNode = (VariablesTreeNode) node.getChildAt(i);
      VariablesTreeNode result = getNode(valRef, childNode, valRefDepth, currDepth + 1);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Initializes the tree by scanning the document, grouping variables into
   * different categories.
   */
  private void initRootNode(VariablesTreeNode rootNode) {
    // Group nodes are keyed by display label. An external variable whose group label equals a
    // scope label is merged into that scope's group.
    Map groupNodes = new HashMap();      // label -> node

    VariableIterator vi = new VariableIterator(mDocument, mFilter);
    vi.setSortByName(true);
    vi.setRetrievePageIncluded(mShowPageIncludedVars);
    if (mScopeElem != null) {
      // With a scope element, only variables visible at that element's model offset are returned.
      vi.setOffset(mScopeElem.getModelOffset());
    }

    // Go thru all of the variables and create a node for each.  For external
    // variables, group the node into the same category as specified by the
    // extension (else group it as a Page-level variable) ...
    while (vi.hasNext()) {
      Variable var = vi.nextVar();
      // A null field name makes this reference the variable itself.
      ValueReference valRef = new ValueReference(var, null);

      VariablesTreeNode varNode = newVarNode(vi.getElem(), valRef);
      if (varNode == null) {
        continue;
      }

      // determine parent node by group label ...
      String groupLabel;
      if (var instanceof ExternalVariable) {
        groupLabel = ((ExternalVariable) var).getGroupLabel();
        if (groupLabel == null) {
          groupLabel = VariablesTreeNode.getVarScopeGroupLabel(var.getScope());
        }
      } else {
        // Variables that are not external always go to the page group (scope 1).
        groupLabel = VariablesTreeNode.getVarScopeGroupLabel(1);
      }
      VariablesTreeNode parentNode = (VariablesTreeNode) groupNodes.get(groupLabel);
      if (parentNode == null) {
        parentNode = new VariablesTreeNode(groupLabel);
        groupNodes.put(groupLabel, parentNode);
      }
      parentNode.add(varNode);
    }

    // Since we iterate through the hashmap (unspecified order), we force the
    // top level to have the scope categories in the order page, request,
    // session, application:
    addGroupNode(rootNode, groupNodes, 1);
    addGroupNode(rootNode, groupNodes, 2);
    addGroupNode(rootNode, groupNodes, 3);
    addGroupNode(rootNode, groupNodes, 4);

    // add the remaining groups in unspecified order
    Iterator iter = groupNodes.values().iterator();
    while (iter.hasNext()) {
      VariablesTreeNode groupNode = (VariablesTreeNode) iter.next();
      rootNode.add(groupNode);
    }
  }

  /**
   * Look up node by "Page Vars" or whatever variable scope.
   * If present, then add it as a child of the root node.
   * @param rootNode the parent to add the new node to
   * @param groupNodes the group nodes hash
   * @param scope the variable scope whose group to add
   */
  private void addGroupNode(VariablesTreeNode rootNode, Map groupNodes, int scope) {
    String label = VariablesTreeNode.getVarScopeGroupLabel(scope);
    VariablesTreeNode groupNode = (VariablesTreeNode) groupNodes.get(label);
    if (groupNode != null) {
      rootNode.add(groupNode);
      // Removing the group here keeps the loop over the remaining groups from adding it a second
      // time.
      groupNodes.remove(label);
    }
  }

  /**
   * Creates a new <code>VariablesTreeNode</code> representing a
   * variable.
   * @param elem the element declaring the variable; may be null
   * @return the node, or null if this variable should be filtered out
   */
  private VariablesTreeNode newVarNode(DocumentElement elem, ValueReference valRef) {
    if (mFilter != null) { // check variable
      // A variable is kept only when the filter returns exactly ACCEPT. Any other result drops it.
      if (mFilter.acceptValueRef(valRef) != VariablesTreeFilter.ACCEPT) {
        return null;
      }
    }
    VariablesTreeNode varNode = new VariablesTreeNode(elem, valRef);
    DataType type = valRef.getType();
    if (mightHaveFields(type)) {
      // Fields are not built here. The node is only marked so that its children are computed the
      // first time the model is asked for them.
      setNodeComputeChildren(varNode, true);
    }
    return varNode;
  }

  /**
   * Appends this node with children representing the fields of its
   * ValueReference.
   * @param parentNode the parent node; must represent a valid ValueReference
   */
  private void addFields(VariablesTreeNode parentNode) {
    // The flag is cleared before any child is added. That way a listener reacting to nodeChanged,
    // or a nested model query, cannot add the fields twice.
    setNodeComputeChildren(parentNode, false);
    ValueReference parentValRef = parentNode.mValRef;
    DataType dt;
    // A field node takes its type from the field. A variable node takes its type from the
    // variable.
    if (parentValRef.getFieldName() != null) {
      dt = parentValRef.getField().getType();
    } else {
      dt = parentValRef.getVariable().getType();
    }
    addFields(parentNode, dt);
    nodeChanged(parentNode);    // fire tree change
  }

  /**
   * Returns true if this data type might have fields.
   * @param dt the data type
   * @return true if this data type might have fields
   */
  protected boolean mightHaveFields(DataType dt) {
    if (dt == null) {
      return false;
    }
    return dt.mightHaveFields();
  }

  /**
   * Appends this node with children representing the fields of its
   * ValueReference.
   * @param parentNode the parent node; must represent a valid ValueReference
   * @param dt the parent node's data type
   */
  protected void addFields(VariablesTreeNode parentNode, DataType dt) {
    List fields = dt.getDisplayFields();
    if (fields.isEmpty()) { //no fields of interest to display.
      return;
    }
    ValueReference parentValRef = parentNode.mValRef;
    String parentFieldName = parentValRef.getFieldName();
    int count = fields.size();
    for (int i = 0; i < count; ++i) {
      DataType.Field field = (DataType.Field) fields.get(i);
      // Enumerable types never show their "empty" field.
      if (dt.isEnumerable() && field.getName().equals("empty")) {
        continue;
      }
      String fieldName;
      if (parentFieldName != null) {
        // Field names build up as a dotted path from the variable. For example, parent "a.b" plus
        // field "c" gives "a.b.c".
        fieldName = parentFieldName + '.' + field.getName();
      } else {
        fieldName = field.getName();
      }
      ValueReference valRef = new ValueReference(parentValRef.getVariable(), fieldName);
      if (mFilter != null) { // check fields
        if (mFilter.acceptValueRef(valRef) != VariablesTreeFilter.ACCEPT) {
          continue;
        }
      }
      // A field node shares its parent's declaring element, so canInsert and
      // getNode(VarDeclarationElem) treat it like its variable.
      VariablesTreeNode fieldNode = new VariablesTreeNode(parentNode.mElem, valRef);
      parentNode.add(fieldNode);

      if (mightHaveFields(field.getType())) {
        setNodeComputeChildren(fieldNode, true);
      }
    }
  }

  /**
   * Sets whether or not this node should compute children (by looking
   * at its field children if any) the next time it is accessed.
   * @param compute if true, this node should compute children
   */
  private void setNodeComputeChildren(VariablesTreeNode node, boolean compute) {
    node.setComputeChildren(compute);
  }

  // overridden DefaultTreeModel methods

  /**
   * Returns the child of 'parent' at index.
   * @param parent the parent to retrieve a child from; it must be
   * a variables tree node
   * @param index the child's index
   * @return the child node
   */
  @Override
  public Object getChild(Object parent, int index) {
    // Pending field children are created before any child is read. This keeps indices and counts
    // consistent across getChild, getChildCount and getIndexOfChild.
    if (((VariablesTreeNode) parent).isComputeChildren()) {
      addFields((VariablesTreeNode) parent);
    }
    return super.getChild(parent, index);
  }

  /**
   * Returns the number of children of 'parent', or 0 if
   * the node is a leaf node.
   * @param parent the parent to get the number of children from;
   * it must be a variables tree node
   * @return the number of children; field children not computed yet
   * are computed first
   */
  @Override
  public int getChildCount(Object parent) {
    if (((VariablesTreeNode) parent).isComputeChildren()) {
      addFields((VariablesTreeNode) parent);
    }
    return super.getChildCount(parent);
  }

  /**
   * Returns the index of 'child' in 'parent', or -1 if
   * 'child' isn't a child of 'parent'.
   * @param parent the parent; must be a variables tree node
   * @param child the candidate child; must also be a node
   * @return the index of 'child' in 'parent'
   */
  @Override
  public int getIndexOfChild(Object parent, Object child) {
    if (((VariablesTreeNode) parent).isComputeChildren()) {
      addFields((VariablesTreeNode) parent);
    }
    return super.getIndexOfChild(parent, child);
  }

  /**
   * Returns true if <code>node</code> is a leaf.
   * @param node the node to check; the root and nodes whose field children
   * are not computed yet are never leaves
   * @return true if <code>node</code> is a leaf
   */
  @Override
  public boolean isLeaf(Object node) {
    // The root is never a leaf, even when empty. A node with pending fields reports itself as
    // expandable without its fields being computed.
    if (node != getRoot() && !((VariablesTreeNode) node).isComputeChildren()) {
      return super.isLeaf(node);
    } else {
      return false;
    }
  }
}
