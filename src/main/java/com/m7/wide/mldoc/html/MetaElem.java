/*
 * Sets the document charset from a meta tag once it is parsed, acting only when http-equiv is
 * Content-Type, ignoring case, and a content attribute exists.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.internal.HtmlCharsetFinder;

/**
   &lt;meta&gt; HTML element implementation.
   Initializes document content charset name.

   @see HtmlCharsetFinder#getCharsetFromMetaTag
   @see Document#setCharsetName
*/
public class MetaElem extends TagElem
{
  public MetaElem(Document doc)
  {
    super(doc);
  }

  public void parsed()
  {
    super.parsed();

    String charsetName;
    String httpEquiv;
    String content;
    
    httpEquiv = ElementUtil.getFixedAttrValue(this, "http-equiv");
    if ((httpEquiv == null) || !httpEquiv.equalsIgnoreCase("Content-Type"))
    {
      return;
    }

    content = ElementUtil.getFixedAttrValue(this, "content");
    if (content == null)
    {
      return;
    }

    // When the finder returns null, the document charset is left as it was.
    charsetName = HtmlCharsetFinder.getCharsetFromMetaTag(content);
    if (charsetName != null)
    {
      getDocument().setCharsetName(charsetName);
    }
  }
}
