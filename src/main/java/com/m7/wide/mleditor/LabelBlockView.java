package com.m7.wide.mleditor;

import com.m7.util.ColorUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.BorderColorValue;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FontSizeValue;
import com.m7.wide.mldoc.css.FourSidesLengthValue;
import com.m7.wide.mldoc.css.LengthValue;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

/*******************************************************************************
 * Block view for a tag element, drawn with a label showing the tag's icon and text.
 */
public class LabelBlockView extends BlockView
{
  private Image mIcon;

  private String mLabelText;

  private short mLabelWidth;

  /**
   * This is shared by every instance and parsed from STYLE_RULE only once.
   */
  private static CssStyle mStyle;

  private static BorderColorValue mHighlightBorderColor;

  /*---------------------------------------------------------
   * Constructors
   *--------------------------------------------------------*/

  public LabelBlockView(DocumentElement elem, BlockView parentView)
  {
    super(elem, parentView);

    // need to set the overriding style now before any layout can happen.
    TagElem tagElem = (TagElem)getElement();
    // The overriding style has to be in place before the first layout, or the label's padding
    // would not be reserved.
    tagElem.setOverridingStyle(getOverridingStyle());
  }

  /*---------------------------------------------------------
   * Public methods
   *--------------------------------------------------------*/

  public String getLabelText()
  {
    return TagEditUtil.getTagLabelText((TagElem)getDocElement());
  }

  /**
   * The text and its pixel width are cached together, measured with the root view's graphics. The
   * width is stored as a short.
   */
  private String getCachedLabelText()
  {
    if (mLabelText == null)
    {
      mLabelText = getLabelText();

      Font font = Fonts.getFont(LABEL_FONT_FAMILTY, getLabelFontSize(), LABEL_FONT_STYLE);
      FontMetrics fm = getRootView().getGraphics().getFontMetrics(font);
      mLabelWidth = (short)fm.stringWidth(mLabelText);
    }

    return mLabelText;
  }

  public Image getIcon()
  {
    return TagEditUtil.getElemImage((TagElem)getDocElement());
  }

  /*---------------------------------------------------------
   * Protected methods
   *--------------------------------------------------------*/

