/*
 * Parses a background shorthand value into separate color, image and repeat parts, each read by
 * the matching CssProperty's own parser. The value is flattened to an array of single tokens. Each
 * token fills the first still-empty part whose parser accepts it, trying repeat, then color, then
 * image. Any part left empty gets a default. The result is a new BackgroundValue, and the instance
 * parseCss is called on is not changed.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.css.BackgroundImageValue;
import com.m7.wide.mldoc.css.BackgroundRepeatValue;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.GenericValue;

import java.awt.Color;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

public class BackgroundValue extends GenericValue {
  public BackgroundValue() {}

  public ColorValue getBackgroundColor() {
    return mBackgroundColor;
  }

  public void setBackgroundColor(ColorValue color) {
    mBackgroundColor = color;
  }

  public BackgroundImageValue getBackgroundImage() {
    return mBackgroundImage;
  }

  public void setBackgroundImage(BackgroundImageValue image) {
    mBackgroundImage = image;
  }

  public BackgroundRepeatValue getBackgroundRepeat() {
    return mBackgroundRepeat;
  }

  public void setBackgroundRepeat(BackgroundRepeatValue repeat) {
    mBackgroundRepeat = repeat;
  }

  public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property) {
    ColorValue color = null;
    BackgroundImageValue image = null;
    BackgroundRepeatValue repeat = null;
    // A single value is wrapped in a one-element array so the loop below handles both shapes
    // alike.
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
      // Once a part is filled it is skipped, so a later token that would also parse as a repeat
      // falls through to the color and image parsers. A token that no remaining parser accepts is
      // dropped.
      if (repeat == null) {
        repeat = (BackgroundRepeatValue)CssProperty.BACKGROUND_REPEAT.parseCss(listValue);
        // The continue keeps one token from filling more than one part.
        if (repeat != null) continue;        
      }
      if (color == null) {
        color = (ColorValue)CssProperty.BACKGROUND_COLOR.parseCss(listValue);
        if (color != null) continue;        
      }
      if (image == null) {
        image = (BackgroundImageValue)CssProperty.BACKGROUND_IMAGE.parseCss(listValue);
      }
    }
    // Missing parts default to white and to the no-argument image and repeat values, so all three
    // getters on the result return non-null.
    if (color == null) {
      color = new ColorValue(Color.WHITE);
    }
    if (image == null) {
      image = new BackgroundImageValue();
    }
    if (repeat == null) {
      repeat = new BackgroundRepeatValue();
    }
    BackgroundValue bv = new BackgroundValue();
    bv.setBackgroundColor(color);
    bv.setBackgroundImage(image);
    bv.setBackgroundRepeat(repeat);
    return bv;
  }

  ColorValue mBackgroundColor;
  BackgroundImageValue mBackgroundImage;
  BackgroundRepeatValue mBackgroundRepeat;
}
