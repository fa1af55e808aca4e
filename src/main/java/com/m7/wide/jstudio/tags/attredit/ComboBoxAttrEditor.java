/*
 * Attribute editor backed by a fixed-item JComboBox built once in the constructor.
 * createEditorComponent hands out that same instance, and the combo reports its preferred size as
 * its maximum so stretching layouts keep it at its natural width.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ComboBoxAttrEditor extends DefaultAttrEditor {
  private JComboBox mComboBox;

  public ComboBoxAttrEditor(String[] comboItems, DocumentElement elem,
      TagAttribute ta) {
    super(elem, ta);
    mComboBox = new JComboBox(comboItems) {
      public Dimension getMaximumSize() {
        // Never grow beyond the preferred size
        return super.getPreferredSize();
      }
    };
  }

  public JComboBox getComboBox() {
    return mComboBox;
  }

  public JComponent createEditorComponent() {
    return mComboBox;
  }
}
