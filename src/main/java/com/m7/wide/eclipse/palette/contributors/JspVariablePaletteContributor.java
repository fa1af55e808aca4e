/*
 * Contributes a palette category holding a tree of the variables visible in the active JSP
 * document, and keeps that tree and the editor selection in step. The constructor captures the doc
 * editor from the active workbench part. getContributions builds the tree model, wraps it in a
 * palette tree and registers this object as editor, target-element and document listener. Edits
 * that touch variable declarations, or value references while the used-only filter is on, lead to
 * rebuildTree, which creates a new root and installs it on the display thread. When the sync
 * preference is on, selecting a tree node selects the matching source range, and moving the
 * editor's target element selects the matching tree node; mChangingSel stops each direction from
 * echoing back into the other.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.IPalette;
import com.bea.workshop.common.ui.palette.design.CorePaletteViewerPage;
import com.bea.workshop.common.ui.palette.model.PaletteCategory;
import com.bea.workshop.common.ui.palette.model.PaletteCategoryGroup;
import com.bea.workshop.common.ui.palette.model.PaletteTree;
import com.bea.workshop.common.ui.palette.model.PaletteTreeItem;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorEvent;
import com.m7.wide.doceditor.DocEditorListener;
import com.m7.wide.doceditor.TargetElementListener;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.jstudio.bind.UsedValRefFilter;
import com.m7.wide.jstudio.bind.ValRefNodeIter;
import com.m7.wide.jstudio.bind.VariablesTreeFilter;
import com.m7.wide.jstudio.bind.VariablesTreeModel;
import com.m7.wide.jstudio.bind.VariablesTreeNode;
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
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

/**
 * <code>PaletteContributor</code> for inserting JSP variables into the palette.
 */
