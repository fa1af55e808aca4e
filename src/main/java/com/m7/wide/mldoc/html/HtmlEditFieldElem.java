package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.EditFieldElem;

/**
 * An HTML input field.
 *
 */
public class HtmlEditFieldElem extends HtmlFormFieldElem implements EditFieldElem
{
    /**
     * Creates an input field that belongs to a document.
     * @param doc the document the element belongs to.
     */
    public HtmlEditFieldElem(Document doc)
    {
        super(doc);
    }

    
    /** Maps the input "type" attribute: 1 for text and unknown types, 2 for password, 3 for hidden. */
    public int getEditFieldType()
    {
    	String inputType= ElementUtil.getFixedAttrValue(this, "type");
    	// Only "text" is compared case-sensitively. Any other casing of it, or a missing type,
    	// still falls through to 1.
    	if (inputType == null || inputType.equals("text"))
    		return 1;
    	else if (inputType.equalsIgnoreCase("hidden"))
    		return 3;
    	else if (inputType.equalsIgnoreCase("password"))
    		return 2;
    	else
    		return 1;
    }


    public AttributeValue getColumns()
    {
        // The column count comes from the "size" attribute.
        return getAttributeValue("size");
    }
}
