/*
 * Provides the shared base for a multi-pane document editor: it listens to the document, marks it
 * dirty through the host editor, feeds undoable edits to a bounded undo manager, and relays editor
 * events to registered listeners. Subclasses build their panes in createPanes, which the
 * constructor calls before it reads the default pane index and links each pane back to this
 * editor. Flags passed to dependencyChanged accumulate as bits and are handled when this editor is
 * the visible one, or when it is activated. Most follow-up work, such as action updates,
 * pane-change events and marker jumps, is deferred to the Swing event thread with invokeLater.
 */
package com.m7.wide.doceditor;

import com.m7.wide.HostEditor;
import com.m7.wide.WideEnv;
import com.m7.wide.action.ActionManager;
import com.m7.wide.mldoc.DefaultDocument;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

public abstract class AbstractEditor implements DocEditor, UndoableEditListener {
    /**
     * mDocument, mHostEditor and the tracker are assigned before createPanes runs, so subclass
     * pane construction can read them through the getters.
     */
    public AbstractEditor(Document doc, HostEditor hostEditor) {
        mDocument = doc;
        mHostEditor = hostEditor;

        mUndoMgr = new UndoManager();
        // The undo history holds at most MAX_UNDO (12) edits; UndoManager drops the oldest edits
        // once that limit is passed.
        mUndoMgr.setLimit(MAX_UNDO);

        mDocActionListener = new DocActionListener();
        mDocument.addDocumentListener(mDocActionListener);
        mDocument.addUndoableEditListener(this);

        mTargetElemTracker = new TargetElementTracker(doc);

        createPanes();
        // The default index, countPanes and getPane all depend on the panes built by createPanes,
        // so they must run after it.
        mActivePaneIndex = getDefaultPaneIndex();

        int cnt = countPanes();
        for (int i = 0; i < cnt; i++) {
            EditorPane pane = getPane(i);
            pane.setEditor(this);

            // A compound pane's inner source and design panes get the editor reference too, so
            // their getEditor calls reach this editor.
            if (pane instanceof CompoundPane) {
                ((CompoundPane) pane).getSourcePane().setEditor(this);
                ((CompoundPane) pane).getDesignPane().setEditor(this);
            }
        }

        // The first tracker notification is deferred, so it runs on the event thread after
        // construction, including any subclass constructor, has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mTargetElemTracker.paneChanged(getActivePane());
            }
        });

        // mDepNotifier is static, so one notifier instance serves every editor; each editor passes
        // its document's web app to it.
        mDepNotifier.track(doc.getWebApp());
    }

    protected void fireEditorEvent(DocEditorEvent event) {
        // Listeners are called in registration order; the size is read once, so a listener added
        // during dispatch is not called for the current event.
        int cnt = mEditorListeners.size();
        for (int i = 0; i < cnt; i++) {
            DocEditorListener listener = (DocEditorListener) mEditorListeners
                    .get(i);
            listener.handleEditorEvent(event);
        }
    }

    /**
     * Returns the source pane if the editor has one.
     */
    private SourcePane getSourcePane() {
        // Scans panes in index order and returns on the first source pane or compound pane, taking
        // the inner source pane of a compound one; it returns null when no pane matches, and
        // callers check for that.
        int cnt = countPanes();
        for (int i = 0; i < cnt; i++) {
            EditorPane pane = getPane(i);
            if (pane instanceof SourcePane) { return (SourcePane) pane; }
            if (pane instanceof CompoundPane) {
                return ((CompoundPane) pane).getSourcePane();
            }
        }
        return null;
    }

    /**
     * Records the dependency action flags and handles them later if this
     * editor is the visible one. A taglib change also forces a reparse.
     */
    protected void dependencyChanged(int action) {
        // A taglib change always forces a reparse. Flags accumulate with OR until handled,
        // so changes arriving while this editor is hidden are merged, not lost.
        if ((action & DocumentElement.TAGLIB_CHANGE_DEPENDENCY_ACTION) != 0) {
            // For example, TAGLIB_CHANGE alone becomes TAGLIB_CHANGE | REPARSE, so handling first
            // reparses and then fires TAG_LIBS_CHANGED.
            action |= DocumentElement.REPARSE_DEPENDENCY_ACTION;
        }
        mDependencyAction |= action;

        // A hidden editor keeps the flags in mDependencyAction until activate calls
        // handleDependencyAction.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (WideEnv.getEnv().getVisibleEditor() == AbstractEditor.this) {
                    handleDependencyAction();
                }
            }
        });
    }

    /** Get the depedent action */
    protected int getDependencyAction() {
        return mDependencyAction;
    }

    /**
     * A reparse takes precedence: when it is set, var change, rerender and validate are not processed.
     * A taglib change fires TAG_LIBS_CHANGED after either branch. The finally clears every flag even if a step
     * throws, so a failed reparse is not retried.
     */
    private void handleDependencyAction() {
        // With no pending flags this returns at once, so activate costs little when nothing has
        // changed.
        if (mDependencyAction == 0) { return; }

        try {
            if ((mDependencyAction & DocumentElement.REPARSE_DEPENDENCY_ACTION) != 0) {
                mDocument.reparse();
                SourcePane srcPane = getSourcePane();
                if (srcPane != null) {
                    srcPane.refreshErrorMarkers();
                }
            } else {
                // A var change also triggers validation, even when the VALIDATE flag is not set.
                boolean doValidate = false;
                if ((mDependencyAction & DocumentElement.VAR_CHANGE_DEPENDENCY_ACTION) != 0) {
                    fireEditorEvent(new DocEditorEvent(this, DocEditorEvent.VARS_CHANGED));
                    doValidate = true;
                }
                if ((mDependencyAction & DocumentElement.RERENDER_DEPENDENCY_ACTION) != 0) {
                    // Rerendering is done by sending a RootChangedEvent to every document
                    // listener, including this editor's own DocActionListener, which then
                    // schedules an action update.
                    RootChangedEvent rce = new RootChangedEvent(mDocument,
                            false);
                    DocumentListener[] listeners = mDocument
                            .getDocumentListeners();
                    for (int i = 0; i < listeners.length; i++) {
                        listeners[i].documentRootChanged(rce);
                    }
                }
                if (doValidate || (mDependencyAction & DocumentElement.VALIDATE_DEPENDENCY_ACTION) != 0) {
                    SourcePane srcPane = getSourcePane();
                    // The element cache is cleared before the markers are refreshed, so the
                    // markers are rebuilt from current elements; with no source pane neither step
                    // runs.
                    if (srcPane != null) {
                        ((DefaultDocument) mDocument).invalidateElemCache();
                        // now update the error marker
                        srcPane.refreshErrorMarkers();
                    }
                }
            }
            if ((mDependencyAction & DocumentElement.TAGLIB_CHANGE_DEPENDENCY_ACTION) != 0) {
                fireEditorEvent(new DocEditorEvent(this, DocEditorEvent.TAG_LIBS_CHANGED));
            }
        } finally {
            mDependencyAction = 0;
        }
    }

    // -----------------------------------------------------------
    // Document editor methods
    // -----------------------------------------------------------
    public abstract void createPanes();

    public Document getDocument() {
        return mDocument;
    }

    /**
     * This does not change mActivePaneIndex itself, as only activePaneChanged does; without a host
     * editor the call has no effect.
     */
    public void activatePane(int paneIndex) {
        if (mActivePaneIndex == paneIndex) { return; }

        if (mHostEditor != null) {
            mHostEditor.activatePane(paneIndex);
        }
    }

    public void activePaneChanged(int index, boolean byUser) {
        if (mActivePaneIndex == index) { return; }

        // The index is stored and actions are scheduled at once, while the PANE_CHANGED event and
        // the tracker update are deferred and skipped if the editor closes before they run.
        mActivePaneIndex = index;

        updateActions();

        final DocEditor editor = this;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!isCLosed()) {
                    fireEditorEvent(new DocEditorEvent(editor, DocEditorEvent.PANE_CHANGED));
                    mTargetElemTracker.paneChanged(getActivePane());
                }
            }
        });
    }

    public int getActivePaneIndex() {
        return mActivePaneIndex;
    }

    public EditorPane getActivePane() {
        return getPane(getActivePaneIndex());
    }

    /**
     * To adjust the pane if the selection does not span content of multiple
     * panes. The selection must be within the element of the tag reported by
     * {@link DocEditorUtil#getRangeTag(Document, Range, Class)}.
     */
    public void switchPaneForSelection(Range range) {
        TagElem tag = DocEditorUtil.getRangeTag(getDocument(), range, (Class) null);
        // With no tag for the range the pane is left as it is.
        if (tag == null) { return; }

        EditorPane pane = getActivePane();
        if (pane == null) { return; }
        // The current pane is kept when it can edit the tag; otherwise the first other pane in
        // index order that can edit it is activated through the host.
        if (pane.canEditTag(tag)) { return; }

        int cnt = countPanes();
        for (int i = 0; i < cnt; i++) {
            EditorPane tmp = getPane(i);
            if (tmp == pane) { continue; }
            if (tmp.canEditTag(tag)) {
                activatePane(i);
                break;
            }
        }
    }

    public boolean readyToAttachViews() {
        return true;
    }

    public int getSourceSyncDelay() {
        int delay = WideEnv.getEnv().getPreferenceManager().getInt(
                "editor.source.reconcileDelay");
        // A preference value of 0 falls back to 500; any other value, negative included, is
        // returned as it is.
        if (delay == 0) {
            delay = 500;
        }
        return delay;
    }

    public void activate() {
        // Pending dependency flags are handled first, so EDITOR_ACTIVATED listeners see the
        // document after any reparse.
        handleDependencyAction();
        fireEditorEvent(new DocEditorEvent(this, DocEditorEvent.EDITOR_ACTIVATED));
        updateActions();
    }

    public void close() {
        // The flag is set before EDITOR_CLOSED fires; the deferred tasks in activePaneChanged and
        // updateActions check isCLosed and then do nothing.
        mIsClosed = true;
        fireEditorEvent(new DocEditorEvent(this, DocEditorEvent.EDITOR_CLOSED));
    }

    public boolean isCLosed() {
        return mIsClosed;
    }

    public void requestFocus() {
        if (mHostEditor != null) {
            mHostEditor.requestFocus();
        }
    }

    /**
     * Schedules an update of the actions for the focused pane.
     */
    public void updateActions() {
        // Calls made before the scheduled task runs are merged into one update; the flag is
        // cleared at the start of the task, so a call made during the update schedules another.
        if (mUpdateActions) { return; }
        mUpdateActions = true;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mUpdateActions = false;
                if (isCLosed()) { return; }

                // getFocusedPane lets the active pane report a nested pane; when it returns null
                // nothing is updated or synced.
                EditorPane pane = getPane(getActivePaneIndex())
                        .getFocusedPane();
                if (pane != null) {
                    ActionManager am = DocActions.getActionManager(mDocument);
                    DocEditorUtil.updateActions(am, pane);
                    if (mHostEditor != null) {
                        mHostEditor.syncActions();
                    }
                }
            }
        });
    }

    /**
     * Checks if there are unsaved modifications to this document.
     */
    public boolean isDirty() {
        // Without a host editor the document is never reported dirty.
        if (mHostEditor == null) { return false; }

        return mHostEditor.isDirty();
    }

    public void makeDirty(boolean dirty) {
        // The host is called only when the state actually changes.
        if (dirty == isDirty()) { return; }
        if (mHostEditor != null) {
            mHostEditor.makeDirty(dirty);
        }
    }

    public void requestSave(boolean confirm) {
        // Precondition: a host editor must be set, because save is delegated to it.
        assert mHostEditor != null;
        mHostEditor.save(confirm);
    }

    public UndoManager getUndoManager() {
        return mUndoMgr;
    }

    public void documentSaved() {
        makeDirty(false);
    }

    // -----------------------------------------------------------
    // Other methods
    // -----------------------------------------------------------
    public void addDocEditorListener(DocEditorListener listener) {
        // A listener already registered is not added twice.
        if (!mEditorListeners.contains(listener)) {
            mEditorListeners.add(listener);
        }
    }

    public void removeDocEditorListener(DocEditorListener listener) {
        mEditorListeners.remove(listener);
    }

    public TargetElementTracker getTargetElemTracker() {
        return mTargetElemTracker;
    }

    public void gotoMarker(Range range) {
        final Range finalRange = new Range(range);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The selection is set on the active pane first, and then switchPaneForSelection
                // may move to a pane that can edit the tag at that range; both steps run on the
                // event thread.
                getActivePane().setSelectionRange(finalRange);
                switchPaneForSelection(finalRange);
            }
        });
    }

    /**
     * Has no source pane. Must override this method to change that.
     */
    public int getSourcePaneIndex() {
        // -1 signals that there is no source pane.
        return -1;
    }

    /**
     * Overridable with true. Must extend for false.
     */
    public boolean supportsCustomElemEditor() {
        return true;
    }

    /**
     * Overridable with true. Must extend for false.
     */
    public boolean supportsTagLibView() {
        return true;
    }

    /**
     * Implements UndoableEditListener.
     */
    public void undoableEditHappened(UndoableEditEvent e) {
        // Undo and redo availability is sampled before and after recording, so actions refresh
        // only when one of them flips, for example canUndo going from false to true on the first
        // edit.
        boolean canUndo = mUndoMgr.canUndo();
        boolean canRedo = mUndoMgr.canRedo();

        mUndoMgr.undoableEditHappened(e);

        if (canUndo != mUndoMgr.canUndo() || canRedo != mUndoMgr.canRedo()) {
            updateActions();
        }
    }

    /**
     * Marks the editor dirty and updates the actions on document changes.
     */
    private class DocActionListener implements DocumentListener {
        public void documentReplace(ReplaceEvent event) {
            int eventType = event.getType();
            // Only POST_REPLACE_ELEMENTS and POST_REPLACE_TEXT mark the document dirty; only POST_REPLACE_ELEMENTS also refreshes
            // actions.
            if (eventType != ReplaceEvent.POST_REPLACE_ELEMENTS && eventType != ReplaceEvent.POST_REPLACE_TEXT) { return; }

            // The document is marked dirty only after a replace has been applied, not on the
            // events fired before it.
            makeDirty(true);

            if (eventType == ReplaceEvent.POST_REPLACE_ELEMENTS) {
                updateActions();
            }
        }

        public void elementAttributesModified(DocumentElement elem,
                Map oldAttrs, String oldContent) {
            makeDirty(true);
            updateActions();
        }

        public void documentRootChanged(RootChangedEvent event) {
            // Only root changes that alter the source mark the document dirty, but every root
            // change refreshes the actions.
            if (event.isSourceChanged()) {
                makeDirty(true);
            }
            updateActions();
        }

        public void documentPropertyChanged(String name) {
        }
    }

    public HostEditor getHostEditor() {
        return mHostEditor;
    }

    // The document being edited
    private Document mDocument;

    // The document host
    private HostEditor mHostEditor;

    // The document editor listener
    private DocumentListener mDocActionListener;

    /** List of DocEditorListeners. */
    private List mEditorListeners = new ArrayList(8);

    /** Index of the pane that is currently active. */
    private int mActivePaneIndex;

    /** UndoManager for tracking edit events that can be undone. */
    private UndoManager mUndoMgr;

    /**
     * Told about the active pane on construction and on each pane change.
     */
    private TargetElementTracker mTargetElemTracker;

    /**
     * True while an action update is scheduled but has not yet started.
     */
    private boolean mUpdateActions;

    /**
     * Bitwise OR of the pending DocumentElement dependency flags; 0 means nothing is pending.
     */
    private int mDependencyAction;

    /**
     * Set by close and never cleared in this class.
     */
    private boolean mIsClosed;

    private static DependencyNotifier mDepNotifier = new DependencyNotifier();

    // maximum number of undoable edits
    private static final int MAX_UNDO = 12;
}
