/*
 * Parses a border shorthand into width, style and color parts, reusing the top-side property
 * parsers for each token. Tokens are tried as width, then style, then color, and each fills the
 * first still-empty part whose parser accepts it. Parts left empty get defaults, and a new
 * BorderValue carrying all three is returned.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.GenericValue;
import com.m7.wide.mldoc.css.LengthValue;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

public class BorderValue extends GenericValue {
  public BorderValue() {}

  public LengthValue getWidth() {
    return mWidth;
  }

  public void setWidth(LengthValue width) {
    mWidth = width;
  }

  public ColorValue getColor() {
    return mColor;
  }

  public void setColor(ColorValue color) {
    mColor = color;
  }

  public BorderStyleSideValue getStyle() {
    return mStyle;
  }

  public void setStyle(BorderStyleSideValue style) {
    mStyle = style;
  }

  public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property) {
    LengthValue width = null;
    ColorValue color = null;
    BorderStyleSideValue style = null;
    // A single value becomes a one-element array so one loop handles both shapes.
    CSSValue[] values;
    if (parserValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      CSSValueList cl = (CSSValueList)parserValue;
      int countValues = cl.getLength();
      values = new CSSValue[countValues];
      for (int i = 0; i < countValues; i++) {
        values[i] = cl.item(i);
      }
    } else {
      values = new CSSValue[1];
      values[0] = parserValue;
    }
    int countValues = values.length;
    for (int i = 0; i < countValues; i++) {
      CSSValue listValue = values[i];
      // Width is tried first. For example, with three tokens where the first fills width and the
      // second fills style, the third is tried only as width and then as color, because style is
      // already set.
      if (width == null) {
        width = (LengthValue)CssProperty.BORDER_TOP_WIDTH.parseCss(listValue);
        if (width != null) continue;
      }
      if (style == null) {
        style = (BorderStyleSideValue)CssProperty.BORDER_TOP_STYLE.parseCss(listValue);
        if (style != null) continue;
      }
      if (color == null) {
        color = (ColorValue)CssProperty.BORDER_TOP_COLOR.parseCss(listValue);
      }
    }
    // The defaults are a BorderWidthSideValue at the medium width, a no-argument ColorValue and a
    // BorderStyleSideValue with style code 1.
    if (width == null) {
      width = new BorderWidthSideValue();
    }
    if (color == null) {
      color = new ColorValue();
    }
    if (style == null) {
      style = new BorderStyleSideValue();
    }
    BorderValue bv = new BorderValue();
    bv.setWidth(width);
    bv.setColor(color);
    bv.setStyle(style);
    return bv;
  }

  LengthValue mWidth;
  ColorValue mColor;
  BorderStyleSideValue mStyle;
}
