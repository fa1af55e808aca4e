/*
 * Shows the open document's elements as a tree and keeps the tree's selection and the editor's
 * selection in step in both directions. initialize must run first: it builds the model (an
 * XmlOutlineModel when the document has outline metadata, otherwise a plain OutlineModel), the
 * tree and all listener registrations. Document events either rebuild the whole root or refresh
 * single tag nodes. Target-element events select the matching tree node, and tree selections set
 * the editor's selection range. Each direction unregisters itself while it pushes its change, so
 * the other direction does not echo it back, and mCurrentElement records the element last synced
 * so repeats are skipped.
 */
package com.m7.wide.jstudio.outline;

import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorEvent;
import com.m7.wide.doceditor.DocEditorListener;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.TargetElementListener;
import com.m7.wide.doceditor.TargetElementTracker;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.docoutline.OutlineCommander;
import com.m7.wide.docoutline.OutlineLabelProvider;
import com.m7.wide.docoutline.OutlineMetaData;
import com.m7.wide.docoutline.OutlineModel;
import com.m7.wide.docoutline.OutlineNode;
import com.m7.wide.docoutline.OutlineTree;
import com.m7.wide.docoutline.XmlOutlineModel;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.XmlDocument;

import java.net.URL;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DefaultOutlinePane
    implements TreeSelectionListener, TargetElementListener,
               DocumentListener, OutlinePane, DocEditorListener
{
    /**
     * Set by initialize; getComponent and rebuildTree assert it, so neither may run before
     * initialize.
     */
    private boolean                mInitialized;
    private Document               mDocument;
    private EditorPane             mActivePane;
    private OutlineModel           mTreeModel;
    private OutlineTree            mTree;
    /**
     * Element last synced between tree and editor; both selection directions compare against it by
     * identity and stop early on a match. It is reset to null on each root change.
     */
    private DocumentElement        mCurrentElement;
    /**
     * Created lazily by getComponent. Whether it is still null also decides in changeRoot whether
     * the default expansion is applied.
     */
    private JComponent             mComponent;

    public DefaultOutlinePane()
    {
    }

    //-- DocumentListener Implementation --

    public void documentRootChanged(RootChangedEvent event)
    {
        // Also when the source is unchanged (a reparse on save, or for a changed stylesheet): the
        // document's elements are new all the same.
        rebuildTree();
    }

    public void documentReplace(ReplaceEvent event)
    {
        int type = event.getType();

        // For this event type the parent tag is updated in place and its node expanded, since a
        // collapsed node (a leaf until now) would hide the inserted elements. If the parent is not
        // a tag, or tagChanged returns false, the whole tree is rebuilt.
        if (type == ReplaceEvent.POST_REPLACE_ELEMENTS)
        {
            if(!(event.getParentElement() instanceof TagElem) ||
               !(mTreeModel.tagChanged((TagElem)event.getParentElement(),
                                       1)))
            rebuildTree();
            else
            {
                // getNodeToSelect can return null when the model has no node for the element; then
                // nothing is expanded.
                DefaultMutableTreeNode node = mTreeModel.getNodeToSelect(event.getParentElement());
                if (node != null)
                    mTree.expandPath(new TreePath(node.getPath()));
            }
        }
        else if (type == ReplaceEvent.POST_REPLACE_TEXT)
        {
            // The tag that holds the changed text's parent is refreshed in place; if that is not a
            // tag, the tree is left unchanged.
            DocumentElement parentTag =
                event.getParentElement().getParent();
            if (parentTag instanceof TagElem)
                mTreeModel.tagChanged((TagElem)parentTag,
                                       3);
        }
    }

    public void elementAttributesModified(DocumentElement elem, Map oldAttributes, String oldTagText)
    {
        // Precondition: elem must be a TagElem, or the cast throws.
        mTreeModel.tagChanged((TagElem)elem, 2);
    }

    public void documentPropertyChanged(String property)
    {
    }

    //-- OutlinePane Implementation --

    public void initialize(DocEditor editor)
    {
        mInitialized = true;
        mDocument    = editor.getDocument();

        // The metadata URL chooses the model; with a URL the document is cast to XmlDocument, so
        // such documents must be XML documents.
        URL metaDataUrl = mDocument.getMetaData().getOutlineMetaDataUrl();
        OutlineLabelProvider labelProvider;

        if (metaDataUrl != null)
        {
            OutlineMetaData olmd =
                OutlineMetaData.getOutlineMetaData(
                    metaDataUrl, (XmlDocument)mDocument);
            mTreeModel = new XmlOutlineModel(olmd, mDocument);
            labelProvider = olmd.getLabelProvider();
        }
        else
        {
            mTreeModel     = new OutlineModel(mDocument);
            labelProvider = null;
        }

        mTree          = new OutlineTree(mTreeModel, labelProvider);
        // No reference is kept; the commander is only given the tree and editor.
        new OutlineCommander(mTree, editor);

        // One selected path at a time, so valueChanged maps a single node to a single element.
        mTree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);

        DefaultTreeCellRenderer cellRenderer =
            (DefaultTreeCellRenderer)mTree.getCellRenderer();
        // Nulls remove the icons for leaves and for expanded and collapsed nodes alike.
        cellRenderer.setLeafIcon(null);
        cellRenderer.setOpenIcon(null);
        cellRenderer.setClosedIcon(null);

        // The root is hidden, but its children still get handles so top-level nodes can be
        // expanded.
        mTree.setRootVisible(false);
        mTree.setShowsRootHandles(true);
        mTree.setScrollsOnExpand(true);
        mTree.setExpandsSelectedPaths(true);

        mTree.addTreeSelectionListener(this);
        mDocument.addDocumentListener(this);
            // Add document listener so we can refresh the tree model when
            // the document changes.

        editor.addDocEditorListener(this);

        editor.getTargetElemTracker().addTargetElementListener(this);

        // Must precede rebuildTree: changeRoot reads mActivePane, which is null until paneChanged
        // sets it.
        paneChanged(editor);
        rebuildTree();
    }

    public JComponent getComponent()
    {
        assert(mInitialized);

        if (mComponent == null)
            mComponent = new JScrollPane(mTree);

        return mComponent;
    }

    //-- TargetElementListener Implementation --

    public void targetElementChanged(DocumentElement elem)
    {
        // Same element as last synced: the tree already shows it.
        if (mCurrentElement == elem)
            return;

        if (elem != null)
        {
            int elemType = elem.getType();

            // Text, whitespace and entity elements have no node of their own, so their parent is
            // used; a caret inside the text of a paragraph tag selects that tag's node. The repeat
            // check then runs again for the parent.
            if (elemType == DocumentElement.TEXT_ELEMENT ||
                elemType == DocumentElement.WHITE_ELEMENT ||
                elemType == DocumentElement.ENTITY_ELEMENT)
            {
                elem = elem.getParent();
                if (mCurrentElement == elem)
                    return;
            }
        }

        // No node for the element clears the tree selection and forgets the current element.
        DefaultMutableTreeNode treeNode =
            (elem != null) ? mTreeModel.getNodeToSelect(elem) : null;

        if (treeNode != null)
        {
            mCurrentElement = elem;

            // The listener is detached while selecting in code, so valueChanged does not send this
            // selection back to the editor as a user pick.
            mTree.removeTreeSelectionListener(this);
            SwingUtil.selectTreeNode(mTree, treeNode);
            mTree.addTreeSelectionListener(this);
        }
        else
        {
            mCurrentElement = null;
            mTree.clearSelection();
        }
    }

    //-- TreeSelectionListener Implementation --

    public void valueChanged(TreeSelectionEvent e)
    {
        // Deselections are ignored; only an added path moves the editor.
        if (!e.isAddedPath())
            // We only care if an item is added to selection...
            return;

        TreePath nodePath = e.getPath();
        DocumentElement selectedElem =
            mTreeModel.getElementToSelect(nodePath.getLastPathComponent());
        // mDocument is refreshed from the active pane on each pick.
        mDocument = mActivePane.getDocument();

        if (selectedElem == mCurrentElement)
            return;
        mCurrentElement = selectedElem;

        if (selectedElem != null)
        {
            boolean      isTag = (selectedElem.getType() == DocumentElement.TAG_ELEMENT);
            // The range starts at the element's model offset in both cases below.
            int          rangeOffset = selectedElem.getModelOffset();
            int          rangeLen;

            if (isTag &&
                !selectedElem.isImplied() &&
                (mActivePane.getFocusedPane() instanceof FlowDesignPane))
                // For tags in flow design mode, we select the whole tag,
                // from the open tag through the close tag.
                rangeLen = ElementUtil.getTotalElemLen(selectedElem);
            else
                // For other cases we select only the element itself...
                rangeLen = selectedElem.getModelLength();

            Range range = new Range(rangeOffset, rangeLen);
            TargetElementTracker tet =
                mActivePane.getEditor().getTargetElemTracker();
            // Mirror of the tree-side guard: the tracker listener is detached so setting the
            // editor selection does not call targetElementChanged back into the tree.
            tet.removeTargetElementListener(this);
            mActivePane.setSelectionRange(range);
            mActivePane.getEditor().switchPaneForSelection(range);
            tet.addTargetElementListener(this);
        }
    }

    //-- EditorListener Implementation --

    public void handleEditorEvent(DocEditorEvent event)
    {
        // Only pane switches matter here; other editor event types are ignored.
        if (event.getType() == DocEditorEvent.PANE_CHANGED)
            paneChanged(event.getEditor());
    }

    //-- Helper Methods --

    private void rebuildTree()
    {
        assert(mInitialized);

        // The root is built on the calling thread; only installing it goes through the event
        // dispatch thread, as Swing tree models require.
        final OutlineNode rootNode = mTreeModel.createRoot();

        if (SwingUtilities.isEventDispatchThread())
            changeRoot(rootNode);
        else
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run() { changeRoot(rootNode); }
                });
    }

    private void changeRoot(OutlineNode rootNode)
    {
        mTreeModel.setRoot(rootNode);
        if (mComponent == null)
            // Only expand the tree if no component has been created yet.
            SwingUtil.expandTreeNodes(mTree, mTreeModel.getDefaultExpandLevel());

        // Cleared so the targetElementChanged call below cannot return early on the old element
        // and reselects in the new tree.
        mCurrentElement = null;

        // mActivePane must already be set; paneChanged in initialize guarantees that.
        DocEditor docEditor = mActivePane.getEditor();
        if (docEditor != null)
        {
            DocumentElement currElem =
                docEditor.getTargetElemTracker().getCurrElem();
            targetElementChanged(currElem);
        }
    }

    private void paneChanged(DocEditor docEditor)
    {
        mActivePane = docEditor.getActivePane();
    }
}
