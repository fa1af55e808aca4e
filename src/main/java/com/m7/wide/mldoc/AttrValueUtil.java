/*
 * Helpers for attribute values: they locate the element behind a value within its owning tag,
 * choose display text, and create values as constants, as text parsed by the document's parser, or
 * as wrappers around an element.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.parser.AttrValueParser;
import com.m7.wide.mldoc.parser.ParserUtil;
import com.m7.wide.tagedit.internal.TagLabel;
import com.m7.wide.webapp.ValueReference;

public class AttrValueUtil {
  /**
   * Gets the DocumentElement with parsed location info that represents
   * the given AttributeValue.
   */
  public static DocumentElement getAttrValueElem(
      AttributeValue av, TagElem tag, String attrName) {
    if (av == null) {
      return null;
    }
    // Only element-backed values get a location: the value's range inside the tag text is shifted
    // by the tag's model offset, e.g. a tag at 100 with a value range at 12, length 5, gives
    // offset 112, length 5.
    DocumentElement attrElem = av.getDocElement();
    if (attrElem != null) {
      String tagText = tag.getText();
      Range range = ParserUtil.getAttrValueRange(
          tagText, attrName, attrElem.getDocument());
      assert range != null;
      if (range != null) {
        attrElem.setModelOffset(tag.getModelOffset() + range.mOffset);
        attrElem.setModelLength(range.mLength);
      }
    }
    return attrElem;
  }

  public static ValueReference getAttrValueRef(
      AttributeValue av, DocumentElement elem) {
    if (av == null) {
      return null;
    }
    DocumentElement attrElem = av.getDocElement();
    if (attrElem != null) {
      if (elem != null) {
        attrElem.setModelOffset(elem.getModelOffset());
      }
      return attrElem.getValueRef();
    }
    return null;
  }

  public static String getAttrValueText(
      AttributeValue attrValue, DocumentElement elem) {
    if (attrValue == null) {
      return null;
    }
    // Text is chosen in order: the fixed value, then the value reference, then a label for a tag
    // element, then the stored string.
    String valText = ElementUtil.getFixedAttrValue(elem, attrValue);
    if (valText == null) {
      ValueReference vr = getAttrValueRef(attrValue, elem);
      if (vr != null) {
        valText = vr.toString();
      } else if (attrValue.getDocElement() instanceof TagElem) {
        valText = new TagLabel(attrValue.getDocElement()).getLabelText();
      } else {
        valText = attrValue.getString();
      }
    }
    return valText;
  }

  public static AttributeValue getNonEmptyAttrValue(
      DocumentElement elem, String attrName) {
    AttributeValue av = elem.getAttributeValue(attrName);
    // An empty string counts as absent, so both cases give null.
    if (av != null && av.getString().length() == 0) {
      return null;
    } else {
      return av;
    }
  }

  public static AttributeValue newAttrValue(
      DocumentElement elem, String attrName, String value, boolean parse) {
    AttributeValue av = new AttributeValue(value, parse);
    if (parse) {
      // Requires the element's document to be a DefaultDocument.
      AttrValueParser avp =
          ((DefaultDocument) elem.getDocument()).getAttrValueParser();
      avp.parseAttrValue(av, attrName, elem);
    }
    return av;
  }

  public static AttributeValue newElemAttrValue(DocumentElement elem) {
    // An adopted element is replaced by its clone and the clone is wrapped; otherwise the
    // document's generator runs on the element itself before the value takes its text.
    if (elem.isAdopted()) {
      elem = (DocumentElement) elem.clone();
    } else {
      elem.getDocument().getGenerator().generate(elem, false);
    }
    AttributeValue av = new AttributeValue(elem);
    return av;
  }

}
