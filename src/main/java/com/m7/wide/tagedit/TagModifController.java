package com.m7.wide.tagedit;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.SourcePane;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The TagModifController class controls a TagEdit panel. Its supported constructor
 * handles tag modification, given an editor and the tag to be modified. The
 * created tag edit panel is accessed via the getModifyPanel() method.
 *  
 */
public class TagModifController implements TagEditorListener {

    /**
     * Starts with no tag, so getModifyPanel and getTagEditor return null until setTag gets a
     * non-null tag.
     */
    public TagModifController(EditorPane editor, boolean formBasedTagEdit) {
        this(editor, null, formBasedTagEdit);
    }

    public TagModifController(EditorPane pane, TagElem tagElem,
            boolean formBasedTagEdit) {
        mPane = pane;
        mIsForm = formBasedTagEdit;
        setTag(tagElem);
    }

    public void setTag(TagElem tagElem) {
        // Clearing drops editor and panel, so the next non-null tag builds a new editor through
        // the factory.
        if (tagElem == null) {
            mTagEditor = null;
            mTagPanel = null;
        } else {
            // An existing editor is reused only for the same tag, and its panel stays in place; an
            // unrelated tag needs a setTag(null) first.
            assert canEditTag(tagElem);
            if (mTagEditor != null) {
                mTagEditor.setElement(tagElem);
            } else {
                mTagEditor = TagEditorFactory.createTagEditor(tagElem);
                // If the factory returns null, the controller stays without editor and panel.
                if (mTagEditor != null) {
                    // Registers this controller as listener, so edits come back through
                    // tagModified; mIsForm goes in as supportMultipleEditors.
                    mTagPanel = mTagEditor.getModifyPanel(this, false, mIsForm);
                    if (mTagPanel != null) {
                        // Insets in pixels: 2 top, 5 left, 0 bottom, 5 right.
                        mTagPanel.setBorder(new EmptyBorder(2, 5, 0, 5));
                    }
                }
            }
        }
    }

    /**
     * Update the contents of the panel already shown with the current element
     * of the tag editor.
     */
    public void refreshPanel() {
        // Passes the current element back to the editor so the shown panel is set up from it
        // again.
        if (mTagEditor != null) {
            mTagEditor.setElement(getTag());
        }
    }

    public TagElem getTag() {
        return mTagEditor != null ? (TagElem) mTagEditor.getElement() : null;
    }

    public boolean canEditTag(TagElem tagElem) {
        assert tagElem != null;
        TagElem currTag = getTag();
        // With no current tag, any tag can be edited.
        if (currTag == null)
            return true;
        else
            return ElementUtil.isSameTag(tagElem, currTag);
    }

    /**
     * Get the created tag Modifier JPanel.
     *  
     */
    public JPanel getModifyPanel() {
        return mTagPanel;
    }

    public TagEditor getTagEditor() {
        return mTagEditor;
    }

    // TagEditorListener

    public void tagModified(TagEditorEvent evt) {
        TagEditor tagEditor = (TagEditor) evt.getSource();

        DocumentElement elem = tagEditor.getElement();
        Document doc = elem.getDocument();
        Map attrNameValMap = evt.getAttrValues();

        // A non-null attribute map means an attribute-only change; otherwise the event's fragment
        // replaces the element.
        if (attrNameValMap != null) {
            Range elemRange = new Range(elem.getModelOffset(), elem
                    .getModelLength());

            //
            // Support changing attributes only for the include element.
            //
            if (!(elem instanceof IncludeElem)
                    && !DocEditorUtil.canEdit(doc, elemRange))
                return; // atomic element editing check.

            // Assumes the edited element is a tag element; any other type throws
            // ClassCastException here.
            NestedTagAttrUtil.setAttributeValues((TagElem) elem, attrNameValMap);

            //
            // Set selection on current tag
            //
            if (mPane != null) {
                EditorPane designPane = mPane.getFocusedPane();
                if (!(designPane instanceof FlowDesignPane || designPane instanceof SourcePane)) {
                    // Collapses the caret at the element's end, e.g. offset 120 and length 15 give
                    // 135. Flow-design and source panes keep their selection.
                    Range caretRng = new Range(elem.getModelOffset()
                            + elem.getModelLength(), false);
                    mPane.setSelectionRange(caretRng);
                }
            }
        } else {
            // Replace the element (with the fragment from the event)
            Range elemRange = new Range(elem.getModelOffset(), ElementUtil
                    .getTotalElemLen(elem));

            // This path checks the whole element span from getTotalElemLen, not just the model
            // length used for attribute edits; a refused range drops the edit silently.
            if (!DocEditorUtil.canEdit(doc, elemRange))
                return;

            DocFragmentElem newFrag = evt.getDocFragment();
            assert (newFrag != null);

            // Taken before preReplace, which may swap the fragment; the new tag is later looked up
            // by this fragment tag.
            TagElem frgTag = newFrag.getFragmentTag();
            
            if (mPane != null) {
                // preReplace may adjust both the range and the fragment; null keeps them
                // unchanged.
                PreReplaceInfo pri = mPane.preReplace(elemRange, newFrag, null);
                if (pri != null) {
                    elemRange = pri.mRange;
                    newFrag = pri.mFragment;
                }
            }
            
            doc.getModifier().replace(elemRange, newFrag);

            // Set selection on replaced tag
            //
            if (mPane != null && frgTag != null) {
                // The new tag is looked up from the start of the replaced range, since elem has
                // been replaced.
                TagElem newTag = DocModifierUtil.findTag(doc, 
                    elemRange.mOffset, frgTag);
                if (newTag != null) {
                    Range caretRng = new Range(newTag.getModelOffset()
                            + newTag.getModelLength(), false);
                    mPane.setSelectionRange(caretRng);
                }
            }
        }

        // In form-based editing focus is left where it is.
        if (mPane != null && !mIsForm) {
            // Set focus back to the EditorPane so that it can take key input
            // again after an attribute editor component took the focus.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    mPane.requestFocus(true);
                }
            });
        }
    }

    /**
     * Attribute editors gaining focus need no action in this controller.
     */
    public void attrEditorFocusGained(AttrEditor attrEditor) {
    }

    // DATA

    private EditorPane mPane;
    private TagEditor mTagEditor; // TagEditor interface.
    private JPanel mTagPanel;
    private boolean mIsForm;

}
