/*
 * Base class of the text formatting actions. run checks for a non-empty, editable selection and
 * asks the subclass for a FormatActionRunInfo. It then applies the info's tag with
 * HtmlFormatApplier, or removes a tag and attribute with HtmlFormatRemover, and replaces the range
 * with the resulting fragment. Subclasses return null from getActionRunInfo to cancel, and may
 * override run(pane, ari) to try a direct edit before calling this one.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.format.HtmlFormatApplier;
import com.m7.wide.mldoc.html.format.HtmlFormatRemover;

public abstract class FormatAction extends EditorAction {
    public FormatAction(String id, String name) {
        super(id, name);
    }

    /**
     * Enabled only while the selection is non-empty.
     */
    public void computeState(EditorPane pane) {
        setEnabled(!pane.getSelectionRange().isEmpty());
    }

    public void run(EditorPane pane) {
        Range selRange = new Range(pane.getSelectionRange());
        if (selRange.isEmpty()) {
            return;
        }
        
        Document document = pane.getDocument();
        if (!DocEditorUtil.canEdit(document, selRange)) {
            return;
        }
        
        // Called only after both checks, so any dialog a subclass opens appears only for a
        // non-empty, editable selection.
        FormatActionRunInfo ari = getActionRunInfo(pane);
        if (ari == null) {
            return;
        }
        
        run(pane, ari);
    }

    protected void run(EditorPane pane, FormatActionRunInfo ari) {
        DocFragmentElem fragment;
        Range range = new Range(pane.getSelectionRange());
        // A non-null tag means apply. Otherwise the remove fields name what to strip, such as font
        // and size for the default size action.
        if (ari.mTagToApply != null) {
            HtmlFormatApplier applier = new HtmlFormatApplier(pane.getDocument());
            fragment = applier.applyFormat(range, ari.mTagToApply);
        } else {
            HtmlFormatRemover remover = new HtmlFormatRemover(pane.getDocument());
            fragment = remover.removeFormat(range, ari.mTagNameToRemove, ari.mAttrNameToRemove);
        }
        // The whole selected range is replaced by the fragment built from it.
        DocEditorUtil.replace(pane, range, fragment);
    }
    
    abstract protected FormatActionRunInfo getActionRunInfo(EditorPane pane);
    
    
    /**
     * Carries either a tag to apply or a tag name and attribute name to remove; each constructor
     * fills only one of the two forms.
     */
    class FormatActionRunInfo {
        TagElem mTagToApply;   // tag to apply, null - for remove
        String mTagNameToRemove;
        String mAttrNameToRemove;
            
        public FormatActionRunInfo(TagElem tag) {
            mTagToApply = tag;
        }
        
        public FormatActionRunInfo(String tageNameToRemove, String attrNameToRemove) {
            mTagNameToRemove = tageNameToRemove;
            mAttrNameToRemove = attrNameToRemove;
        }
    }
}
