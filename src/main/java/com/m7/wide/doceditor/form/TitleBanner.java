/*
 * Paints the banner image from the image cache at the top-left corner and draws the title text
 * over it in the form title font and colour. The text sits a fixed horizontal margin in from the
 * left and is centred vertically within the image height. The image height, read at construction,
 * also sets the component's preferred height.
 */
package com.m7.wide.doceditor.form;

import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.doceditor.resources.ResourceKeys;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * A banner image with a title drawn over it. 
 */
public class TitleBanner extends JComponent
{  
  private int TITLE_HMARGIN = 10;
  
  private Image mImage;
  private int mImageWidth;
  private int mImageHeight;
  private String mText;
  
  
  public TitleBanner(String text)
  {
    mText = text;
    mImage = ImageCache.getImage(ImageCache.GLOBAL_OWNER, "banner.gif", 
      ResourceKeys.baseClass());
    mImageWidth = mImage.getWidth(this);
    mImageHeight = mImage.getHeight(this);
    
    FormUIManager manager = WideEnv.getEnv().getFormUIManager();
    setBackground(manager.getColor("forms.BACKGROUND"));
  }
  
  /**
   * @see javax.swing.JComponent#paintComponent(Graphics)
   */
  @Override
  public void paintComponent(Graphics g)
  {
    g.drawImage(mImage, 0, 0, this);
    Font oldFont = g.getFont();
    Color oldColor = g.getColor();
    FormUIManager manager = WideEnv.getEnv().getFormUIManager();
    Font font = manager.getFont("forms.TITLE.FONT");
    g.setFont(font);
    g.setColor(manager.getColor("forms.TITLE"));
    FontMetrics fm = g.getFontMetrics(font);
    
    // Vertically center the text
    int baseLine = fm.getHeight() - fm.getMaxDescent();
    // Centres the text's ascent area in the image: with an image height of 40, a font height of 16
    // and a max descent of 4, baseLine is 12, margin is round(28 / 2.0) = 14, and the string's
    // baseline is drawn at y = 26.
    int margin = (int) Math.round((mImageHeight - baseLine)/2.0);
    g.drawString(mText, TITLE_HMARGIN, mImageHeight-margin);
    // Restores the font and colour so later painting with this Graphics is unaffected.
    g.setFont(oldFont);
    g.setColor(oldColor);
  }
  
  /**
   * @see javax.swing.JComponent#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize()
  {
    Dimension dim = super.getPreferredSize();
    // Never reports a height below the image's, so the banner is not clipped vertically.
    dim.height = Math.max(dim.height, mImageHeight);
    return dim;
  }
  
  /**
   * @see javax.swing.JComponent#getMinimumSize()
   */
  @Override
  public Dimension getMinimumSize()
  {
    // Uses the preferred size as the minimum, so layouts do not shrink the component below the
    // banner.
    Dimension dim = super.getPreferredSize();
    return dim;
  }
}
