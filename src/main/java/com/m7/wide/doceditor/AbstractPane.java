/*
 * Provides default behaviour for an editor pane: it holds the document, the owning editor, a
 * selection range and a hidden flag, and dispatches selection and focus events to listener lists
 * that skip duplicates. Many hooks do nothing and the query methods return fixed answers, so a
 * subclass overrides only what it supports. Setting a selection updates the pane's own range
 * object and then notifies the selection listeners.
 */
package com.m7.wide.doceditor;

import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPane implements EditorPane {
    public AbstractPane(Document doc) {
        mDocument = doc;
    }

    public void fireSelectionEvent(SelectionEvent event) {
        // Listeners are called in registration order, with the count read once before the loop.
        int cnt = mSelListeners.size();
        for (int i = 0; i < cnt; i++) {
            SelectionListener listener = (SelectionListener) mSelListeners
                    .get(i);
            listener.selectionChanged(event);
        }
    }

    public void fireFocusEvent(PaneFocusEvent event, boolean gettingFocus) {
        // One dispatcher serves both directions; gettingFocus chooses between focusGained and
        // focusLost for every listener.
        int cnt = mFocusListeners.size();
        for (int i = 0; i < cnt; i++) {
            PaneFocusListener listener = (PaneFocusListener) mFocusListeners
                    .get(i);
            if (gettingFocus) {
                listener.focusGained(event);
            } else {
                listener.focusLost(event);
            }
        }
    }

    public Document getDocument() {
        return mDocument;
    }

    public void setEditor(DocEditor editor) {
        mEditor = editor;
    }

    public DocEditor getEditor() {
        return mEditor;
    }

    public void contextHelp() {
        // The document is synced first, so the tag lookup at the selection start offset uses
        // current content; with no tag, or a tag with no help id, nothing is shown.
        syncDocument();

        TagElem tag = DocumentUtil.offsetToTag(getDocument(),
                getSelectionRange().mOffset);
        if (tag == null) { return; }

        String helpId = ElementUtil.getTagHelpId(tag);
        if (helpId != null) {
            WideEnv.getEnv().showHelp(helpId);
        }
    }

    public final void setSelectionRange(Range range) {
        setSelectionRange(range, false);
    }

    public void setSelectionRange(Range range, boolean atTail) {
        // The existing mSelectionRange object is updated rather than replaced, while the event
        // carries the range that was passed in.
        mSelectionRange.setRange(range);

        SelectionEvent se = new SelectionEvent(this);
        se.setRange(range);

        fireSelectionEvent(se);
    }

    public Range getSelectionRange() {
        return mSelectionRange;
    }

    public void selectAll() {
        Range range = new Range(0, mDocument.getLength());
        setSelectionRange(range);
    }

    public void revealSelection() {
    }

    public void setAutoScrolls(boolean autoScroll) {
    }

    /** Overridable with true */
    public boolean isCaretAtSelectionEnd() {
        return true;
    }

    public void addSelectionListener(SelectionListener listener) {
        if (!mSelListeners.contains(listener)) {
            mSelListeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        mSelListeners.remove(listener);
    }

    public List getSelectionListeners() {
        // The live list is returned, not a copy, so changes made through it affect dispatch.
        return mSelListeners;
    }

    public void addFocusListener(PaneFocusListener listener) {
        if (!mFocusListeners.contains(listener)) {
            mFocusListeners.add(listener);
        }
    }

    public void removeFocusListener(PaneFocusListener listener) {
        mFocusListeners.remove(listener);
    }

    public List getFocusListeners() {
        return mFocusListeners;
    }

    public EditorPane getFocusedPane() {
        // A plain pane is its own focused pane; AbstractEditor.updateActions uses this result to
        // pick the pane whose actions it updates.
        return this;
    }

    public void requestFocus(boolean activateEditor) {
        // Only the owning editor is asked for focus, and only when activateEditor is true and an
        // editor is set.
        if (activateEditor) {
            DocEditor editor = getEditor();
            if (editor != null) {
                editor.requestFocus();
            }
        }
    }

    /** Overridable with false */
    public boolean isDocumentOutOfSync() {
        return false;
    }

    public void syncDocument() {
    }

    public void setHidden(boolean isHidden) {
        mIsHidden = isHidden;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setContainer(Object container) {
    }

    public boolean canEditTag(TagElem tag) {
        // Accepting every tag means AbstractEditor.switchPaneForSelection never leaves this pane
        // because of the tag.
        return true;
    }

    public void print() {
    }

    /** Overridable with null */
    public PreReplaceInfo preReplace(Range at, DocFragmentElem fragment,
            String text) {
        return null;
    }

    // document being edited.
    protected Document mDocument;

    /** List of SelectionListeners. */
    private List mSelListeners = new ArrayList(2);

    /** List of FocusListeners. */
    private List mFocusListeners = new ArrayList(2);

    /** The visible selection range, if any. */
    private Range mSelectionRange = new Range();

    /**
     * Set by the AbstractEditor constructor, and null until then.
     */
    private DocEditor mEditor;

    /**
     * Panes start hidden until setHidden(false) is called.
     */
    private boolean mIsHidden = true;
}