public class JspVariablePaletteContributor extends StudioPaletteContributor 
    implements DocEditorListener, DocumentListener, TargetElementListener
{
    private final String JSP_VAR_CATEGORY_ID = "com.bea.wstudio.jsp.variables";        //$NON-NLS-1$
    private static final String VARIABLES_IMAGE_PATH = "icons/var-view.gif"; //$NON-NLS-1$
    private static final String OPEN_TYPE_ICON = "icons/opentype.gif";  //$NON-NLS-1$
    private static final String GOTO_SRC = "icons/goto-src.gif";        //$NON-NLS-1$
    

    static final String JSP_VARIABLE_INSERT_COMMAND_ID
        = "com.m7.wide.eclipse.palette.JspVariableDropCommand"; //$NON-NLS-1$

    /**
     * Key for the selection-sync setting, read by isSyncSel and written by setSyncSel, so the
     * value lives in the preference manager rather than in a field of this object.
     */
    private static final String SEL_SYNC_PREF_KEY = "varView.syncSelection"; //$NON-NLS-1$

    /**
     * Set only through initDocEditor; stays null when the active part is not a
     * DynamicMultiPageEditor, in which case isJSP is false and nothing is contributed.
     * ShowUsedVarsAction reads it directly.
     */
    public DocEditor                 docEditor;
    public VariablesTreeFilter       filter;
    public PaletteTree               variablesTree;
    /**
     * Created in getContributions and null before that, which is why rebuildTree,
     * isShowUsedVarOnly and targetElementChanged test it; a non-null filter on this model is how
     * used-only mode is represented.
     */
    public VariablesTreeModel        variablesTreeModel;
    /**
     * Swapped in and out of the model by toggleShowUsedVarFilter; a new one is built on each
     * getContributions call.
     */
    private UsedValRefFilter         showUsedOnlyFilter;
    
    /**
     * Reentrancy guard, true only while this class pushes a selection into the editor or the
     * palette, so the callbacks that result return early instead of sending the selection back.
     */
    private boolean mChangingSel = false;


    public JspVariablePaletteContributor(String id, IPalette palette) 
    {
        super (id, palette);
        // Only the editor is captured here; the model and tree are not built until
        // getContributions runs.
        initDocEditor(palette.getActiveEditor());
    }
    
    /**
     * Returns an empty list for non-JSP documents and otherwise exactly one category. Each call
     * builds a fresh model and tree and adds this object as a listener again.
     */
    public List<PaletteCategory> getContributions()
    {

        List<PaletteCategory> categories = new ArrayList<PaletteCategory>();

        if (isJSP()) {
            Document doc = docEditor.getDocument();
            ImageDescriptor categoryImg = getImageDescriptorFromRoot(VARIABLES_IMAGE_PATH);
            final PaletteCategory category = 
                new PaletteCategory(JSP_VAR_CATEGORY_ID, 
                        Plugin.getResourceString("jspVariablesPalette.label"),  //$NON-NLS-1$
                        categoryImg, categoryImg);

            PaletteCategoryGroup dataGroup = 
                new PaletteCategoryGroup(Plugin.getResourceString("dataPalette.label"), //$NON-NLS-1$
                                         2, null);
            category.setGroup(dataGroup);
            category.setInitiallyOpen(true);
            
            variablesTreeModel     = new VariablesTreeModel(doc, filter, null, true);
            // Built on the same document but not applied; the model starts unfiltered until the
            // filter is toggled.
            showUsedOnlyFilter     = new UsedValRefFilter(docEditor.getDocument());
            
            VariablesTreeModelAdapter treeModelAdapter
                = new VariablesTreeModelAdapter(docEditor, variablesTreeModel,
                                                new VariablesTreeLabelProvider());
            variablesTree
                = new PaletteTree("", treeModelAdapter); //$NON-NLS-1$
            variablesTree.setInitialExpanded(true);
            // The root is hidden, so the top-level groups of the model appear directly under the
            // category.
            variablesTree.setHideRootNode(true);
            category.addPaletteItem(variablesTree);

            // The refresh is queued on the display thread, so it runs after this method has
            // returned the category.
            refreshJspVariables();
            categories.add(category);                            

            // register for changes to document to sync the tree
            docEditor.addDocEditorListener(this);
            // Listeners are added only after the model exists, so any callback finds
            // variablesTreeModel set.
            docEditor.getTargetElemTracker().addTargetElementListener(this);
            doc.addDocumentListener(this);
        }

        return categories;
    }

    /**
     * True only when an editor was captured, it has a document, and the document type string
     * equals "text/jsp"; gates both the contribution and the pull-down items.
     */
    private boolean isJSP()
    {
        if (docEditor != null)
        {
            Document doc = docEditor.getDocument();
            return (doc != null && 
                    doc.getMetaData ().getDocumentType().equals("text/jsp")); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Flips between no filter and the used-only filter, then builds a forced root and installs it
     * on the calling thread, unlike rebuildTree, which defers installation. getContributions must
     * have run first so the model exists.
     */
    public void toggleShowUsedVarFilter() 
    {
        if(variablesTreeModel.getFilter()==null) 
            variablesTreeModel.setFilter(showUsedOnlyFilter);
        else
            variablesTreeModel.setFilter(null);
        final VariablesTreeNode rootNode = variablesTreeModel.createRoot(true);
                        
        final List expandedValRefs = null;
        changeRoot(rootNode, expandedValRefs);
    }

    /**
     * Keeps the current editor when the part wraps the same DocEditor; a part of any other type
     * leaves docEditor as it was, which is null on the first call.
     */
    private void initDocEditor(IWorkbenchPart part) {
        if (part instanceof DynamicMultiPageEditor)
        {
            DocEditor newDocEditor = ((DynamicMultiPageEditor)part).getDocEditor();
            if (docEditor == newDocEditor) {
                return;
            }
            docEditor = newDocEditor;
        }
    }
    
    /**
     * Add actions specific to JSP here
     */
    public void fillPullDownMenu(IMenuManager manager) {
        // For non-JSP documents none of the three actions is added.
        if (isJSP()) {
            // add "show-used-vars-only" filter
            ShowUsedVarsAction showUsedVars = new ShowUsedVarsAction(this);
            manager.add(showUsedVars);
            
            // add "new external variable" action
            NewExternalVariableAction newExternalVar 
                = new NewExternalVariableAction(docEditor);
            manager.add(newExternalVar);
            
        	manager.add(new SyncVarSelectionAction(this));
        }
    }
    
    /**
     * Acts only on variables tree nodes that carry a value reference. Items are added in this
     * order: open type, open-definition links for external variables, then a separator and the
     * insert item if the node allows insertion.
     */
    public void fillContextMenu(final IMenuManager menu, Object selectedModel) {
        if (selectedModel instanceof VariablesTreeNode) {
            final VariablesTreeNode varTreeNode = (VariablesTreeNode) selectedModel;

            if (varTreeNode != null) {
                final ValueReference valRef = varTreeNode.getValueReference();
                if (valRef != null) {

                    // "open type" action
                    addOpenTypeMenuItem(valRef, menu);

                    // add "open external variable definition" items
                    addExternalVarMenuItems(valRef, menu);
                    
                    // "Insert value reference"
                    if (varTreeNode.canInsert()) {
                        menu.add(new Separator());
                        addInsertMenuItem(varTreeNode, menu);
                    }
                }
            }
        }
    }
    
    /**
     * Adds nothing when the reference has no type or the type has no marker; the label is the
     * "openType" message formatted with the marker name.
     */
    private void addOpenTypeMenuItem(final ValueReference valRef, final IMenuManager menu) {
        DataType dt = valRef.getType();
        if (dt==null) {
            return;
        }
        final Marker typeMarker = dt.getMarker();
        if (typeMarker==null) {
            return;
        }
        final String itemStr = 
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                                                        "openType", //$NON-NLS-1$
                                                        typeMarker.getName());

        // The action captures typeMarker, hence the final local, and opens it only when the item
        // is chosen.
        Action action = new Action(itemStr) {
            public void run () {
                typeMarker.open();
            }
        };

        ImageDescriptor img = getImageDescriptorFromRoot(OPEN_TYPE_ICON);
        action.setImageDescriptor(img);
        menu.add(action);
    }

    /**
     * Returns null when the palette is not a CorePaletteViewerPage; refreshJspVariables and
     * targetElementChanged then skip all viewer work, and ShowUsedVarsAction does nothing.
     */
    public CorePaletteViewerPage getPaletteViewerPage() {
        if (_palette instanceof CorePaletteViewerPage) {
            return (CorePaletteViewerPage)_palette;
        }
        return null;
    }

    /**
     * force is false for document events and true for VARS_CHANGED. Does nothing before
     * getContributions, or when createRoot returns null, so the current tree is kept. The root is
     * built on the calling thread but installed later on the display thread.
     */
    private void rebuildTree(boolean force) 
    {
        if (variablesTreeModel == null)
            return;

        final VariablesTreeNode rootNode = variablesTreeModel.createRoot(force);
        if (rootNode == null)
            return;

        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                changeRoot(rootNode, null);
            }
        });
    }

    private void changeRoot(
        VariablesTreeNode rootNode, List expandedValRefs) {

        // The model gets the new root first, and the queued refresh then makes the viewer re-read
        // it.
        variablesTreeModel.setRoot(rootNode);

        refreshJspVariables();
    }

    /**
     * Queued on the display thread. Expands the tree item, refreshes it, then expands and
     * refreshes each of its direct children, so the groups under the hidden root show the new
     * content.
     */
    private void refreshJspVariables() {
        Display.getDefault().asyncExec(new Runnable() {
            public void run () {
                CorePaletteViewerPage paletteViewPage = getPaletteViewerPage();
                if (paletteViewPage != null) {
                    // expand groups 
                    paletteViewPage.expandNode(variablesTree, false);
                    paletteViewPage.refreshNode(variablesTree);
                    List groupNodes = paletteViewPage.getModelChildren(variablesTree);
                    for (int i=0; i < groupNodes.size(); i++) {
                        paletteViewPage.expandNode(groupNodes.get(i), true);
                        paletteViewPage.refreshNode(groupNodes.get(i));
                    }
                }
            }
        });
    }

    boolean isSyncSel() 
    {
        return WideEnv.getEnv().getPreferenceManager().getBoolean( 
            SEL_SYNC_PREF_KEY);
    }


    /**
     * Sets the value of the preference indicating whether the
     * Variables view should be synced to the selected
     * code element in the advanced source editor.
     * @param b if <code>true</code>, element selection is synced 
     */
    void setSyncSel(boolean b) 
    {
        WideEnv.getEnv().getPreferenceManager().setBoolean(
            SEL_SYNC_PREF_KEY, b);
    }

    /**
     * From DocumentListener
     */
    public void documentReplace(ReplaceEvent event) {
        int eventType = event.getType();

        // only POST_REPLACE_ELEMENTS events can affect the tree
        if (eventType != ReplaceEvent.POST_REPLACE_ELEMENTS) {
            return;
        }

        // Removed elements are checked first, and the first hit stops the scan; the added fragment
        // is examined only when no removed element needs a rebuild.
        boolean rebuild = false;
        List removedElems = event.getRemovedElements();
        int count = removedElems.size();
        for (int i = 0; i < count; i++) {
            DocumentElement elem = (DocumentElement)removedElems.get(i);
            if (checkReplaceRebuildTree(elem)) {
                rebuild = true;
                break;
            }
        }
        if (!rebuild) {
            DocFragmentElem fragment = event.getAddedElements();
            rebuild = checkReplaceRebuildTree(fragment);
        }
        
        if (rebuild) {
            // Unforced rebuild, as for every document event.
            rebuildTree(false);
        }
    }
        
    /**
     * From DocumentListener
     */
    public void elementAttributesModified(DocumentElement elem,
                                               Map oldAttributes, String oldTagText)
    {
        // A changed VarDeclarationElem always rebuilds. Other elements rebuild only in used-only
        // mode, when the element now has value references or any old attribute value resolved to
        // one; outside that mode their attribute changes never rebuild.
        boolean rebuild = false;

        if (elem instanceof VarDeclarationElem) {
            // var decl may be added/removed
            rebuild = true;
        }
        else if (isShowUsedVarOnly()) {
            // a value ref may be added/removed
            if (!ElementUtil.getValueRefs(elem).isEmpty()) {
                rebuild = true;
            }
            else if (oldAttributes != null) {
                // a value ref may be removed
                for (Iterator iter = oldAttributes.values().iterator(); iter.hasNext();) {
                    AttributeValue av = (AttributeValue)iter.next();
                    // Old attribute values are resolved against the element as it is now.
                    if (AttrValueUtil.getAttrValueRef(av, elem) != null) {
                        rebuild = true;
                        break;
                    }
                }
            }
        }

        if (rebuild) {
            rebuildTree(false);
        }
    }
        
    /**
     * From DocumentListener
     */
    public void documentRootChanged(RootChangedEvent event) {
        // Any root change rebuilds, unforced.
        rebuildTree(false);
    }

    /**
     * From DocumentListener - no-op
     */
    public void documentPropertyChanged(String property) { }

    /**
     * Returns true if the replace operation on the given 
     * node requires a rebuild of the variables tree.
     */
    private boolean checkReplaceRebuildTree(DocumentElement elem) {
        // Depth-first over elem and all its descendants. In used-only mode any element with value
        // references triggers a rebuild, and the declaration test is skipped. Otherwise a
        // VarDeclarationElem triggers only if it declares at least one variable; one declaring
        // zero still has its children scanned. Example: a fragment whose second child declares one
        // variable returns true once that child is reached.
        boolean rebuild = false;

        if (isShowUsedVarOnly()) {
            // a value ref may be removed
            if (!ElementUtil.getValueRefs(elem).isEmpty()) {
                return true;
            }
        }
        else if (elem instanceof VarDeclarationElem) {
            // var decl may be removed
            rebuild = (((VarDeclarationElem)elem).getCountVariables() != 0);
            if (rebuild) {
                return true;
            }
        }

        // Recursion is how the added fragment, passed in as a root, has every nested element
        // checked.
        int count = elem.getChildrenCount();
        for (int i = 0; i < count; i++) {
            if (checkReplaceRebuildTree(elem.getChild(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds items only for a reference to a whole ExternalVariable, with no field: one
     * "openXVarDef" item per definition marker, and none when there are no markers.
     */
    private void addExternalVarMenuItems(ValueReference valRef, IMenuManager menu) {
        Variable var = valRef.getVariable();
        DataType.Field field = valRef.getField();
        if (field==null) {
            if (var instanceof ExternalVariable) {
                Marker[] markers = ((ExternalVariable)var).getDefinitionMarkers();
                if (markers.length == 0) {
                    return;
                }

                // add "open external variable definition" items
                int i = 0;
                for (; i < markers.length; i++) {
                    final Marker marker = markers[i];
                    String itemStr = 
                        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                                                                    "openXVarDef", //$NON-NLS-1$
                                                                    marker.getName());
                    Action action = new Action(itemStr) {
                        public void run () {
                            marker.open();
                        }
                    };

                    ImageDescriptor img = getImageDescriptorFromRoot(GOTO_SRC);
                    action.setImageDescriptor(img);
                    menu.add(action);
                }
            }
        }
    }

    /**
     * The label key depends on the type: "insertValRefDots" when the type is enumerable or has
     * display fields, otherwise "insertValRef". Example: a type with one display field gets the
     * dotted label. Choosing the item calls VariableDropHandler.insertVariable with the node.
     */
    private void addInsertMenuItem(final VariablesTreeNode varTreeNode, final IMenuManager menu) {
        ValueReference valRef = varTreeNode.getValueReference();
        if (valRef!=null) {
            DataType dt = valRef.getType();
            final String rsrcKey;
            if (dt.isEnumerable() || !dt.getDisplayFields().isEmpty()) {
                rsrcKey = "insertValRefDots";   //$NON-NLS-1$
            }
            else {
                rsrcKey = "insertValRef";       //$NON-NLS-1$
            }
            String itemStr = 
                NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                                                            rsrcKey);
            Action action = new Action(itemStr) {
                public void run () {
                    VariableDropHandler.insertVariable(varTreeNode);
                }
            };
            menu.add(action);
        }
    }
    
    ///////////////////////////////////////////////////
    // selection sync
    
    @Override
    public void selectionChanged(Object selection) {
        // Ignored while this class is setting a selection or when sync is off; only palette items
        // whose model is a variables tree node act.
        if (mChangingSel || !isSyncSel()) {
            return;
        }

        if (selection instanceof PaletteTreeItem) {
            PaletteTreeItem treeItem = (PaletteTreeItem) selection;
            Object model = treeItem.getModel();
            if (model instanceof VariablesTreeNode) {
                VariablesTreeNode varTreeNode = (VariablesTreeNode)model;
                setPageSel(varTreeNode);
            }
        }
    }

    /**
     * Does nothing for nodes without a value reference, and leaves the editor selection unchanged
     * if no element is found.
     */
    private void setPageSel(final VariablesTreeNode varTreeNode) {
        final ValueReference valRef = varTreeNode.getValueReference();
        if (valRef==null) {
            return;
        }
            
        DocumentElement selElem = null;
        Range selRange = null;

        selElem = getSelectedElem(varTreeNode);            
        boolean checkScriptVar = true;
        // With no declaring element, or in used-only mode, the whole document is scanned with
        // variable references shown, and the first element whose references contain valRef wins.
        if (selElem == null || isShowUsedVarOnly()) {
            Document document = docEditor.getDocument();
            Range range = new Range(0, document.getLength());

            ElementIterator iter = document.getElementIterator(range, 
                                                               ElementIterator.SHOW_VAR_REFS, null);
            while (iter.hasNext()) {
                DocumentElement elem = iter.nextElement();
                Set valRefs = ElementUtil.getValueRefs(elem);
                if (valRefs.contains(valRef)) {
                    selElem = elem;
                    // The scripting-variable offset is applied only to the node's own element, so
                    // an element found by this scan is selected whole.
                    checkScriptVar = false;
                    break;
                }
            }
        }
        if (selElem != null) {
            if (checkScriptVar) {
                Variable var = valRef.getVariable();
                if (var instanceof ScriptingVariable) {
                    ScriptingVariable svar = (ScriptingVariable)var;
                    // The absolute start is the element offset plus the variable offset. Example:
                    // element at 120, variable offset 8, length 5 gives a range starting at 128
                    // with length 5.
                    selRange = new Range(selElem.getModelOffset() + svar.getOffset(),
                                         svar.getLength());
                }
            }
            if (selRange == null) {
                selRange = new Range(selElem.getModelOffset(), 
                                     selElem.getModelLength());
            }
            // The flag makes any targetElementChanged raised during setSelectionRange return
            // early, and finally clears it even if the call throws.
            try {
                mChangingSel = true;
                docEditor.getActivePane().setSelectionRange(selRange);
            }
            finally {
                mChangingSel = false;
            }
        }
    }
    
    /**
     * True whenever the tree model has a filter set.
     */
    private boolean isShowUsedVarOnly() {
        return (variablesTreeModel != null && variablesTreeModel.getFilter() != null);
    }

    
    /**
     * Returns the node's element only for references with no field name, that is, the variable
     * itself; for field references it returns null, so setPageSel falls back to searching by
     * usage.
     */
    public DocumentElement getSelectedElem(final VariablesTreeNode varTreeNode) {
        ValueReference valRef = varTreeNode.getValueReference();
        if (valRef!=null && valRef.getFieldName()==null) {
            return varTreeNode.getElement();
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////
    // implements DocEditorListener
    public void handleEditorEvent(DocEditorEvent event) {
        // only interested in sync up when active view changes
        int eventType = event.getType();
        // Only VARS_CHANGED causes work here. PANE_CHANGED and all other types are ignored.
        switch (eventType) {
        case DocEditorEvent.PANE_CHANGED:
            break;
        // Rebuild forced, unlike the unforced rebuilds from document events.
        case DocEditorEvent.VARS_CHANGED:
            // rebuild to re-sync with active pane's selection
            rebuildTree(true);
            break;
        }
    }


    ///////////////////////////////////////////////////////////////////
    // implements TargetElementListener

    public void targetElementChanged(DocumentElement newElem) {
        // Returns early when the change comes from setPageSel, before the model exists, or when
        // sync is off.
        if (mChangingSel || variablesTreeModel==null || !isSyncSel()) {
            return;
        }

        // Lookup order: a server script declaration is matched by the active selection, another
        // declaration by its element, and failing both, the element's first non-method value
        // reference that maps to a node.
        DefaultMutableTreeNode treeNode = null;
        if (newElem instanceof VarDeclarationElem) {
            if (newElem instanceof ServerScriptElem) {
                treeNode = getSelServerScriptNode();
            }
            else {
                treeNode = variablesTreeModel.getNode((VarDeclarationElem)newElem);
            }
        }
        if (treeNode==null && newElem!=null) {
            // look at value refs
            Set valRefs = ElementUtil.getValueRefs(newElem);
            // The loop stops at the first reference that has a node; method references are
            // skipped.
            for (Iterator iter = valRefs.iterator(); iter.hasNext() && treeNode==null;) {
                ValueReference valRef = (ValueReference)iter.next();
                if (valRef instanceof MethodReference) {
                    continue;
                }
                treeNode = variablesTreeModel.getNode(valRef);
            }
        }
        try {
            // The flag stops the selectNode calls below from going back through selectionChanged
            // into setPageSel; finally always clears it.
            mChangingSel = true;
            CorePaletteViewerPage paletteViewPage = getPaletteViewerPage();

            if (paletteViewPage != null) {
                if (treeNode!=null) {
                    // expand parents and then select target node
                    ArrayList parentNodes = new ArrayList();
                    // Parents are collected nearest first, so the loop runs backwards and expands
                    // from the root down. Example: the list [group, root] expands root, then
                    // group.
                    getParentNodes(treeNode, parentNodes);

                    for (int i=parentNodes.size()-1; i >= 0; i--) {
                        TreeNode node = (TreeNode)parentNodes.get(i);
                        paletteViewPage.expandNode(node, false);
                    }
                    paletteViewPage.selectNode(treeNode);
                }
                else {
                    // When no matching node is found, the palette selection is cleared.
                    paletteViewPage.selectNode(null);
                }
            }
        }
        finally {
            mChangingSel = false;
        }
    }

    /**
     * Appends ancestors nearest first, not including the node itself, and stops at the node whose
     * parent is null.
     */
    private void getParentNodes(TreeNode treeNode, ArrayList parentList) {
        if (treeNode.getParent() != null) {
            TreeNode parent = treeNode.getParent();
            parentList.add(parent);
            getParentNodes(parent, parentList);
        }
    }

    /**
     * Walks the model's value-reference nodes, skips non-scripting variables, and returns the
     * first node whose absolute variable range contains the active pane's selection. Example:
     * element offset 200, variable offset 10 and length 4 give a range starting at 210; a
     * selection at 211 inside it matches. Returns null when none matches.
     */
    private DefaultMutableTreeNode getSelServerScriptNode() {
        VariablesTreeModel model = variablesTreeModel;
        ValRefNodeIter iter = model.getValRefNodeIter(true);
        Range selRange = docEditor.getActivePane().getSelectionRange();
        while (iter.hasNext()) {
            VariablesTreeNode node = iter.nextNode();
            Variable var = node.getValueReference().getVariable();
            if (!(var instanceof ScriptingVariable)) {
                continue;
            }
            ScriptingVariable svar = (ScriptingVariable)var;
            Range varRange = new Range(node.getElement().getModelOffset() + svar.getOffset(), svar.getLength());
            if (varRange.contains(selRange)) {
                return node;
            }
        }
        return null;
    }
}
