/*
 * Reports how many rows a select form field renders: the fixed integer "size" attribute when
 * present, otherwise 1.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.SelectElem;

/**
   Implements &lt;select&gt; HTML element.
 
   @see SelectElem
*/
public class HtmlSelectElem extends HtmlFormFieldElem implements SelectElem
{
  public HtmlSelectElem(Document doc)
  {
    super(doc);
  }

  public int getRenderingSize()
  {
    Integer iSize = ElementUtil.getFixedIntAttrValue(this, "size");
    return (iSize != null) ? iSize.intValue() : 1;
  }
}