  protected CssStyle getOverridingStyle()
  {
    // this tag has a specific CSS style
    if (mStyle == null)
    {
      try
      {
        mStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(STYLE_RULE));
      }
      catch (CssException ex)
      {
        // should never happen !!
      }
    }
    return mStyle;
  }

  /**
   * Computes the bounding box of the label, using the content box of this view as the input rectangle.
   * 
   * @param labelBox output the BOX of the label.
   * @param g used for measuring the size of text.
   */
  protected void computeLabelBox(Rectangle labelBox, Graphics g)
  {
    Image image = getCachedIcon();
    getCachedLabelText();

    // label bounding box.
    labelBox.setBounds(getActualContentBox());

    int topPad = getTopPadding();
    int leftPad = getLeftPadding();

    // The label sits in the top padding. With a top padding of 23 and LABEL_BOX_HEIGHT of 22, it
    // fits above the content.
    labelBox.y -= topPad;
    labelBox.height = LABEL_BOX_HEIGHT;

    labelBox.x -= leftPad;
    // For example, a 60 px text with a 16 px icon and a left padding of 4 gives 60 + 4 + 16 + 4 +
    // 3 = 87.
    labelBox.width = getLabelWidth() + leftPad + image.getWidth(null) + ICON_SPACING + 3;
  }

  protected Color getLabelBorderColor()
  {
    // do not use the color specified in the CssStyle, some editors maybe have user preferences on this.
    return Color.LIGHT_GRAY;
  }

  protected void drawLabelBorder(Rectangle labelBox, int borderSize, Graphics g)
  {
    // The border size is subtracted because drawRect strokes width+1 by height+1 pixels; this
    // keeps a 1 px outline inside the label box.
    g.drawRect(labelBox.x, labelBox.y, labelBox.width - borderSize, labelBox.height - borderSize);
  }

  /*---------------------------------------------------------
   * Internal methods
   *--------------------------------------------------------*/

  private Image getCachedIcon()
  {
    if (mIcon == null)
    {
      mIcon = getIcon();
    }

    return mIcon;
  }

  private int getLabelWidth()
  {
    getCachedLabelText();
    return mLabelWidth;
  }

  private void highlightBorder(boolean highlight)
  {
    // This paints straight onto the root view's graphics, outside a normal repaint. A null invalid
    // shape redraws only the label border, in the new colour.
    Graphics g = getRootView().getGraphics();
    // need to do this to restore the content.
    drawLabel(null, g, highlight);

    CssStyle style = getElement().getCssStyle();

    // if user has specify a background-color to fill the content box, don't do anything.
    if (style.getBackgroundColor() == null && style.getBackgroundImage() == null)
    {
      // The element's own style is changed in place. Un-highlighting restores the border colour
      // from the overriding style.
      BorderColorValue borderColor = (highlight) ? getHighlightBorderColor() : getOverridingStyle()
          .getBorderColor();
      style.setPropertyValue(CssProperty.BORDER_COLOR, borderColor);

      // we have to clip because some content are drawn in the paddings and margins.
      Shape savedClip = g.getClip();
      Rectangle box = getBox();
      g.clipRect(box.x, box.y, box.width, box.height);
      fillBackground(null, g);
      g.setClip(savedClip);
    }
  }

  private static BorderColorValue getHighlightBorderColor()
  {
    if (mHighlightBorderColor == null)
    {
      ColorValue color = new ColorValue(ColorUtil.getColorByName(HIGHLIGHT_BORDER_COLOR));
      mHighlightBorderColor = new BorderColorValue();
      mHighlightBorderColor.setTopColor(color);
      mHighlightBorderColor.setRightColor(color);
      mHighlightBorderColor.setBottomColor(color);
      mHighlightBorderColor.setLeftColor(color);
    }
    return mHighlightBorderColor;
  }

  private static int getLabelFontSize()
  {
    // This is the size at index 2 of the CSS font-size table.
    return FontSizeValue.getIndexedSize(2);
  }

  private int getTopPadding()
  {
    LengthValue padding = getOverridingStyle().getPadding().getTopLength();
    return padding != null ? padding.getComputedLength() : 0;
  }

  private int getLeftPadding()
  {
    LengthValue padding = getOverridingStyle().getPadding().getLeftLength();
    return padding != null ? padding.getComputedLength() : 0;
  }

  private int getBorderSize()
  {
    FourSidesLengthValue borderWidth = getOverridingStyle().getBorderWidth();
    if (borderWidth == null)
    {
      return 0;
    }
    // Only the left border width is read; all sides are assumed equal.
    LengthValue border = borderWidth.getLeftLength();
    return border != null ? border.getComputedLength() : 0;
  }

  private void drawLabel(Shape invalidShape, Graphics g, boolean highlight)
  {
    Rectangle labelBox = RectanglePool.borrow();
    computeLabelBox(labelBox, g);

    // check whether we need to draw the label.
    if (invalidShape != null && !invalidShape.intersects(labelBox))
    {
      RectanglePool.free(labelBox);
      return;
    }

    //
    // Update the label box if it goes beyond the available space.
    //

    Shape savedClip = null;
    Rectangle contentBox = getActualContentBox();

    // When the content box is narrower than the label, the label is cut at the right edge of the
    // content box and drawing is clipped to it.
    if (labelBox.x + labelBox.width > contentBox.x + contentBox.width)
    {
      savedClip = g.getClip();

      labelBox.width = contentBox.x + contentBox.width - labelBox.x;
      g.clipRect(labelBox.x, labelBox.y, labelBox.width, labelBox.height);
    }

    int borderSize = getBorderSize();

    // clear this area first !!
    if (invalidShape != null)
    {
      g.setColor(Color.WHITE);
      g.fillRect(labelBox.x, labelBox.y, labelBox.width, labelBox.height);
    }

    // The highlight colour is the top side of the four-sided highlight border colour.
    g.setColor((highlight) ? getHighlightBorderColor().getTopColor().getColor() : getLabelBorderColor());
    drawLabelBorder(labelBox, borderSize, g);

    // icon and text are only painted on a repaint, not when just the border is redrawn.
    if (invalidShape != null)
    {
      int leftPad = getLeftPadding();

      // paint the small icon
      Image image = getCachedIcon();
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      SwingUtil.paintImage(image, g, labelBox.x + leftPad, labelBox.y + borderSize + 2);

      String labelText = getCachedLabelText();
      Font font = Fonts.getFont(LABEL_FONT_FAMILTY, getLabelFontSize(), LABEL_FONT_STYLE);
      g.setFont(font);
      g.setColor(Color.BLACK);

      // The baseline sits 5 px below the icon's vertical middle. For example, a 16 px icon puts
      // the text at labelBox.y + 13.
      g.drawString(labelText, labelBox.x + leftPad + width + ICON_SPACING, labelBox.y + (height / 2) + 5);
    }

    if (savedClip != null)
    {
      g.setClip(savedClip);
    }

    RectanglePool.free(labelBox);
  }

  /*---------------------------------------------------------
   * Implemented from View
   *--------------------------------------------------------*/

  /**
   * Paint the view.
   *
   * @param invalidShape the invalidated area which need to be repainted. All the affected shapes will be drawn.
   * @param g the graphics to paint on.
   */
  public void paint(Shape invalidShape, Graphics g)
  {
    // first check if I need to draw me at all.
    if (!invalidShape.intersects(getBox()))
    {
      return;
    }

    // The block is painted first so the label is drawn on top of it.
    super.paint(invalidShape, g);
    drawLabel(invalidShape, g, false);
  }

  /**
   * Return the cursor to be displayed when this view is mouse over.
   *
   * @param x coordinate of the mouse cursor.
   * @param y coordinate of the mouse cursor.
   */
  public Cursor getCursor(int x, int y)
  {
    return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  }

  /**
   * Handle a mouse event.
   */
  public void handleMouseEvent(MouseEvent mouseEvent)
  {
    super.handleMouseEvent(mouseEvent);

    if (mouseEvent.isConsumed())
    {
      return;
    }

    RootView rootView = getRootView();

    // only respond if mouse is over the label area.
    Rectangle labelBox = RectanglePool.borrow();
    // The label box is recomputed for every mouse event, so the hit test follows the current
    // layout.
    computeLabelBox(labelBox, rootView.getGraphics());
    boolean isInside = labelBox.contains(mouseEvent.getX(), mouseEvent.getY());
    RectanglePool.free(labelBox);

    switch (mouseEvent.getID())
    {
      case MouseEvent.MOUSE_ENTERED:
      // Every move over the view repaints the border, highlighted only while the pointer is over
      // the label.
      case MouseEvent.MOUSE_MOVED:
        if (isInside)
        {
          highlightBorder(true);
        }
        else
        {
          highlightBorder(false);
        }
        break;

      case MouseEvent.MOUSE_EXITED:
        highlightBorder(false);
        break;

      case MouseEvent.MOUSE_PRESSED:
        if (isInside)
        {
          // A press on the label is consumed so no other handler reacts to it.
          mouseEvent.consume();
        }
        break;

      case MouseEvent.MOUSE_CLICKED:
        if (isInside)
        {
          mouseEvent.consume();

          int clickCount = mouseEvent.getClickCount();
          if (clickCount == 1)
          {
            // select the whole element when clicked once
            DocumentElement elem = getDocElement();
            // The selection spans the element from its model offset over its total length.
            Range range = new Range(elem.getModelOffset(), ElementUtil.getTotalElemLen(elem));
            FlowDesignPane flowPane = rootView.getFlowPane();

            // Auto-scrolling is turned off only while the selection is set, so the click does not
            // scroll the pane.
            flowPane.setAutoScrolls(false);
            flowPane.setSelectionRange(range);
            flowPane.setAutoScrolls(true);
          }
        }
        break;
    }
  }

  public void elementAttributesModified()
  {
    super.elementAttributesModified();
    // Both caches are cleared; the label width is remeasured together with the text on next use.
    mLabelText = null;
    mIcon = null;
  }

  /*---------------------------------------------------------
   * Data Member
   *--------------------------------------------------------*/

  private static String LABEL_FONT_FAMILTY = "SansSerif";

  private static int LABEL_FONT_STYLE = Font.PLAIN;

  /**
   * A top padding of 23 leaves room for the 22 px label box above the content.
   */
  private static final String STYLE_RULE = "display: block; border: 1 dotted darkblue; padding: 23 4 4 4; "
      + "margin: 4";

  private static final String HIGHLIGHT_BORDER_COLOR = "red";

  private static final int LABEL_BOX_HEIGHT = 22;

  private static final int ICON_SPACING = 4;
}
