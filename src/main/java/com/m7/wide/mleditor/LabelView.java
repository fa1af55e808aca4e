package com.m7.wide.mleditor;

import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/*******************************************************************************
 * Label View is a kind of text view whose text is given directly rather than taken from the document content. It
 * shows simple text, with an optional icon in front, and can be painted anywhere.
 */
public class LabelView extends TextView
{
  private CharacterContent mText;

  private Image mIcon;

  /*---------------------------------------------------------
   * Constructors
   *--------------------------------------------------------*/

  /**
   * Constructor
   */
  public LabelView(DocumentElement elem, LineView parentView, String text)
  {
    this(elem, parentView, text, null);
  }

  /**
   * @param icon small image to shows in front of the text, can be null
   */
  public LabelView(DocumentElement elem, LineView parentView, String text, Image icon)
  {
    super(elem, parentView);

    // Null text is shown as an empty label.
    if (text == null)
    {
      text = "";
    }

    mText = new CharacterContent(text.length());
    mText.insert(0, text);

    mIcon = icon;
  }

  /*---------------------------------------------------------
   * Public methods
   *--------------------------------------------------------*/

  public void paint(Rectangle box, Graphics g)
  {
    FontMetrics fm = g.getFontMetrics(getFont());

    // paint the icon
    if (mIcon != null)
    {
      // The icon is centred on the font height. The offset is never negative, so an icon taller
      // than the font starts at the top.
      int delta = Math.max((fm.getHeight() - mIcon.getHeight(null)) / 2, 0);

      SwingUtil.paintImage(mIcon, g, box.x, box.y + delta);

      // adjust the rectangle
      int iconWidth = mIcon.getWidth(null);
      // The box is copied so the caller's rectangle keeps its original position.
      box = new Rectangle(box);
      box.x += iconWidth + ICON_SPACING;
      box.width -= iconWidth + ICON_SPACING;
    }

    // paint the text
    paint(mText, 0, mText.length(), box, fm.getAscent() - 1, g);
  }

  /**
   * Measures the width.
   */
  public int measureWidth(Graphics g)
  {
    int width = measureWidth(mText, 0, mText.length(), g);
    if (mIcon != null)
    {
      // The icon width plus ICON_SPACING (5) matches the offset used in paint.
      width += mIcon.getWidth(null) + ICON_SPACING;
    }
    return width;
  }

  /**
   * Measures the height.
   */
  public int measureHeight(Graphics g)
  {
    MutableInteger ascent = MutableIntegerPool.borrow();
    int h = measureHeight(ascent, g);
    MutableIntegerPool.free(ascent);
    if (mIcon != null)
    {
      // The height is whichever is taller, the text or the icon.
      h = Math.max(h, mIcon.getHeight(null));
    }
    return h;
  }

  /*---------------------------------------------------------
   * Data Member
   *--------------------------------------------------------*/

  private static final int ICON_SPACING = 5;
}
