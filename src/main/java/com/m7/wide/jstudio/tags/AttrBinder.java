package com.m7.wide.jstudio.tags;

import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ExpressionElem;

public class AttrBinder
{
    /**
     * Retrieves an attribute value from an element node according to
     * the way the value is presented in this attribute editor. 
     * 
     * If attrName is specified, this method first tries to retrieve 
     * the attribute value identified by attrName from elem. If the 
     * attribute value is not found, or attrName is not specified,
     * this method then tries to retrieve the text of elem. If the
     * text is empty, this method then tries to retrieve the first
     * child of elem that is a TagElem or an ExpressionElem.
     * 
     * If an attribute value is found from either way, it is 
     * returned in AttributeValue. Otherwise, null is returned. 
     */
    public static AttributeValue getAttrValue(TagElem elem, 
                                              String  attrName)
    {
        AttributeValue av;
        if (attrName != null) {
            av = elem.getAttributeValue(attrName);
            if (av != null) {
                return av;
            }
        }
        
        // We first try the tag's text, e.g. the tag "<dc:date dc:year='year::2003'>June 20</dc:date>" 
        // has a daterange "June 20", which will be shown in the tag editors.
        //
        String s = ElementUtil.getTagText(elem);
        // Text takes precedence over child elements. The value is built with attrName even when
        // that is null. The text is then shown in the editor although it did not come from an
        // attribute.
        if (s.length() != 0) {
            av = AttrValueUtil.newAttrValue(elem, attrName, s, false);
            return av;
        }
        
        // If there is no text, we check if there is at least one
        // child. If so, we show the first child that is a tag or
        // an expression as the attr value, and ignore all other
        // children.
        //
        int count = elem.getChildrenCount();
        if (count == 0) {
            return null;
        }
        DocumentElement attrElem = null;
        // Only the first TagElem or ExpressionElem child is used. Text children give nothing here
        // because the tag text is already empty.
        for (int i = 0; i < count; i++) {
            DocumentElement child = elem.getChild(i);
            if (child instanceof TagElem ||
                child instanceof ExpressionElem) 
            {
                attrElem = child;
                break;
            }
        }
        if (attrElem != null) {
            av = AttrValueUtil.newElemAttrValue(attrElem);
            return av;
        }            
        // Children exist, but none is a tag or an expression.
        return null;
    }
    
    
    /**
     * Saves the changes of an attribute value to an element node. All
     * children of elem are removed first. If attrName is specified, a
     * text or expression value is stored as the attribute identified
     * by attrName; any other value clears that attribute and is
     * appended as a cloned child element. If attrName is not
     * specified, the new value is appended as a child: a text node
     * for a text value, a cloned element otherwise.
     */
    public static void setAttrValue(TagElem        elem, 
                                    String         attrName, 
                                    AttributeValue av)
    {
        // Precondition: elem must not be adopted. This is checked only when assertions are
        // enabled.
        assert !elem.isAdopted();
        
        int countChildren = elem.getChildrenCount();

        // Remove all children, which include the text children
        // that originally provide the tag's text, e.g.
        // <dc:date dc:year='year::2003'>June 20</dc:date>.
        //
        for (int i = countChildren-1; i >= 0; i--) {
            // Removal runs from the last index down, so each removal leaves the indices still to
            // visit unchanged.
            elem.removeChild(elem.getChild(i));
        }
        
        // A CONSTANT value is plain text.
        if (attrName != null) {
            if (av == null || 
                av.getKind() == AttributeValue.CONSTANT ||
                av.getDocElement() instanceof ExpressionElem) 
            {
                elem.setAttributeValue(attrName, av);
            } 
            else {
                // The attribute is cleared because getAttrValue reads the attribute before the
                // children. A stale attribute would hide the appended element.
                elem.setAttributeValue(attrName, null);
                
                // The value's element is cloned, so elem gets its own copy instead of sharing the
                // node with av.
                DocumentElement e = getAttrValueElem(av, elem.getDocument());
                assert e != null;
                if (e != null) {
                    elem.appendChild(e);
                }
            }
        } 
        else if (av != null) {
            int kind = av.getKind();
            
            DocumentElement bindElem = null;                
            if (kind == AttributeValue.CONSTANT) {
                bindElem = 
                    DocumentUtil.createTextElem(elem.getDocument(), av.getString());
            }
            else {
                bindElem = getAttrValueElem(av, elem.getDocument());
                assert bindElem != null;
            }
            if (bindElem != null) {
                elem.appendChild(bindElem);
            }
        }
    }


    /**
     * Returns a clone of the element of an attr value.
     */
    private static DocumentElement 
    getAttrValueElem(AttributeValue attrVal, Document document)
    {
        DocumentElement attrElem = attrVal.getDocElement();
        assert (attrElem != null);
        
        // The caller appends the copy; attrVal keeps its own element.
        return (DocumentElement) attrVal.getDocElement().clone();
    }
}
