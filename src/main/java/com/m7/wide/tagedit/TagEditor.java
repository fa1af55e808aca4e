package com.m7.wide.tagedit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * The TagEditor defines an Edit tag dialog for the wide application to use.
 *  
 */
public interface TagEditor {

    /**
     * getElement() returns the Element to be modified by the modifier;
     * setElement(elem) sets the Element to be modified by the modifier.
     *  
     */
    DocumentElement getElement();

    /**
     * TagModifController calls this to point an existing editor and its panel at another element
     * that ElementUtil.isSameTag accepts, instead of building a new editor.
     */
    void setElement(DocumentElement element);

    void elementChanged(DocumentElement elem, boolean attrsOnly);

    /**
     * getTagEditInfo returns the TagEditInfo to define the content of the tag to
     * be modified in the editor panel.
     *  
     */
    TagEditInfo getTagEditInfo();

    /**
     * getAttrEditor returns the attr editor.
     *  
     */
    AttrEditor getAttrEditor(String attrName);

    /**
     * Sets the attribute value for a specific editor by attribute name.
     */
    void setAttrEditorValue(String attrName, AttributeValue attrVal);

    /**
     * Bulk form of setAttrEditorValue, taking a map of attribute names to values.
     */
    void setAttrEditorValues(Map attrNameValsMap);

    /**
     * The getInsertFragment method builds the tag insert fragment into the user
     * document.
     *  
     */
    DocFragmentElem getInsertFragment();

    /**
     * The showTagDialog method shows the tag edit dialog. Returns true if the
     * dialog was okayed.
     *  
     */
    boolean showTagDialog(boolean forInsert);

    /**
     * Sets whether inserting wraps a range of text between the tags.
     *  
     */
    void setWrapInsert(boolean wrap);

    /**
     * Returns whether inserting wraps a range of text between the tags.
     *  
     */
    boolean isWrapInsert();

    /**
     * Returns the modify tag panel.
     *  
     */
    JPanel getModifyPanel(TagEditorListener tagEditListener,
        boolean readOnlyReqdDocModif, boolean supportMultipleEditors);

    /**
     * Returns the insert tag panel.
     *  
     */
    JPanel getInsertPanel(TagEditorListener tagEditListener);

    /**
     * TagModifController.tagModified casts the event source to TagEditor and edits its current
     * element, so events must come from the editor whose element is meant.
     */
    void fireTagEditorEvent(TagEditorEvent editEvent);

    /**
     * Returns the TagEditor's edit actions.
     *  
     */
    List getActions();
}
