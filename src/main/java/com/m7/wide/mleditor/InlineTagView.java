package com.m7.wide.mleditor;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;

import java.awt.Graphics;
import java.awt.Rectangle;

/*******************************************************************************
 * For an inline tag that has specified width and height, the width and height of the view should be set to the
 * specified size. These class implements this feature.
 */
public abstract class InlineTagView extends ContentView
{
  /**
   * A negative value means the width has not been computed yet; getWidth computes it lazily and
   * caches it here.
   */
  private int mWidth = -1;

  private int mHeight = -1;

  /*---------------------------------------------------------
   * Constructors
   *--------------------------------------------------------*/

  /**
   * Constructor
   */
  public InlineTagView(DocumentElement elem, LineView parentView)
  {
    super(elem, parentView);
  }

  /*---------------------------------------------------------
   * Public methods
   *--------------------------------------------------------*/

  public int getWidth()
  {
    int width = mWidth;

    if (width < 0)
    {
      computeDimensions();

      width = mWidth;

      // The freshly computed width is still returned, but the cache is cleared so the next call
      // recomputes it against the container's current size.
      if (isRelativeWidth())
      {
        // since changing of width of its container will modify this view's size, we always recompute the
        // dimensions.
        mWidth = -1;
      }
    }

    return width;
  }

  /**
   * @return true if the width has a relative unit.
   */
  public boolean isRelativeWidth()
  {
    LengthValue lv = getElement().getCssStyle().getWidth();
    return lv != null && lv.getUnit() == LengthUnit.PERCENTAGE;
  }

  public int getHeight()
  {
    if (mHeight < 0)
    {
      computeDimensions();
    }

    return mHeight;
  }

  public boolean isLineBreaker()
  {
    return false;
  }

  /*---------------------------------------------------------
   * Internal methods
   *--------------------------------------------------------*/

  /**
   * Computes the width and height of this view according to its content and CSS style.
   */
  private void computeDimensions()
  {
    // The insets object is borrowed from a shared pool and must be returned by the end of the
    // method.
    ElemView.ViewInsets vi = ElemView.ViewInsetsPool.borrow();

    getVerticalInsets(vi, null, true);
    getHorizontalInsets(vi, null, true);

    int contentWidth = getContentWidth();
    int contentHeight = getContentHeight();

    // A content size of -1 (nothing specified) still gets the insets added. For example, no CSS
    // width and 8 px of horizontal insets gives 7.
    mWidth = contentWidth + vi.getHorizontalInset();
    mHeight = contentHeight + vi.getVerticalInset();

    // The result is forced to at least 1 so the cached value never looks uncomputed and the view
    // never collapses to nothing.
    if (mWidth <= 0)
    {
      mWidth = 1;
    }

    if (mHeight <= 0)
    {
      mHeight = 1;
    }

    ElemView.ViewInsetsPool.free(vi);
  }

  /**
   * Returns the width of the content box taken from the CSS style, or -1 if no width is specified. Subclasses may
   * override this method.
   */
  public int getContentWidth()
  {
    // lookup the CSS style to determine the width.
    LengthValue lv = getElement().getCssStyle().getWidth();

    if (lv != null)
    {
      if (lv.getUnit() != LengthUnit.PERCENTAGE)
      {
        return lv.getComputedLength();
      }
      else
      {
        // when the specified width is relative to its containing box, we want to make sure the actual dimensions
        // not exceed the available space in the containing box.
        Rectangle containingBox = getParent().getBox();
        // For example, 50% of a 400 px containing box gives 200.
        int width = (int)(lv.getSpecifiedLength() * containingBox.width / 100);
        // adjust by the margins and the paddings
        ElemView.ViewInsets vi = ElemView.ViewInsetsPool.borrow();
        getHorizontalInsets(vi, null, true);
        // computeDimensions adds the insets back, so the outer width equals the percentage. With
        // 20 px of insets, the content is 180 and the total is 200.
        width -= vi.getHorizontalInset();
        ElemView.ViewInsetsPool.free(vi);
        return width;
      }
    }
    else
    {
      return -1;
    }
  }

  /**
   * Returns the height of the content box taken from the CSS style, or -1 if no absolute height is specified.
   * Subclasses may override this method.
   */
  public int getContentHeight()
  {
    // lookup the CSS style to determine the height.
    LengthValue lv = getElement().getCssStyle().getHeight();

    // A percentage height is ignored and treated as unspecified.
    if (lv != null && lv.getUnit() != LengthUnit.PERCENTAGE)
    {
      return lv.getComputedLength();
    }
    else
    {
      return -1;
    }
  }

  /*---------------------------------------------------------
   * Implemented from View
   *--------------------------------------------------------*/
  /**
   * Paint the view.
   *
   * @param box the allocated region for the view.
   */
  public final void paint(Rectangle box, int lineAscent, Graphics g)
  {
    ElemView.ViewInsets vi = ElemView.ViewInsetsPool.borrow();

    // retrieve paddings, margins and border widths.
    getHorizontalInsets(vi, null, true);
    getVerticalInsets(vi, null, true);

    Rectangle viewBox = RectanglePool.borrow(box);

    // put the box at the bottom of the allocated space (so it will align with the baseline of the line).
    int height = getHeight();
    // This bottom-aligns the view, so any extra line height falls above it.
    viewBox.y = (box.y + box.height - height);
    viewBox.height = height;

    // Margins are removed first so the background and border cover the border box. Border and
    // padding are removed afterwards to get the content box.
    viewBox.x += vi.mMarginLeft;
    viewBox.width -= (vi.mMarginLeft + vi.mMarginRight);
    viewBox.y += vi.mMarginTop;
    viewBox.height -= (vi.mMarginTop + vi.mMarginBottom);

    // paint this view
    DocumentElement elem = getElement();
    CssStyle style = elem.getCssStyle();

    if (style.getBackgroundColor() != null || style.getBackgroundImage() != null)
    {
      // fill the CSS2 border box area using the background color property.
      BackgroundPainter.paintBackground(viewBox.x, viewBox.y, viewBox.width, viewBox.height, null, style, elem
          .getDocument(), g);
    }

    BorderPainter.paintBorder(viewBox.x, viewBox.y, viewBox.width, viewBox.height, style, g);

    viewBox.x += vi.mPaddingLeft + vi.mBorderLeft;
    viewBox.width -= vi.mPaddingLeft + vi.mPaddingRight + vi.mBorderLeft + vi.mBorderRight;
    viewBox.y += vi.mPaddingTop + vi.mBorderTop;
    viewBox.height -= vi.mPaddingTop + vi.mPaddingBottom + vi.mBorderTop + vi.mBorderBottom;

    paintContent(viewBox, g);

    ElemView.ViewInsetsPool.free(vi);
    RectanglePool.free(viewBox);
  }

  public abstract void paintContent(Rectangle box, Graphics g);

  public void elementAttributesModified()
  {
    super.elementAttributesModified();
    // Both cached sizes are cleared so the next getWidth/getHeight recomputes them from the new
    // style.
    mWidth = mHeight = -1;
  }
}
