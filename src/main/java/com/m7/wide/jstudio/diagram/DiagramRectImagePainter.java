/*
 * Paints a node rectangle from three images fetched by URL through ImageCache under its global
 * owner. The left and right caps keep their natural widths and the center image is stretched
 * between them. All three are stretched to the rectangle's full height, and then the base class
 * draws the outline.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.doceditor.ImageCache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

public class DiagramRectImagePainter
    extends DiagramRectPainter {

    private URL mLeftImgUrl;
    private URL mCenterImgUrl;
    private URL mRightImgUrl;

    public DiagramRectImagePainter(URL leftImgUrl,
                                   URL centerImgUrl,
                                   URL rightImgUrl,
                                   Color frameColor,
                                   Color textColor) {
        super(frameColor, textColor);
        mLeftImgUrl   = leftImgUrl;
        mCenterImgUrl = centerImgUrl;
        mRightImgUrl  = rightImgUrl;
    }

    public void paint(Rectangle r,
                      Graphics2D g) {
        Image leftImg   = ImageCache.getImage(
            ImageCache.GLOBAL_OWNER, mLeftImgUrl);
        Image centerImg = ImageCache.getImage(
            ImageCache.GLOBAL_OWNER, mCenterImgUrl);
        Image rightImg  = ImageCache.getImage(
            ImageCache.GLOBAL_OWNER, mRightImgUrl);
        // Only the cap widths matter; the center image is always drawn at whatever width remains.
        int leftWidth  = leftImg.getWidth(null);
        int rightWidth = rightImg.getWidth(null);
        // If the rectangle is no wider than both caps together, only the center image is drawn,
        // stretched over it. With caps of 5 and 5 pixels, width 10 draws the center alone, while
        // width 50 draws the center 40 pixels wide at r.x + 5.
        if (r.width <= leftWidth + rightWidth) {
            g.drawImage(centerImg, r.x, r.y, r.width, r.height, null);
        } else {
            g.drawImage(leftImg, r.x, r.y, leftWidth, r.height, null);
            g.drawImage(centerImg, r.x + leftWidth, r.y,
                        r.width - (leftWidth + rightWidth), r.height, null);
            g.drawImage(rightImg, r.x + r.width - rightWidth, r.y,
                        rightWidth, r.height, null);
        }
        drawFrame(r, g);
    }
}
