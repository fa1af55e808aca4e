package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.elemkit.FormFieldElem;
import com.m7.wide.webapp.ValueReference;

/**
 * 
 * Base class for HTML form field.
 *
 */
public class HtmlFormFieldElem extends FormFieldElem
{
    /**
     * Creates an form field that belongs to a document.
     * @param doc the document the element belongs to.
     */
    public HtmlFormFieldElem(Document doc)
    {
        super(doc);
    }

    
    public ValueReference getBindValueRef()
    {
        // Always null: this HTML form field exposes no bound value reference.
        return null;
    }


    @Override
    public AttributeValue getName()
    {
        // The field name is read from the HTML "name" attribute.
        return getAttributeValue("name");
    }
}
