/*
 * Attribute editor whose values are the names of form fields in the enclosing form. getIterator
 * finds the form and walks the tags in its range. getEnumeration collects every non-null field
 * name, and navigateAttr opens the first field whose name matches the attribute's fixed value.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.FormElem;
import com.m7.wide.mldoc.elemkit.FormFieldElem;

import java.util.ArrayList;
import java.util.Collection;

// Allow to select an HTML form field
public class FormFieldNameAttrEditor extends DefaultAttrEditor {

  public FormFieldNameAttrEditor(DocumentElement elem, TagAttribute ta) {
    super(elem, ta);
  }

  protected ElementIterator getIterator() {
    TagElem tag = (TagElem) getElement();
    TagElem formTag = FormFieldElem.getEnclosingForm(tag, FormElem.class);
    // A form tag with no enclosing form serves as its own form, so its attributes can list the
    // fields inside it.
    if (formTag == null && tag instanceof FormElem) {
      formTag = tag;
    }
    if (formTag == null)
      return null;
    // Returns null when no form applies; both callers then find no fields.
    return tag.getDocument().getElementIterator(formTag.getRange(), ElementIterator.SHOW_TAGS, null);
  }

  public Collection getEnumeration() {
    Collection enumeration = new ArrayList();
    ElementIterator iter = getIterator();
    if (iter != null) {
      while (iter.hasNext()) {
        DocumentElement iterElem = iter.nextElement();
        if (iterElem instanceof FormFieldElem) {
          AttributeValue name = ((FormFieldElem) iterElem).getName();
          if (name != null) {
            enumeration.add(name.getString());
          }
        }
      }
    }
    // Duplicate names are kept, and an empty result becomes null, the same as when no form is
    // found.
    if (enumeration.isEmpty()) {
      enumeration = null;
    }

    return enumeration;
  }

  public boolean isNavigable() {
    return true;
  }

  public void navigateAttr() {
    String name = ElementUtil.getFixedAttrValue(getElement(), getValue());
    // Without a fixed value, the superclass's navigation runs instead.
    if (name == null) {
      super.navigateAttr();
      return;
    }

    ElementIterator iter = getIterator();
    if (iter == null)
      return;

    while (iter.hasNext()) {
      DocumentElement iterElem = iter.nextElement();
      if (!(iterElem instanceof FormFieldElem))
        continue;
      AttributeValue fieldName = ((FormFieldElem) iterElem).getName();
      // Only the first field with an equal name is opened; when none matches, nothing happens.
      if (fieldName != null && name.equals(fieldName.getString())) {
        new ElemMarker(iterElem).open();
        break;
      }
    }
  }
}
