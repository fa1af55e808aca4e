/*
 * Attribute editor for color values. It offers known color names as an enumeration, opens a color
 * chooser as its custom editor, and shows a swatch icon for the current value. The value is
 * resolved through ElementUtil.getFixedAttrValue and parsed by ColorUtil; when no color results,
 * the superclass's rendering icon is used. Swatches are 16x16 images built fresh on each request,
 * and the combo renderer paints a swatch for each listed name over a blank icon slot.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.util.CollectionUtil;
import com.m7.util.ColorUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

public class ColorAttrEditor extends DefaultAttrEditor {
  private static final int COLOR_ICON_WIDTH = 16;
  private static final int COLOR_ICON_HEIGHT = 16;

  public ColorAttrEditor(DocumentElement elem, TagAttribute ta) {
    super(elem, ta);
  }

  /**
   * Returns null when there is no value or its fixed string is null; otherwise it returns whatever
   * parseColor yields.
   */
  private Color getColorValue() {
    AttributeValue attrVal = getValue();
    Color color = null;
    if (attrVal != null) {
      String colorStr = ElementUtil.getFixedAttrValue(getElement(), attrVal);
      if (colorStr != null) {
        color = ColorUtil.parseColor(colorStr);
      }
    }
    return color;
  }

  private static ImageIcon getColorIcon(Color color) {
    // Swatch layout in the 16x16 image: white background, color fill at (2,5) of 13x7, and a black
    // outline at (1,4) of 14x8 that encloses the fill.
    BufferedImage image = new BufferedImage(COLOR_ICON_WIDTH, COLOR_ICON_HEIGHT,
        BufferedImage.TYPE_3BYTE_BGR);
    Graphics g = image.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, COLOR_ICON_WIDTH, COLOR_ICON_HEIGHT);
    g.setColor(color);
    g.fillRect(2, 5, COLOR_ICON_WIDTH - 3, COLOR_ICON_HEIGHT - 9);
    g.setColor(Color.BLACK);
    g.drawRect(1, 4, COLOR_ICON_WIDTH - 2, COLOR_ICON_HEIGHT - 8);
    return new ImageIcon(image);
  }

  public boolean hasCustomEditor() {
    return true;
  }

  public AttributeValue customEdit() {
    // Opens a color selector dialog
    Color initialColor = getColorValue();
    // A null color from the chooser makes this return null, so the attribute keeps its value.
    Color newColor = WideEnv.getEnv().getDialogManager().chooseColor(initialColor, null);
    if (newColor == null)
      return null;
    String newColorStr = ColorUtil.getColorStr(newColor);
    return new AttributeValue(newColorStr);
  }

  public Collection getCodeAssistEnum() {
    // Code assist gets the names in ColorUtil's order, while the combo list below gets them
    // sorted.
    return ColorUtil.getColorNames();
  }

  public Collection getEnumeration() {
    return CollectionUtil.sort(ColorUtil.getColorNames());
  }

  public JComponent createEditorComponent() {
    // The cast requires super.createEditorComponent to return a JComboBox here.
    JComboBox combox = (JComboBox) super.createEditorComponent();
    combox.setRenderer(new ColorComboRenderer());
    return combox;
  }

  public ImageIcon getRenderingIcon() {
    Color color = getColorValue();
    if (color == null) {
      return super.getRenderingIcon();
    }
    return getColorIcon(color);
  }

  private static class ColorComboRenderer extends DefaultListCellRenderer {
    private ImageIcon mBlankIcon;

    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      Component result = super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);
      // A blank white icon reserves room left of the text; paintComponent then draws the real
      // swatch over that spot.
      setIcon(getBlankIcon());
      return result;
    }


    public void paintComponent(Graphics g) {
      super.paintComponent(g);

      // Paint the icon for the color
      Color color = ColorUtil.getColorByName(getText());
      ImageIcon icon = getColorIcon(color);
      Rectangle bounds = new java.awt.Rectangle();
      SwingUtil.getLabelRectangles(this, null, bounds);
      icon.paintIcon(this, g, bounds.x, bounds.y);
    }

    private ImageIcon getBlankIcon() {
      // The blank icon is built once per renderer on first use and reused for every cell.
      if (mBlankIcon == null) {
        BufferedImage image = new BufferedImage(COLOR_ICON_WIDTH, COLOR_ICON_HEIGHT,
            BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, COLOR_ICON_WIDTH, COLOR_ICON_HEIGHT);
        mBlankIcon = new ImageIcon(image);
      }
      return mBlankIcon;
    }
  }
}
