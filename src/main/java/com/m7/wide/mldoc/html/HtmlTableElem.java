/*
 * Models an HTML table element and, whenever its CSS style changes, derives the table's border,
 * spacing and padding from the legacy border and cellpadding attributes combined with any CSS
 * already set. cssStyleChanged writes table-level values into the modifiable style. It keeps
 * per-cell padding and border style in two fields, which subclasses read through getCellsPadding
 * and getCellsBorderStyle. Default values are built lazily into static fields, and the same
 * instances are shared by every table. When no border width results, light blue virtual borders
 * are used unless setUseVirtualBorder(false) was called.
 */
package com.m7.wide.mldoc.html;

import com.m7.util.ColorUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.BorderColorValue;
import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mldoc.css.BorderStyleValue;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FourSidesLengthValue;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;

public class HtmlTableElem extends TagElem
{
  public HtmlTableElem(Document doc)
  {
    super(doc);
  }

  /**
   * Creates a tr element through the document, appends it as an ended tag and returns it for the
   * caller to fill; the assertion limits this to tables that are not yet adopted.
   */
  public HtmlRowElem appendRow()
  {
    assert !isAdopted();

    Document doc = getDocument();
    // 3 is the tag element type
    HtmlRowElem row = (HtmlRowElem)doc.createTagElement(3, null, "tr");
    ElementUtil.appendEndedTag(this, row);
    return row;
  }

  public RowIterator rowIterator()
  {
    return new RowIterator(this);
  }

  /**
   * Only a clear flag enables virtual borders, so a new table has them on; cssStyleChanged is the
   * only reader of the flag, so a change shows only after the next style recomputation.
   */
  public void setUseVirtualBorder(boolean use)
  {
    if (use)
    {
      mFlags &= ~NO_VIRTUAL_BORDER_FLAG;
    }
    else
    {
      mFlags |= NO_VIRTUAL_BORDER_FLAG;
    }
  }

  /**
   * An adopted table inherits CSS from its nearest body ancestor, skipping every element in
   * between; if the walk meets an ancestor without a tag definition, the normal inheritance parent
   * is used instead.
   */
  protected DocumentElement getCssInheritanceParent()
  {
    if (isAdopted())
    {
      DocumentElement p = this;
      TagDefinition td;
      do
      {
        p = p.getParent();
        td = p.getTagDefinition();
        if (td == null)
        {
          return super.getCssInheritanceParent();
        }
      }
      while (!td.getName().equalsIgnoreCase("body"));
      
      return p;
    }
    else
    {
      return super.getCssInheritanceParent();
    }
  }

  /**
   * Per-cell padding from the last cssStyleChanged run; null when cellpadding is "0".
   */
  protected FourSidesLengthValue getCellsPadding()
  {
    return mCellsPadding;
  }

  protected CssStyle getCellsBorderStyle()
  {
    return mCellsBorderStyle;
  }

  /**
   * Lazily built on first use; like the other default getters below, the returned object is shared
   * by all tables and placed directly into their styles, so it must not be modified.
   */
  private static BorderStyleValue getSolidBorderStyle()
  {
    if (mDefaultBorderStyle == null)
    {
      mDefaultBorderStyle = new BorderStyleValue();
      // 5 is the solid border style
      mDefaultBorderStyle.setStyle(5);
    }
    return mDefaultBorderStyle;
  }

  /**
   * Top and left share one silver ColorValue, and bottom and right share one gray ColorValue.
   */
  private static BorderColorValue getDefaultBorderColor()
  {
    if (mDefaultBorderColor == null)
    {
      ColorValue topLeftColor = new ColorValue(ColorUtil.getColorByName(TOP_LEFT_BORDER_COLOR));
      ColorValue botRightColor = new ColorValue(ColorUtil.getColorByName(BOT_RIGHT_BORDER_COLOR));

      mDefaultBorderColor = new BorderColorValue();
      mDefaultBorderColor.setTopColor(topLeftColor);
      mDefaultBorderColor.setLeftColor(topLeftColor);
      mDefaultBorderColor.setBottomColor(botRightColor);
      mDefaultBorderColor.setRightColor(botRightColor);
    }
    return mDefaultBorderColor;
  }

