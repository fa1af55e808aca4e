/*
 * Helpers that let the user pick an attribute value from a ListDialog filled with a map's keys or
 * a collection's items. Both entry points wrap their data in a list model and delegate to select,
 * which preselects the current value, shows the dialog and returns the choice as an
 * AttributeValue.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.util.CollectionList;
import com.m7.wide.jstudio.util.ListDialog;
import com.m7.wide.jstudio.util.MapKeyList;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.tagedit.AttrEditor;

import java.util.Collection;
import java.util.Map;

public class AttrEditorUiUtil {
  public static AttributeValue selectMapKey(AttrEditor attrEditor, Map map, String dlgTitle) {
    ListDialog dlg = new ListDialog(new MapKeyList(map), dlgTitle);
    return select(attrEditor, dlg);
  }

  public static AttributeValue selectFromCollection(AttrEditor attrEditor, Collection collection,
      String dlgTitle) {
    ListDialog dlg = new ListDialog(new CollectionList(collection), dlgTitle);
    return select(attrEditor, dlg);
  }

  public static AttributeValue select(AttrEditor attrEditor, ListDialog dlg) {
    // Retrieve current value, if any
    String selStr = null;
    // The explicit value is preselected, falling back to the editor's default value; with neither,
    // the dialog opens with nothing selected.
    AttributeValue attrVal = attrEditor.getValue();
    if (attrVal != null) {
      selStr = attrVal.getString();
    } else {
      selStr = attrEditor.getDefaultValue();
    }
    if (selStr != null) {
      dlg.setSelected(selStr);
    }

    dlg.setVisible(true);
    // A null return means no change, either on cancel or when nothing was selected. The selection
    // is cast to String, so list items must be strings.
    if (!dlg.isCancelled()) {
      String selected = (String) dlg.getSelected();
      if (selected != null) {
        return new AttributeValue(selected);
      }
    }
    return null;
  }
}
