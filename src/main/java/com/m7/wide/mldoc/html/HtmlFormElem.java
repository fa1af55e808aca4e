package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.FormElem;

/**
 * An HTML form element.
 *
 */
public class HtmlFormElem extends TagElem implements FormElem
{
    /**
     * Creates a form element that belongs to a document.
     * @param doc the document the element belongs to.
     */
    public HtmlFormElem(Document doc)
    {
        // Adds nothing to TagElem besides implementing FormElem.
        super(doc);
    }
}
