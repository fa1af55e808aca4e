package com.m7.wide.mleditor;

import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FourSidesLengthValue;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;

/*******************************************************************************
 * Inline tag view whose content is depicted as a LabelView. A generic dotted border and padding are used when the
 * element specifies none.
 */
public class LabelInlineView extends InlineTagView
{
  private LabelView mLabelView;

  private short mLabelWidth;

  private short mLabelHeight;

  /**
   * This is shared by all instances. Its border and padding are applied only to the sides that the
   * element's own style leaves unspecified.
   */
  private static CssStyle mGenericStyle;

  /*---------------------------------------------------------
   * Constructors
   *--------------------------------------------------------*/

  /**
   * Constructor
   */
  public LabelInlineView(DocumentElement elem, LineView parentView)
  {
    super(elem, parentView);

    if (mGenericStyle == null)
    {
      try
      {
        mGenericStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(STYLE_RULE));
      }
      catch (CssException ex)
      {
        // should never happen
      }
    }
  }

  /*---------------------------------------------------------
   * Public methods
   *--------------------------------------------------------*/

  public Font getLabelFont()
  {
    return getLabelView().getFont();
  }

  /**
   * The label view is created lazily and its size is measured once with the root view's graphics.
   * The size is stored as shorts.
   */
  private LabelView getLabelView()
  {
    if (mLabelView == null)
    {
      String labelText = getLabelText();

      if (labelText == null)
      {
        labelText = "";
      }

      // graphics used to measure the label.
      Graphics g = getRootView().getGraphics();

      // create a label view to show the text and icon
      mLabelView = new LabelView(getElement(), (LineView)getParent(), labelText, getIcon());

      // set the doc element of this label view, so the mapping of view to model could be made.
      mLabelView.setDocElement(getDocElement());

      mLabelWidth = (short)mLabelView.measureWidth(g);
      mLabelHeight = (short)mLabelView.measureHeight(g);
    }
    return mLabelView;
  }

  protected int getLabelWidth()
  {
    getLabelView();
    return mLabelWidth;
  }

  protected int getLabelHeight()
  {
    getLabelView();
    return mLabelHeight;
  }

  public String getLabelText()
  {
    DocumentElement elem = getElement();

    if (elem instanceof TagElem)
    {
      return TagEditUtil.getTagLabelText((TagElem)elem);
    }
    else
    {
      // An element that is not a tag shows its own text, cut to 36 characters.
      return StringUtil.truncate(elem.getText(), 36);
    }
  }

  public Image getIcon()
  {
    return TagEditUtil.getElemImage(getElement());
  }

  protected int getInnerContentWidth()
  {
    return getLabelWidth();
  }

  protected int getInnerContentHeight()
  {
    return getLabelHeight();
  }

  /*---------------------------------------------------------
   * Public methods
   *--------------------------------------------------------*/

  public void paintInnerContent(Rectangle contentBox, Graphics g)
  {
    // paint the label
    getLabelView().paint(contentBox, g);
  }

  /*---------------------------------------------------------
   * Implemented from View
   *--------------------------------------------------------*/

  public int getContentWidth()
  {
    // lookup the CSS style to determine the width.
    int specifiedWidth = super.getContentWidth();

    // if there is one and not relative width, then use it.
    if (specifiedWidth >= 0 && !isRelativeWidth())
    {
      // An absolute CSS width always wins. A percentage width goes on to compare with the label's
      // natural size below.
      return specifiedWidth;
    }

    // otherwise use the fixed size of the label
    int width = getInnerContentWidth();
    CssStyle elemStyle = getElement().getCssStyle();

    // add the width of the generic border and padding when the element specifies none.

    if (elemStyle.getBorderWidth() == null)
    {
      FourSidesLengthValue borderWidth = mGenericStyle.getBorderWidth();
      // The generic rule adds 1 + 1 px of border and 3 + 3 px of padding. For example, an 80 px
      // label becomes 88 wide.
      width += borderWidth.getLeftLength().getSpecifiedLength() + borderWidth.getRightLength().getSpecifiedLength();
    }

    if (elemStyle.getPadding() == null)
    {
      FourSidesLengthValue paddingWidth = mGenericStyle.getPadding();
      width += paddingWidth.getLeftLength().getSpecifiedLength() + paddingWidth.getRightLength().getSpecifiedLength();
    }

    // return the smallest size between the specified with,if exists, and the fixed size.

    if (specifiedWidth >= 0 && specifiedWidth < width)
    {
      // For example, a percentage giving 60 against a natural 88 yields 60.
      width = specifiedWidth;
    }

    return width;
  }

  public int getContentHeight()
  {
    int specifiedHeight = super.getContentHeight();

    // super returns -1 for a missing or percentage height, so only absolute heights are used here.
    if (specifiedHeight >= 0)
    {
      return specifiedHeight;
    }

    int height = getInnerContentHeight();

    CssStyle elemStyle = getElement().getCssStyle();

    if (elemStyle.getBorderWidth() == null)
    {
      FourSidesLengthValue borderWidth = mGenericStyle.getBorderWidth();
      height += borderWidth.getTopLength().getSpecifiedLength() + borderWidth.getBottomLength().getSpecifiedLength();
    }

    if (elemStyle.getPadding() == null)
    {
      FourSidesLengthValue padding = mGenericStyle.getPadding();
      // The generic rule adds 1 + 1 px of border and 2 + 2 px of padding, so a 14 px label becomes
      // 20 high.
      height += padding.getTopLength().getSpecifiedLength() + padding.getBottomLength().getSpecifiedLength();
    }

    return height;
  }

  public void paintContent(Rectangle contentBox, Graphics g)
  {
    Rectangle realContentBox = RectanglePool.borrow(contentBox);
    CssStyle elemStyle = getElement().getCssStyle();

    // if the border width property is not specified in the element, use the generic one)
    if (elemStyle.getBorderWidth() == null)
    {
      // The generic border is drawn just inside the content box that InlineTagView computed, not
      // on the view's own border box.
      BorderPainter.paintBorder(contentBox.x, contentBox.y, contentBox.width, contentBox.height, mGenericStyle,
          g);
      // update the realContentBox after painting this border.
      FourSidesLengthValue borderWidth = mGenericStyle.getBorderWidth();
      SwingUtil.growRect(realContentBox, -(int)borderWidth.getTopLength().getSpecifiedLength(), // top
          -(int)borderWidth.getRightLength().getSpecifiedLength(), // right
          -(int)borderWidth.getBottomLength().getSpecifiedLength(), // bottom
          -(int)borderWidth.getLeftLength().getSpecifiedLength()); // left
    }

    if (elemStyle.getPadding() == null)
    {
      FourSidesLengthValue paddingWidth = mGenericStyle.getPadding();
      SwingUtil.growRect(realContentBox, -(int)paddingWidth.getTopLength().getSpecifiedLength(), // top
          -(int)paddingWidth.getRightLength().getSpecifiedLength(), // right
          -(int)paddingWidth.getBottomLength().getSpecifiedLength(), // bottom
          -(int)paddingWidth.getLeftLength().getSpecifiedLength()); // left
    }

    // save the old clip and set it to the content box of this view.
    Shape savedClip = null;
    // A clip is set only when the label would spill out of the content box, and it is restored
    // afterwards.
    if ((realContentBox.x + getInnerContentWidth() > contentBox.x + contentBox.width)
        || (realContentBox.y + getInnerContentHeight() > contentBox.y + contentBox.height))
    {
      savedClip = g.getClip();
      g.clipRect(contentBox.x, contentBox.y, contentBox.width, contentBox.height);
    }

    paintInnerContent(realContentBox, g);

    if (savedClip != null)
    {
      g.setClip(savedClip);
    }

    RectanglePool.free(realContentBox);
  }

  public void elementAttributesModified()
  {
    super.elementAttributesModified();
    // Clearing the label view also makes the label width and height be remeasured when it is
    // recreated.
    mLabelView = null;
  }

  /*---------------------------------------------------------
   * Data Member
   *--------------------------------------------------------*/

  private static final String STYLE_RULE = "border: 1 dotted darkblue; padding: 2 3 2 3";
}
