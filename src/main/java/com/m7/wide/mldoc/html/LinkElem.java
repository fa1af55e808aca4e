/*
 * Represents a link element and, when it is adopted into a document, registers the CSS stylesheet
 * it references. The href is resolved against the document base URL through the web app, and
 * fileChanged flags the element when that resolved file changes.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.StyleSheet;

import java.net.URL;

/**
   &lt;link&gt; HTML element. A &lt;link&gt; element tells the application (XMLEditor) something about
   a relationship between two documents.
   Provided to make possible CSS &lt;link&gt;ing works.
*/
public class LinkElem extends TagElem
{
  public LinkElem(Document doc)
  {
    super(doc);
  }

  public URL getLinkUrl()
  {
    String hrefAttr = ElementUtil.getFixedUriAttrValue(this, HREF_ATTR);
    if (hrefAttr == null)
    {
      return null;
    }
    Document doc = getDocument();
    return doc.getWebApp().resolveUri(doc.getBaseUrl(), hrefAttr);
  }

  public String getRelAttr()
  {
    return ElementUtil.getFixedAttrValue(this, REL_ATTR);
  }

  public String getTypeAttr()
  {
    return ElementUtil.getFixedAttrValue(this, TYPE_ATTR);
  }

  protected void setAdopted(boolean isAdopted)
  {
    // Acts only on adoption: rel must be stylesheet and type must be absent or text/css, both
    // compared ignoring case, and the href must resolve; a CssException leaves the document
    // without this stylesheet.
    super.setAdopted(isAdopted);

    if (!isAdopted)
    {
      return;
    }

    String relAttr = getRelAttr();
    if ((relAttr == null) || !STYLESHEET_REL.equalsIgnoreCase(relAttr))
    {
      return;
    }
    String typeAttr = getTypeAttr();
    if ((typeAttr != null) && !CSS_TYPE.equalsIgnoreCase(typeAttr))
    {
      return;
    }
    URL linkUrl = getLinkUrl();
    if (linkUrl == null)
    {
      return;
    }
    try
    {
      StyleSheet linkStyleSheet = StyleSheet.getStyleSheet(linkUrl);
      linkStyleSheet.setExplicitlyLinked();
      getDocument().addStyleSheet(linkStyleSheet);
    }
    catch (CssException ex)
    {
    }
  }

  /**
   * Combines 1 with the superclass result by bitwise OR when the changed URL equals this link's
   * resolved URL; a link without an href never matches.
   */
  public int fileChanged(URL url)
  {
    int action = 0;
    if (url.equals(getLinkUrl()))
    {
      action = 1;
    }
    return super.fileChanged(url) | action;
  }

  public boolean reparseOnModify()
  {
    return true;
  }
  
  public static final String HREF_ATTR = "href";
  public static final String TYPE_ATTR = "type";
  public static final String REL_ATTR = "rel";
  public static final String STYLESHEET_REL = "stylesheet";
  public static final String CSS_TYPE = "text/css";
}
