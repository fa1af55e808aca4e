/*
 * Attribute editor that edits a format pattern through a FormatDialog titled with the attribute's
 * display name and preloaded with the current fixed value. customEdit returns the new pattern as
 * an AttributeValue, or null when the dialog is cancelled or yields no format.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.util.FormatDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;

public class DateFormatAttrEditor extends DefaultAttrEditor {

  public DateFormatAttrEditor(DocumentElement elem, TagAttribute ta) {
    super(elem, ta);
  }

  public boolean hasCustomEditor() {
    return true;
  }

  public AttributeValue customEdit() {
    FormatDialog dlg = new FormatDialog(getAttribute().getDisplayName(), 1);
    dlg.setFormat(ElementUtil.getFixedAttrValue(getElement(), getValue()));
    dlg.setVisible(true);
    if (!dlg.isCancelled() && dlg.getFormat() != null) {
      return new AttributeValue(dlg.getFormat());
    }
    return null;
  }
}
