/*
 * The contract for one view of a shared Document inside a DocEditor: it gives its component and
 * title, and handles selection, caret, focus and its listeners. A pane may hold its own edits
 * until syncDocument pushes them to the model, and isDocumentOutOfSync tells whether that is
 * needed. DocEditorUtil.replace calls preReplace before each replace and uses the returned range
 * and fragment in place of its own when they are not null.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

/**
 * One view of a document inside a document editor (design, source, form...).
 */
public interface EditorPane {

    public Document getDocument();

    public void setEditor(DocEditor editor);

    public DocEditor getEditor();

    /**
     * Returns the title shown on the pane's tab.
     */
    public String getTitle();

    /**
     * Returns the component that shows the pane (a Swing component for Swing panes).
     */
    public Object getRootComponent();

    /**
     * Gives the pane the host container it is shown in.
     */
    public void setContainer(Object container);

    public void setHidden(boolean isHidden);

    public void contextHelp();

    public void setSelectionRange(Range range);

    /**
     * caretAtEnd places the caret at the range end rather than its start, the state
     * isCaretAtSelectionEnd reports.
     */
    public void setSelectionRange(Range range, boolean caretAtEnd);

    public Range getSelectionRange();

    public boolean isCaretAtSelectionEnd();

    public void selectAll();

    public void revealSelection();

    public void setAutoScrolls(boolean autoScrolls);

    public void addSelectionListener(SelectionListener listener);

    public void removeSelectionListener(SelectionListener listener);

    public void addFocusListener(PaneFocusListener listener);

    public void removeFocusListener(PaneFocusListener listener);

    /**
     * Returns the pane that has the focus: this pane, or for a compound pane one of its panes.
     */
    public EditorPane getFocusedPane();

    public void requestFocus(boolean activateEditor);

    /**
     * True when the pane holds changes that are not yet in the document model.
     */
    public boolean isDocumentOutOfSync();

    /**
     * Brings the document model up to date with the pane.
     */
    public void syncDocument();

    public boolean canEditTag(TagElem tag);

    public void print();

    /**
     * Called before the range is replaced by the fragment, or by the text when it is not null.
     * Returns the range and fragment to use instead, or null to keep them.
     */
    public PreReplaceInfo preReplace(Range range, DocFragmentElem fragment, String text);
}
