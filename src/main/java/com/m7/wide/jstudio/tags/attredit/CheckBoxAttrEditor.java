/*
 * Attribute editor whose editor component is a single labelled JCheckBox created once in the
 * constructor; createEditorComponent returns that same instance on every call, and getCheckBox
 * exposes it so callers can read or set its state.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CheckBoxAttrEditor extends DefaultAttrEditor {
  private JCheckBox mCheckBox;

  public CheckBoxAttrEditor(String label, DocumentElement elem, TagAttribute ta) {
    super(elem, ta);
    mCheckBox = new JCheckBox(label);
  }

  public JCheckBox getCheckBox() {
    return mCheckBox;
  }

  public JComponent createEditorComponent() {
    return mCheckBox;
  }

}
