package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.StyleSheet;
import com.m7.wide.mldoc.elemkit.ExternalLanguageElem;

import java.util.List;

/**
   Implements &lt;style&gt; HTML element.
*/
public class StyleElem extends ExternalLanguageElem
{
  public StyleElem(Document doc)
  {
    super(doc);
  }

  /**
   * On adoption, the element's text is parsed as a stylesheet when the type is absent or
   * "text/css" and content exists. A parse failure adds no stylesheet; validate reports it.
   */
  protected void setAdopted(boolean isAdopted)
  {
    super.setAdopted(isAdopted);
    if (!isAdopted)
    {
      return;
    }
    String typeAttr = ElementUtil.getFixedAttrValue(this, TYPE_ATTR);
    if ((typeAttr != null) && !CSS_TYPE.equalsIgnoreCase(typeAttr))
    {
      return;
    }
    if (getContentElement() == null)
    {
      return;
    }
    try
    {
      StyleSheet ss = StyleSheet.getStyleSheet(getContentElement().getText(), this);
      getDocument().addStyleSheet(ss);
    }
    catch (CssException ex)
    {
      mError = new ElementMessage(this, ex.getMessage(), ElementMessage.ERROR);
    }
  }

  public void validate(List errors)
  {
    super.validate(errors);
    if (mError != null)
    {
      errors.add(mError);
    }
  }

  private ElementMessage mError;

  private static final String CSS_TYPE = "text/css";
  private static final String TYPE_ATTR = "type";
}