  private static BorderSpacingValue getDefaultBorderSpacing()
  {
    if (mDefaultBorderSpacing == null)
    {
      mDefaultBorderSpacing = new BorderSpacingValue();
      mDefaultBorderSpacing.setSpacing(DEFAULT_SPACING);
    }
    return mDefaultBorderSpacing;
  }

  private static BorderSpacingValue getVirtualBorderSpacing()
  {
    if (mVirtualBorderSpacing == null)
    {
      mVirtualBorderSpacing = new BorderSpacingValue();
      mVirtualBorderSpacing.setSpacing(VIRTUAL_SPACING);
    }

    return mVirtualBorderSpacing;
  }

  private static FourSidesLengthValue getDefaultCellsPadding()
  {
    if (mDefaultCellsPadding == null)
    {
      mDefaultCellsPadding = new FourSidesLengthValue();

      LengthValue paddingSize = new LengthValue(DEFAULT_PADDING, LengthUnit.PIXEL);
      mDefaultCellsPadding.setTopLength(paddingSize);
      mDefaultCellsPadding.setRightLength(paddingSize);
      mDefaultCellsPadding.setBottomLength(paddingSize);
      mDefaultCellsPadding.setLeftLength(paddingSize);
    }
    return mDefaultCellsPadding;
  }

  private static CssStyle getImplicitCellsBorderStyle()
  {
    if (mImplicitCellsBorderStyle == null)
    {
      mImplicitCellsBorderStyle = parseBorderStyle(IMPLICIT_CELLS_BORDER);
    }
    return mImplicitCellsBorderStyle;
  }

  private static CssStyle getVirtualCellsBorderStyle()
  {
    if (mVirtualCellsBorderStyle == null)
    {
      mVirtualCellsBorderStyle = parseBorderStyle(VIRTUAL_CELLS_BORDER);
    }
    return mVirtualCellsBorderStyle;
  }

  private static CssStyle getVirtualTableBorderStyle()
  {
    if (mVirtualTableBorderStyle == null)
    {
      mVirtualTableBorderStyle = parseBorderStyle(VIRTUAL_TABLE_BORDER);
    }
    return mVirtualTableBorderStyle;
  }

