/*
 * Carries one tag edit from the TagEditor that is its source to a TagEditorListener, as either a
 * map of attribute values or a replacement document fragment.
 */
package com.m7.wide.tagedit;

import com.m7.wide.mldoc.DocFragmentElem;

import java.util.EventObject;
import java.util.Map;

public class TagEditorEvent extends EventObject {

    public TagEditorEvent(TagEditor source) {
        super(source);
    }

    public DocFragmentElem getDocFragment() {
        return mDocFragment;
    }

    public void setDocFragment(DocFragmentElem docFragment) {
        mDocFragment = docFragment;
    }

    /**
     * Null unless setAttrValues was called; TagModifController treats null as a request to replace
     * the element with the fragment.
     */
    public Map getAttrValues() {
        return mAttrValues;
    }

    /**
     * mapping of qname => mldoc.AttributeValue
     *  
     */
    public void setAttrValues(Map attrMap) {
        mAttrValues = attrMap;
    }

    private DocFragmentElem mDocFragment;
    private Map mAttrValues;
}
