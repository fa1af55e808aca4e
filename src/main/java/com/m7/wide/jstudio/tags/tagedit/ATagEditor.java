/*
 * Adjusts the default tag editor for a tag with a _label field. During a wrap insert that field is
 * hidden. When the insert fragment is built, the field's edited value is stored on the tag.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.wide.jstudio.tags.AttrBinder;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

public class ATagEditor extends DefaultTagEditor
{
  private static final String LABEL = "_label";

  public ATagEditor(DocumentElement elem, TagEditInfo editInfo)
  {
    super(elem, editInfo);
  }

  public boolean filterOutField(String fieldName)
  {
    // During a wrap insert the _label field is dropped from the form, and every other field falls
    // back to the default filtering.
    if (isWrapInsert() && fieldName.equals(LABEL))
      return true;
    else
      return super.filterOutField(fieldName);
  }

  public DocFragmentElem createInsertFragment()
  {
    TagElem tag = (TagElem)getElement();
    
    AttrEditor ae = getAttrEditor(LABEL);
    if (ae != null) {
      AttributeValue labelav = ae.getValue();
      // A missing editor or a null value leaves the tag untouched; otherwise the value is bound
      // with a null attribute name rather than under _label.
      if (labelav != null)
        AttrBinder.setAttrValue(tag, null, labelav);
    }

    return new DocFragmentElem(tag);
  }
}