  /**
   * The texts parsed here are constants, so a CssException is rethrown as an unchecked
   * IllegalStateException instead of being declared.
   */
  private static CssStyle parseBorderStyle(String cssText)
  {
    try
    {
      return new CssStyle(CssParseUtil.parseStyleDeclaration(cssText));
    }
    catch (CssException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  protected void cssStyleChanged()
  {
    String borderStr;
    String paddingStr;
    boolean virtualBorders;
    CssStyle style;
    BorderSpacingValue borderSpacing;

    super.cssStyleChanged();

    // Cleared first so that a value from an earlier run does not survive once the attributes no
    // longer call for it.
    mCellsPadding = null;
    mCellsBorderStyle = null;

    // A border of "0" counts as no border; for example, border="0" with no CSS border-width and
    // virtual borders enabled ends in virtual borders.
    borderStr = ElementUtil.getFixedAttrValue(this, "border");
    if ((borderStr != null) && (borderStr.equals("0")))
    {
      borderStr = null;
    }

    paddingStr = ElementUtil.getFixedAttrValue(this, "cellpadding");

    style = getModifiableCssStyle();
    
    if (borderStr != null)
    {
      // CSS border-width wins over the attribute; only when it is absent is a value such as
      // border="2" parsed as the table border width, with the implicit gray and silver cell border
      // chosen.
      if (style.getBorderWidth() == null)
      {
        FourSidesLengthValue borderWidth =
          (FourSidesLengthValue)CssProperty.BORDER_WIDTH.parseValueText(borderStr);
        style.setPropertyValue(CssProperty.BORDER_WIDTH, borderWidth);

        mCellsBorderStyle = getImplicitCellsBorderStyle();
      }

      // Color and style are filled in independently, so CSS can set either one while the attribute
      // still supplies the other.
      if (style.getBorderColor() == null)
      {
        style.setPropertyValue(CssProperty.BORDER_COLOR, getDefaultBorderColor());
      }

      if (style.getBorderStyle() == null)
      {
        style.setPropertyValue(CssProperty.BORDER_STYLE, getSolidBorderStyle());
      }
    }

    virtualBorders = false;
    
    // This runs after the attribute step, so virtual borders appear only when neither CSS nor a
    // nonzero border attribute gave a width.
    if ((style.getBorderWidth() == null) && ((mFlags & NO_VIRTUAL_BORDER_FLAG) == 0))
    {
      mCellsBorderStyle = getVirtualCellsBorderStyle();
      virtualBorders = true;
    }

    borderSpacing = style.getBorderSpacing();
    if (borderSpacing == null)
    {
      style.setPropertyValue(CssProperty.BORDER_SPACING, getDefaultBorderSpacing());
    }
    else if (virtualBorders && (borderSpacing.getComputedHSpacing() == 0))
    {
      // Under virtual borders, a zero horizontal spacing is replaced by the VIRTUAL_SPACING of 1.
      style.setPropertyValue(CssProperty.BORDER_SPACING, getVirtualBorderSpacing());
    }

    // Absent cellpadding gives 1 pixel on every side, "0" leaves cell padding null, and any other
    // text, such as "4", is parsed as a CSS padding value.
    if (paddingStr != null)
    {
      if (!paddingStr.equals("0"))
      {
        mCellsPadding = (FourSidesLengthValue)CssProperty.PADDING.parseValueText(paddingStr);
      }
    }
    else
    {
      mCellsPadding = getDefaultCellsPadding();
    }

    // The table's own padding mirrors its border spacing, vertical on top and bottom and
    // horizontal on left and right; a spacing of 2 therefore gives a padding of 2 on every side.
    borderSpacing = style.getBorderSpacing();
    if (borderSpacing != null)
    {
      FourSidesLengthValue cssPadding;

      cssPadding = new FourSidesLengthValue();
      cssPadding.setTopLength(borderSpacing.getVSpacing());
      cssPadding.setRightLength(borderSpacing.getHSpacing());
      cssPadding.setBottomLength(borderSpacing.getVSpacing());
      cssPadding.setLeftLength(borderSpacing.getHSpacing());

      style.setPropertyValue(CssProperty.PADDING, cssPadding);
    }
    else if (style.getPadding() != null)
    {
      // Without spacing, any padding already in the style is removed.
      style.setPropertyValue(CssProperty.PADDING, null);
    }
  }

  private FourSidesLengthValue mCellsPadding;
  private CssStyle mCellsBorderStyle;

  private byte mFlags;

  private static final String TOP_LEFT_BORDER_COLOR = "silver";
  private static final String BOT_RIGHT_BORDER_COLOR = "gray";
  private static final int DEFAULT_SPACING = 2;
  private static final int DEFAULT_PADDING = 1;
  private static final String IMPLICIT_CELLS_BORDER =
    "border-width: 1; " +
    "border-color: gray silver silver gray; " +
    "border-style: solid";
  private static final String VIRTUAL_CELLS_BORDER =
    "border: solid lightblue 1";
  private static final String VIRTUAL_TABLE_BORDER =
    "border: solid lightblue 1";
  private static final int VIRTUAL_SPACING = 1;

  private static final byte NO_VIRTUAL_BORDER_FLAG = 1;

  /**
   * Lazily filled caches of the defaults above, shared by all instances.
   */
  private static BorderColorValue mDefaultBorderColor;
  private static BorderStyleValue mDefaultBorderStyle;
  private static BorderSpacingValue mDefaultBorderSpacing;
  private static FourSidesLengthValue mDefaultCellsPadding;
  private static CssStyle mImplicitCellsBorderStyle;
  private static CssStyle mVirtualCellsBorderStyle;
  private static CssStyle mVirtualTableBorderStyle;
  private static BorderSpacingValue mVirtualBorderSpacing;
}
