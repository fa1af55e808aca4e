/*
 * Holds one border-style keyword as a small integer code and parses it from a CSS value. Matching
 * ignores case over ten keywords, which map in order to codes 1 through 10. Anything else,
 * including a value for which CssParseUtil gives no string, yields null so a caller such as a
 * shorthand parser can try another property.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.GenericValue;

import org.w3c.dom.css.CSSValue;

public class BorderStyleSideValue extends GenericValue {
  public BorderStyleSideValue() {}
  public BorderStyleSideValue(int style) {
    setStyle(style);
  }
  
  public int getStyle() {
    return mStyle;
  }

  /**
   * The code is narrowed to a byte; codes 1 to 10 fit, so getStyle returns them unchanged.
   */
  public void setStyle(int style) {
    mStyle = (byte)style;
  }

  public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property) {
    String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
    if (specifiedValue == null) {
      return null;
    }
    int style;
    // Example: "Dashed" equals DASHED_STR ignoring case and becomes code 4.
    if (specifiedValue.equalsIgnoreCase(NONE_STR)) {
      style = 1;
    } else if (specifiedValue.equalsIgnoreCase(HIDDEN_STR)) {
      style = 2;
    } else if (specifiedValue.equalsIgnoreCase(DOTTED_STR)) {
      style = 3;
    } else if (specifiedValue.equalsIgnoreCase(DASHED_STR)) {
      style = 4;
    } else if (specifiedValue.equalsIgnoreCase(SOLID_STR)) {
      style = 5;
    } else if (specifiedValue.equalsIgnoreCase(DOUBLE_STR)) {
      style = 6;
    } else if (specifiedValue.equalsIgnoreCase(GROOVE_STR)) {
      style = 7;
    } else if (specifiedValue.equalsIgnoreCase(RIDGE_STR)) {
      style = 8;
    } else if (specifiedValue.equalsIgnoreCase(INSET_STR)) {
      style = 9;
    } else if (specifiedValue.equalsIgnoreCase(OUTSET_STR)) {
      style = 10;
    } else {
      return null;
    }
    // A new instance is returned; the receiver only serves as the parser.
    BorderStyleSideValue bssd = new BorderStyleSideValue(style);
    return bssd;
  }

  /**
   * Defaults to 1, the same code parseCss gives for none, so a no-argument instance carries the
   * none style.
   */
  private byte mStyle = 1;

  private final static String NONE_STR = "none";
  private final static String HIDDEN_STR = "hidden";
  private final static String DOTTED_STR = "dotted";
  private final static String DASHED_STR = "dashed";
  private final static String SOLID_STR = "solid";
  private final static String DOUBLE_STR = "double";
  private final static String GROOVE_STR = "groove";
  private final static String RIDGE_STR = "ridge";
  private final static String INSET_STR = "inset";
  private final static String OUTSET_STR = "outset";
}
