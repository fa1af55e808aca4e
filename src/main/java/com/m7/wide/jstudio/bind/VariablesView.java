/*
 * Keeps a tree of the document's variables in step with a document editor. It mirrors the editor's
 * target element as a tree selection, and it turns a tree selection made by the user back into a
 * text selection in the active pane. The constructor registers the view with the document, the
 * editor and the target element tracker, unless the document has no binders. Document and editor
 * events decide whether the model builds a new root, which changeRoot installs on the Swing event
 * thread before restoring expansion. The shared mChangingSel flag keeps the two selection
 * directions from triggering each other.
 */
package com.m7.wide.jstudio.bind;

import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorEvent;
import com.m7.wide.doceditor.DocEditorListener;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.TargetElementListener;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class VariablesView implements TreeSelectionListener, DocumentListener,
      TargetElementListener, DocEditorListener {

   /**
    * The pane that selections are read from and written to; paneChanged replaces it on each
    * PANE_CHANGED editor event.
    */
   private EditorPane mActivePane;

   /**
    * Stays null when the document has no binders; isAvailable, getComponent and setShowUsedOnly
    * test for that.
    */
   private VariablesTree mTree;
   /**
    * Built lazily on the first getComponent call and then reused.
    */
   private JComponent mComponent;
   private VariablesTreeMouseHandler mMouseHandler;
   /**
    * Non-null exactly while show-used-only mode is on, so its presence doubles as the mode flag
    * tested throughout.
    */
   private UsedValRefFilter mShowUsedOnlyFilter;
   /**
    * True while this view is setting a selection itself, so the callbacks that selection fires
    * return at once instead of echoing it back.
    */
   private boolean mChangingSel;

   public VariablesView(DocEditor docEditor) {

      Document doc = docEditor.getDocument();
      // Returning here skips creating the tree and registering every listener, so the view only
      // ever shows the not-available label.
      if (doc.getBinders().length == 0)
         return; // not available

      VariablesTreeModel treeModel = new VariablesTreeModel(doc, null,
            null, true);
      mTree = new VariablesTree(treeModel);
      mTree.addTreeSelectionListener(this);

      doc.addDocumentListener(this);
      docEditor.addDocEditorListener(this);
      docEditor.getTargetElemTracker().addTargetElementListener(this);

      // Sets mActivePane before the initial sync below, which reads the pane's selection when the
      // current element is a server script.
      paneChanged(docEditor);
      mMouseHandler = new VariablesTreeMouseHandler(this);

      targetElementChanged(docEditor.getTargetElemTracker().getCurrElem());
   }

   public JComponent getComponent() {

      // A scroll pane around the tree when available, otherwise a panel holding only the
      // not-available message.
      if (mComponent == null) {
         if (mTree != null)
            mComponent = new JScrollPane(mTree);
         else {
            mComponent = new JPanel(new BorderLayout());
            mComponent.add(new JLabel(getNotAvailMessage()), BorderLayout.NORTH);
         }
      }

      return mComponent;
   }

   public boolean isAvailable() {

      return (mTree != null);
   }

   public static String getNotAvailMessage() {

      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
            "varview.notAvail");
   }

   public VariablesTree getTree() {

      return mTree;
   }

   public DocEditor getEditor() {

      return mActivePane.getEditor();
   }

   public EditorPane getActivePane() {

      return mActivePane;
   }

   public void setShowUsedOnly(boolean showUsedOnly) {

      // Presence of the filter encodes the current mode, so calling with true while a filter
      // exists, or false while none exists, changes nothing.
      if ((mTree == null) || (showUsedOnly == (mShowUsedOnlyFilter != null))) {
         return; // no change
      }

      if (showUsedOnly) {
         // The filter is bound to the document of the pane active at the moment the mode is
         // switched on.
         mShowUsedOnlyFilter = new UsedValRefFilter(mActivePane.getDocument());
      }
      else {
         mShowUsedOnlyFilter = null;
      }

      VariablesTreeModel model = (VariablesTreeModel) mTree.getModel();
      model.setFilter(mShowUsedOnlyFilter);

      // A forced rebuild creates fresh nodes, so the target element is re-selected afterwards.
      rebuildTree(true);
      targetElementChanged(mActivePane.getEditor().getTargetElemTracker().getCurrElem());
   }

   public boolean isShowUsedOnly() {

      return (mShowUsedOnlyFilter != null);
   }

   public void newExternalVar() {

      new NewExternalVarInserter(mActivePane).insert();
   }

   private void rebuildTree() {

      rebuildTree(false);
   }

   private void rebuildTree(boolean force) {

      // Expansion is saved only for forced rebuilds of the full tree; in filtered mode changeRoot
      // expands every node anyway.
      List expandedValRefs = null;
      if (mShowUsedOnlyFilter != null) {
         // The filter is refreshed before the model builds a root from it.
         mShowUsedOnlyFilter.refresh();
      }
      else {
         // For full tree, try to preserve expansion state.
         if (force) {
            expandedValRefs = getExpandedValRefs();
         }
      }

      VariablesTreeModel model = (VariablesTreeModel) mTree.getModel();

      // A null root leaves the tree showing its current root.
      final VariablesTreeNode rootNode = model.createRoot(force);
      if (rootNode != null) {
         // Swing tree models are changed only on the event dispatch thread, so a rebuild triggered
         // on another thread is deferred there; the list is copied into a final local for the
         // anonymous class.
         if (SwingUtilities.isEventDispatchThread()) {
            changeRoot(rootNode, expandedValRefs);
         }
         else {
            final List valRefsToExpand = expandedValRefs;
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  changeRoot(rootNode, valRefsToExpand);
               }
            });
         }
      }
   }

   private void changeRoot(VariablesTreeNode rootNode, List expandedValRefs) {

      VariablesTreeModel model = (VariablesTreeModel) mTree.getModel();

      // Setting a new root discards all expansion, so it is reapplied afterwards.
      model.setRoot(rootNode);
      if (mShowUsedOnlyFilter != null) {
         SwingUtil.expandTreeNodes(mTree);
      }
      else {
         // Default expansion is applied first, then the previously expanded references are opened
         // on top of it.
         mTree.defaultExpand();

         // expand previously expanded tree paths.
         if (expandedValRefs != null) {
            setExpandedValRefs(expandedValRefs);
         }
      }
   }

   /**
    * Records value references rather than tree paths, because paths point at nodes that the new
    * root replaces; returns an empty list, never null.
    */
   private List getExpandedValRefs() {

      List result = null;

      VariablesTreeModel model = (VariablesTreeModel) mTree.getModel();
      ValRefNodeIter iter = model.getValRefNodeIter(false);
      while (iter.hasNext()) {
         VariablesTreeNode node = iter.nextNode();

         TreePath path = new TreePath(node.getPath());
         if (mTree.isExpanded(path)) {
            if (result == null)
               result = new ArrayList();

            result.add(node.getValueReference());
         }
      }

      if (result == null)
         result = Collections.EMPTY_LIST;

      return result;
   }

   private void setExpandedValRefs(List valRefs) {

      int count = valRefs.size();
      if (count == 0)
         return; // no value references to expand.

      VariablesTreeModel model = (VariablesTreeModel) mTree.getModel();
      ValRefNodeIter iter = model.getValRefNodeIter(false);
      while (iter.hasNext()) {
         VariablesTreeNode node = iter.nextNode();

         ValueReference valRef = node.getValueReference();
         // List.contains compares by equals, so a reference matches the equal reference from the
         // old tree.
         if (valRefs.contains(valRef)) {
            TreePath path = new TreePath(node.getPath());
            mTree.expandPath(path);
         }
      }
   }

   /**
    * Searches the element and its descendants depth-first, returning true at the first match. In
    * filtered mode any element with a value reference counts; in full mode only a declaration
    * element with at least one variable counts.
    */
   private boolean checkReplaceRebuildTree(DocumentElement elem) {

      if (mShowUsedOnlyFilter != null) {
         Set valRefs = ElementUtil.getValueRefs(elem);
         if (!valRefs.isEmpty())
            return true;
      }
      else {
         if (elem instanceof VarDeclarationElem) {
            VarDeclarationElem varDeclElem = (VarDeclarationElem) elem;
            if (varDeclElem.getCountVariables() != 0)
               return true;
         }
      }

      // examine any descendants.
      int count = elem.getChildrenCount();
      for (int i = 0; i < count; i++) {
         DocumentElement child = elem.getChild(i);
         if (checkReplaceRebuildTree(child))
            return true;
      }

      return false;
   }

   /**
    * Turns the tree's selected value reference into a text range and selects it in the active
    * pane.
    */
   protected void setPageSel() {

      ValueReference valRef = mTree.getSelectedValRef();
      if (valRef == null)
         return;

      Range selRange = null;

      // First look for a selected declaration element. If none or in
      // show-used-only mode, look for an element with a value reference
      // that matches the selected value reference.
      DocumentElement selElem = mTree.getSelectedElem();
      boolean checkScriptVar = true;

      // Scans the whole document for the first element referring to the value; that element is a
      // usage, not a declaration, so checkScriptVar is cleared and the whole element is selected.
      if ((selElem == null) || isShowUsedOnly()) {
         Document document = mActivePane.getDocument();
         Range range = new Range(0, document.getLength());
         ElementIterator iter = document.getElementIterator(range, ElementIterator.SHOW_VAR_REFS, null);
         while (iter.hasNext()) {
            DocumentElement elem = iter.nextElement();

            Set valRefs = ElementUtil.getValueRefs(elem);
            if (valRefs.contains(valRef)) {
               checkScriptVar = false;
               selElem = elem;
               break;
            }
         }
      }

      if (selElem != null) {
         if (checkScriptVar) {
            // For a scripting variable, select just the variable's text.
            Variable variable = valRef.getVariable();
            if (variable instanceof ScriptingVariable) {
               ScriptingVariable scriptVar = (ScriptingVariable) variable;
               // For example, an element at offset 100 with a variable at offset 12 and length 5
               // gives a selection starting at 112 with length 5.
               selRange = new Range(
                     selElem.getModelOffset() + scriptVar.getOffset(), scriptVar.getLength());
            }
         }

         if (selRange == null) {
            selRange = new Range(selElem.getModelOffset(), selElem.getModelLength());
         }

         try {
            // Makes targetElementChanged ignore the target change this selection causes; finally
            // clears the flag even if the selection call throws.
            mChangingSel = true;

            mActivePane.setSelectionRange(selRange);
         }
         finally {
            mChangingSel = false;
         }
      }
   }

   // =========================================================
   //                   Listeners
   // =========================================================

   // --- Pane listener ---

   private void paneChanged(DocEditor editor) {

      mActivePane = editor.getActivePane();
   }

   // ===========================================================
   // TreeSelectionListener interface
   // ===========================================================

   public void valueChanged(TreeSelectionEvent e) {

      // Ignores selections made by targetElementChanged.
      if (mChangingSel)
         return;

      // Removals and selections made while the mouse handler is acting do not move the text
      // selection.
      if (!e.isAddedPath() || mMouseHandler.isInAction())
         return;

      // The mouse handler may only enter its action after this event has been delivered, so its
      // state is checked again when the deferred task runs.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // We check mouse handler selection state because
            // selection is in process for valueChanged() call above.
            if (!mMouseHandler.isInAction())
               setPageSel();
         }
      });
   }

   /**
    * Returns the first scripting variable node whose text range contains the pane's selection, or
    * null. For example, a variable spanning 112 to 117 matches a selection of length 2 starting at
    * 113.
    */
   private DefaultMutableTreeNode getSelServerScriptNode() {

      VariablesTreeModel model = (VariablesTreeModel) mTree.getModel();
      ValRefNodeIter iter = model.getValRefNodeIter(true);

      Range selRange = mActivePane.getSelectionRange();

      while (iter.hasNext()) {
         VariablesTreeNode node = iter.nextNode();

         Variable variable = node.mValRef.getVariable();
         if (!(variable instanceof ScriptingVariable))
            continue;

         ScriptingVariable scriptVar = (ScriptingVariable) variable;
         Range varRange = new Range(node.mElem.getModelOffset() + scriptVar.getOffset(),
               scriptVar.getLength());

         if (varRange.contains(selRange)) {
            return node;
         }
      }

      return null;
   }

   // ===========================================================
   // TargetElementListener interface
   // ===========================================================

   public void targetElementChanged(DocumentElement newElem) {

      if (mChangingSel)
         return;

      DefaultMutableTreeNode treeNode = null;

      // A server script element declares its variables inside its text, so the node is chosen by
      // selection position instead of by element.
      if (newElem instanceof VarDeclarationElem) {
         if (newElem instanceof ServerScriptElem) {
            treeNode = getSelServerScriptNode();
         }
         else {
            treeNode = ((VariablesTreeModel) mTree.getModel()).getNode((VarDeclarationElem) newElem);
         }
      }

      // Falls back to the first non-method value reference of the element that has a node in the
      // tree.
      if ((treeNode == null) && (newElem != null)) {
         Set valRefs = ElementUtil.getValueRefs(newElem);
         for (Iterator iter = valRefs.iterator(); iter.hasNext() && (treeNode == null);) {
            ValueReference valRef = (ValueReference) iter.next();
            if (valRef instanceof MethodReference)
               continue; // don't select any methods
            treeNode = ((VariablesTreeModel) mTree.getModel()).getNode(valRef);
         }
      }

      try {
         mChangingSel = true;

         SwingUtil.selectTreeNode(mTree, treeNode);
      }
      finally {
         mChangingSel = false;
      }
   }

   // ===========================================================
   // DocumentListener interface
   // ===========================================================

   public void documentReplace(ReplaceEvent event) {

      // Only the event sent after elements have been replaced is handled.
      if (event.getType() != ReplaceEvent.POST_REPLACE_ELEMENTS)
         return;

      // if any "removed" element has a variable definition, rebuild tree.
      boolean rebuild = false;

      List removedElems = event.getRemovedElements();
      for (int i = 0, count = removedElems.size(); i < count; i++) {
         DocumentElement elem = (DocumentElement) removedElems.get(i);
         if (checkReplaceRebuildTree(elem)) {
            rebuild = true;
            break;
         }
      }

      // also rebuild if new fragment has a variable definition.
      if (!rebuild) {
         // The added fragment is checked as a whole, since checkReplaceRebuildTree recurses into
         // its children.
         DocFragmentElem fragment = event.getAddedElements();
         rebuild = checkReplaceRebuildTree(fragment);
      }

      if (rebuild)
         rebuildTree();
   }

   public void elementAttributesModified(DocumentElement elem, Map oldAttributes, String oldTagText) {

      boolean rebuild = false;

      // Any attribute change on a declaration rebuilds. In filtered mode a usage also rebuilds,
      // including when only the old attribute values held a reference, so a reference that was
      // just removed drops out of the filtered tree.
      if (elem instanceof VarDeclarationElem) {
         rebuild = true;
      }
      else if (mShowUsedOnlyFilter != null) {
         Set valRefs = ElementUtil.getValueRefs(elem);
         if (!valRefs.isEmpty())
            rebuild = true;
         else if (oldAttributes != null) {
            // run through old values looking for a value reference.
            Iterator iter = oldAttributes.values().iterator();
            while (iter.hasNext()) {
               AttributeValue attrValue = (AttributeValue) iter.next();
               if (AttrValueUtil.getAttrValueRef(attrValue, elem) != null) {
                  rebuild = true;
                  break;
               }
            }
         }
      }

      if (rebuild)
         rebuildTree();
   }

   public void documentPropertyChanged(String property) {}

   /**
    * A root change always rebuilds, without saving expansion.
    */
   public void documentRootChanged(RootChangedEvent event) {

      rebuildTree();
   }

   // ===========================================================
   // DocEditorListener interface
   // ===========================================================

   public void handleEditorEvent(DocEditorEvent event) {

      switch (event.getType()) {
         case DocEditorEvent.PANE_CHANGED:
            paneChanged(event.getEditor());
            break;

         case DocEditorEvent.VARS_CHANGED:
            // Forced so the model builds a new root, keeping expansion in full-tree mode.
            rebuildTree(true);
            break;
      }
   }
}
