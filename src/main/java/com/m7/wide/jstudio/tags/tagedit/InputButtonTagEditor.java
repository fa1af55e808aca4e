/*
 * Shows an HTML input button's kind as a button-type combo field with three localized choices:
 * submit, generic and reset. The combo starts from the element's type attribute, or from submit
 * for a new element. For an element that is not yet adopted, picking a type fills the name and
 * value editors with defaults. When values are collected, the type attribute is written from the
 * combo's selected index.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.jstudio.tags.attredit.ComboBoxAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

import java.util.Map;

public class InputButtonTagEditor extends DefaultTagEditor
{
  private static final String TYPE_FIELD_NAME = "button-type";

  /**
   * These indexes are positions in the combo's item array and are mapped back to type strings by
   * the same index, so they must stay distinct and below COUNT_TYPES.
   */
  private static final int COUNT_TYPES = 3;
  private static final int SUBMIT_INDEX = 0;
  private static final int GENERIC_INDEX = 1;
  private static final int RESET_INDEX = 2;

  public InputButtonTagEditor(DocumentElement elem, TagEditInfo editInfo)
  {
    super(elem, editInfo);
  }

  private void syncNameAndLabel()
  {
    // Adopted elements keep their existing name and value; only new elements get defaults.
    if (getElement().isAdopted())
      return;

    ComboBoxAttrEditor comboEditor = (ComboBoxAttrEditor)
      getAttrEditor(TYPE_FIELD_NAME);
    int selectedIndex = comboEditor.getComboBox().getSelectedIndex();
    String typeStr;
    String labelKey;
    if (selectedIndex == SUBMIT_INDEX) {
      typeStr = "submit";
      labelKey = "taglib.html.input.button.type.submit";
    } else if (selectedIndex == GENERIC_INDEX) {
      typeStr = "button";
      labelKey = "taglib.html.input_button";
    } else {
      typeStr = "reset";
      labelKey = "taglib.html.input.button.type.reset";
    }
    // Any index other than submit or generic is treated as reset. For example, choosing reset sets
    // name to reset and value to the localized reset text. The generic choice takes its value from
    // a different key than its combo label.
    setAttrEditorValue("name", new AttributeValue(typeStr));
    setAttrEditorValue("value", new AttributeValue
                       (NitroxResourceUtil.getInstance().getMessage
                        (ResourceKeys.baseName(), labelKey)));
  }

  protected AttrEditor createFieldEditor(TagAttribute ta)
  {
    // Every field except button-type uses the default editor.
    if (!ta.getName().equals(TYPE_FIELD_NAME)) {
      return super.createFieldEditor(ta);
    }
    DocumentElement elem = getElement();

    String [] types = new String[COUNT_TYPES];
    types[SUBMIT_INDEX] = NitroxResourceUtil.getInstance().getMessage
                          (ResourceKeys.baseName(),
                           "taglib.html.input.button.type.submit");
    types[GENERIC_INDEX] = NitroxResourceUtil.getInstance().getMessage
                           (ResourceKeys.baseName(),
                            "taglib.html.input.button.type.generic");
    types[RESET_INDEX] = NitroxResourceUtil.getInstance().getMessage
                         (ResourceKeys.baseName(),
                          "taglib.html.input.button.type.reset");
    AttrEditor attrEditor = new ComboBoxAttrEditor(types, elem, ta);

    int selectedIndex;
    if (elem.isAdopted()) {
      // The type attribute is assumed present and is matched ignoring case. Any value other than
      // submit or button selects reset; the assert only checks this when assertions are enabled.
      String typeStr = elem.getAttributeValue("type").getString();
      if (typeStr.equalsIgnoreCase("submit")) {
        selectedIndex = SUBMIT_INDEX;
      } else if (typeStr.equalsIgnoreCase("button")) {
        selectedIndex = GENERIC_INDEX;
      } else {
        assert typeStr.equalsIgnoreCase("reset");
        selectedIndex = RESET_INDEX;
      }
    }
    else
      selectedIndex = SUBMIT_INDEX;
    // The editor holds the localized label, not the type string.
    AttributeValue typeVal = new AttributeValue(types[selectedIndex]);
    attrEditor.setValue(typeVal);
    return attrEditor;
  }

  /**
   * Reimplemented to set the name and value attributes of a button element
   * upon initialization.
   */
  protected void initFields()
  {
    super.initFields();
    // Must follow super.initFields so the combo and the name and value editors exist.
    syncNameAndLabel();
  }

  /**
   * Reimplemented to sync the name and value attributes of a button element
   * upon changes to the button type.
   */
  protected void fieldChanged(AttrEditor attrEditor)
  {
    if (attrEditor.getAttribute().getName().equalsIgnoreCase(TYPE_FIELD_NAME)) {
      // A type change overwrites name and value before the default handling runs.
      syncNameAndLabel();
    }
    super.fieldChanged(attrEditor);
  }

  /**
   * Reimplemented to update the correct type attribute value.
   */
  protected Map getEditedAttrValues()
  {
    Map map = super.getEditedAttrValues();
    if (map != null) {
      ComboBoxAttrEditor comboEditor = (ComboBoxAttrEditor)
        getAttrEditor(TYPE_FIELD_NAME);
      int selectedIndex = comboEditor.getComboBox().getSelectedIndex();
      String typeStr;
      if (selectedIndex == SUBMIT_INDEX) {
        typeStr = "submit";
      } else if (selectedIndex == GENERIC_INDEX) {
        typeStr = "button";
      } else {
        typeStr = "reset";
      }
      // Whenever the map is non-null, type is set from the combo index; for example, index 1
      // writes button.
      map.put("type", new AttributeValue(typeStr));
    }
    return map;
  }
}
