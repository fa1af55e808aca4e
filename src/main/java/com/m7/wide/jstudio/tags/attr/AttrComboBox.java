/*
 * Editable combo box for attribute values whose text editor is replaced by an AttrTextField
 * flagged as a combo editor, with borders trimmed so it sits flush inside the box. Its minimum
 * width shrinks to its height, and its preferred width grows by 20 pixels when hasDefaultValue is
 * true.
 */
package com.m7.wide.jstudio.tags.attr;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class AttrComboBox extends JComboBox {
  private boolean mHasDefaultValue;

  public AttrComboBox(Object[] items, boolean hasDefaultValue) {
    super(items);
    mHasDefaultValue = hasDefaultValue;
    setEditable(true);
    setEditor(new MyComboBoxEditor());
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension dim = super.getMinimumSize();
    // Minimum width is forced to equal the height, e.g. a 120x22 minimum becomes 22x22, so a
    // layout may squeeze the box down to a square.
    dim.width = dim.height;
    return dim;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension dim = super.getPreferredSize();
    if (mHasDefaultValue) {
      // A copy is widened so the Dimension returned by the superclass is not changed in place;
      // e.g. a preferred width of 100 becomes 120.
      dim = new Dimension(dim);
      dim.width += 20;
    }
    return dim;
  }

  private static class MyComboBoxEditor extends BasicComboBoxEditor {
    MyComboBoxEditor() {
      // editor holds the JTextField built by the basic editor's constructor; only its column count
      // carries over to the replacement field.
      JTextField oldEditor = editor;
      AttrTextField atf = new AttrTextField(oldEditor.getColumns());
      Border border = null;
      if (atf.getBorder() != null) {
        Insets insets = atf.getBorder().getBorderInsets(atf);
        // make upper/lower borders disappear (and left border partially)
        border = new EmptyBorder(0, insets.left - 1, 0, 0);
      }
      atf.setBorder(border);
      atf.setCombo(true);
      editor = atf;
    }
  }
}
