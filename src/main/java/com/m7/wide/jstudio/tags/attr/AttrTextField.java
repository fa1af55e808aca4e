/*
 * Text field that can paint an icon and/or a text over its own contents as a rendered view of an
 * attribute value. setRendering sets or clears that overlay, and paintComponent draws it after the
 * normal painting, covering the typed text. setCombo moves the overlay text down when the field is
 * the editor inside an AttrComboBox. setText skips updates that would not change the text.
 */
package com.m7.wide.jstudio.tags.attr;

import com.m7.util.OSUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class AttrTextField extends JTextField {
  // Icon and text painted over the editor contents
  private ImageIcon mRenderingIcon;
  private String mRenderingText;
  private boolean mIsCombo;

  public AttrTextField(int i) {
    super(i);
  }

  public void setRendering(ImageIcon icon, String text) {
    // Nothing to change
    if (icon == null && mRenderingIcon == null && text == null && mRenderingText == null)
      return;
    mRenderingIcon = icon;
    mRenderingText = text;
    repaint();
    // Once the overlay text is cleared, the field's contents are selected so typing replaces them.
    if (mRenderingText == null) {
      // select the text, for editing
      selectAll();
    }
  }

  public void setCombo(boolean b) {
    mIsCombo = b;
  }

  // Returns null if the field has no size
  private Rectangle getEditorRect() {
    // getBounds is relative to the parent, so x and y are reset to 0 before the insets are
    // applied; e.g. 200x24 bounds with insets of 2 on each side give (2,2) with size 196x20.
    Rectangle alloc = getBounds();
    if ((alloc.width > 0) && (alloc.height > 0)) {
      alloc.y = 0;
      alloc.x = 0;
      Insets insets = getInsets();
      alloc.x += insets.left;
      alloc.y += insets.top;
      alloc.width -= insets.left + insets.right;
      alloc.height -= insets.top + insets.bottom;
      return alloc;
    }
    return null;
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (mRenderingIcon == null && mRenderingText == null) {
      return;
    }
    Color savedColor = g.getColor();

    boolean isActive = isEnabled() && isEditable();
    Rectangle bounds = getEditorRect();
    Color bgColor = Color.WHITE;
    // On Linux the background stays white; elsewhere it follows the enabled and editable state.
    if (!OSUtil.isLinux()) {
      bgColor = isActive ? getBackground() : UIManager.getColor("TextField.inactiveBackground");
    }

    g.setColor(bgColor);
    // Filling the editor rectangle hides the text painted by super.paintComponent, so only the
    // overlay shows.
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

    Color textColor;
    int xMargin;
    if (mRenderingIcon != null) {
      xMargin = mRenderingIcon.getIconWidth() + 5;
      // Paint the icon
      int iconHeight = mRenderingIcon.getIconHeight();
      mRenderingIcon.paintIcon(null, g, bounds.x, bounds.y + (bounds.height - iconHeight) / 2);

      // Use the normal foreground color
      textColor = isActive ? getForeground() : UIManager.getColor("TextField.inactiveForeground");
    } else {
      xMargin = 0;
      // Without an icon the overlay text is drawn in a fixed muted color instead of the normal
      // foreground.
      textColor = new Color(152, 170, 203);
    }
    g.setColor(textColor);
    g.setFont(getFont());
    // Text baseline sits 12 pixels below the top of the editor rectangle, or 14 when
    // setCombo(true) was called.
    int yMargin = 12;
    if (mIsCombo) {
      yMargin += 2;
    }
    if (mRenderingText != null) {
      g.drawString(mRenderingText, bounds.x + xMargin, bounds.y + yMargin);
    }
    g.setColor(savedColor);

  }

  public void setText(String s) {
    // Setting the same text again is a no-op, so no document change events fire for an unchanged
    // value.
    if (getText().equals(s)) return;
    super.setText(s);
  }
}
