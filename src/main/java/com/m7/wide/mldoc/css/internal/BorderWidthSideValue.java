/*
 * A pixel length for one border side that also accepts the keywords thin, medium and thick, mapped
 * to 2, 4 and 6 pixels; a new instance starts at the medium width.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;

public class BorderWidthSideValue extends LengthValue {
  public BorderWidthSideValue() {
    setSpecifiedLength(MEDIUM_WIDTH, LengthUnit.PIXEL);
  }

  /**
   * Any other identifier gives null, so it is not taken as a width.
   */
  protected CssPropertyValue parseCssIdentifier(String identifier) {
    int width = 0;
    if (identifier.equalsIgnoreCase(THIN)) {
      width = THIN_WIDTH;
    } else if (identifier.equalsIgnoreCase(MEDIUM)) {
      width = MEDIUM_WIDTH;
    } else if (identifier.equalsIgnoreCase(THICK)) {
      width = THICK_WIDTH;
    } else {
      return null;
    }
    BorderWidthSideValue bwsv = new BorderWidthSideValue();
    bwsv.setSpecifiedLength(width, LengthUnit.PIXEL);
    return bwsv;
  }

  private final static String THIN = "thin";
  private final static String MEDIUM = "medium";
  private final static String THICK = "thick";

  private final static int THIN_WIDTH = 2;
  private final static int MEDIUM_WIDTH = 4;
  private final static int THICK_WIDTH = 6;
}
