/*
 * Gives a textarea form field access to its "cols" and "rows" attributes, returned as
 * AttributeValue objects straight from the element's attribute lookup.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.elemkit.TextAreaElem;

/**
   Provides basic access to &lt;textarea&gt; HTML element.
*/
public class HtmlTextAreaElem extends HtmlFormFieldElem implements TextAreaElem
{
  public HtmlTextAreaElem(Document doc)
  {
    super(doc);
  }

  public AttributeValue getColumns()
  {
    return getAttributeValue("cols");
  }

  public AttributeValue getRows()
  {
    return getAttributeValue("rows");
  }
}
