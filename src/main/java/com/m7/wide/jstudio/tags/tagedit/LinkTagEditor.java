package com.m7.wide.jstudio.tags.tagedit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.tagedit.TagEditInfo;

/**
 * The LinkTagEditor is the editor for the LINK tag. It is a subclass of
 * StyleSheetTagEditor.
 *
 * @see         com.m7.wide.jstudio.tags.tagedit.StyleSheetTagEditor
 */
public class LinkTagEditor extends StyleSheetTagEditor
{
  public LinkTagEditor(DocumentElement elem, TagEditInfo editInfo)
  {
    super(elem, editInfo);
  }

  /**
   * A LINK tag keeps its stylesheet path in "href".
   */
  protected String getPathAttrName()
  {
    return "href";
  }

  /**
   * rel and type are set on the element itself before the fragment is built, so every inserted
   * link is marked as a CSS stylesheet.
   */
  public DocFragmentElem getInsertFragment()
  {
    DocumentElement elem = getElement();
    elem.setAttributeValue("rel", new AttributeValue("stylesheet"));
    elem.setAttributeValue("type", new AttributeValue("text/css"));
    return super.getInsertFragment();
  }
}
