package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ExpressionElem;

/**
 * Contextual information about the assist context. 
 * <p>
 * Assist context is either a tag (if mElem is a TagElem instance), or an 
 * expression (ExpressionElem).
 */
public class AssistContextInfo {
    
    /**
     * Either a TagElem, an ExpressionElem or null; the getters below handle all three.
     */
    private DocumentElement mElem;
    /** Name of the attribute the assist context refers to, may be null */
    private String mAttrName;
    
    public AssistContextInfo(DocumentElement elem, String attrName) {
        mElem = elem;
        mAttrName = attrName;
    }
    
    /**
     * Fetch the tag element that is the subject of the assist context.
     * @return The tag element, or null if the assist context is not a tag.
     */
    public TagElem getTag() {
        if (mElem instanceof TagElem) {
            return (TagElem) mElem;
        }
        return null;
    }
    
    /**
     * Get the expression element for the assist context.
     * @return The expression element, or null if this assist context is not related to an 
     * expression.
     */
    public ExpressionElem getExpression() {
        // A null element passes through the cast and yields null; an expression context is
        // returned as is.
        if (mElem == null || mElem instanceof ExpressionElem) {
            return (ExpressionElem) mElem;
        }
        // For a tag context the expression, if any, lives in the value of the named attribute, so
        // no attribute name means no expression.
        TagElem tag = getTag();
        if (tag != null && mAttrName != null) {
	        DocumentElement attrElem = AttrValueUtil.getAttrValueElem(tag.getAttributeValue(mAttrName), tag, mAttrName);
	        if (attrElem != null && attrElem instanceof ExpressionElem) {
	                return (ExpressionElem) attrElem;
	        }
        }
        return null;
    }
    
    public String getAttrName() {
        return mAttrName;
    }
    
    public TagAttribute getTagAttribute() {
    	// Needs both an element and an attribute name; otherwise the result is null.
    	if (mElem != null && mAttrName != null) {
    		return mElem.getTagDefinition().getAttribute(mAttrName);
    	}
    	return null;
    }
}
