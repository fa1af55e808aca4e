/*
 * Fills a node rectangle with a solid band of the first color, then a 30-pixel horizontal gradient
 * to the second color, then the second color for the rest. It then draws the outline through the
 * base class. The band sits at the left edge unless the right-to-left flag mirrors it to the
 * right. Rectangles too narrow for band plus gradient get a single gradient across their full
 * width. The caller's color and paint are saved first and restored before the frame is drawn.
 */
package com.m7.wide.jstudio.diagram;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

public class DiagramRectGradientPainter
    extends DiagramRectPainter {

    /**
     * The solid band and the gradient together take 53 pixels, and this sum is the width below
     * which the single-gradient case applies.
     */
    private static final int COLOR1_WIDTH   = 23;
    private static final int GRADIENT_WIDTH = 30;

    private boolean mIsRightToLeft;
    private Color   mColor1;
    private Color   mColor2;

    public DiagramRectGradientPainter(Color color1,
                                      Color color2,
                                      Color frameColor,
                                      Color textColor) {
        this(color1, color2, frameColor, textColor, false);
    }

    public DiagramRectGradientPainter(Color color1,
                                      Color color2,
                                      Color frameColor,
                                      Color textColor,
                                      boolean isRightToLeft) {
        super(frameColor, textColor);
        mColor1         = color1;
        mColor2         = color2;
        mIsRightToLeft  = isRightToLeft;
    }

    public void paint(Rectangle r,
                      Graphics2D g) {
        Color savedColor  = g.getColor();
        Paint savedPaint = g.getPaint();

        int width = r.width;
        // With width 40 (≤ 53), one gradient runs from mColor1 at r.x to mColor2 at r.x + 40,
        // whatever the direction flag. With width 100, the left-to-right branch paints 0–23 solid,
        // 23–53 gradient and 53–100 solid mColor2.
        if (width <= COLOR1_WIDTH + GRADIENT_WIDTH) {
            g.setPaint(new GradientPaint(r.x, r.y, mColor1,
                                         r.x + width, r.y, mColor2));
            g.fillRect(r.x, r.y, width, r.height);
        } else {
            if (!mIsRightToLeft) {
                g.setColor(mColor1);
                g.fillRect(r.x, r.y, COLOR1_WIDTH, r.height);
                g.setPaint(new GradientPaint(r.x + COLOR1_WIDTH, r.y, mColor1,
                                             r.x + COLOR1_WIDTH + GRADIENT_WIDTH, r.y, mColor2));
                g.fillRect(r.x + COLOR1_WIDTH, r.y, GRADIENT_WIDTH, r.height);
                g.setColor(mColor2);
                g.fillRect(r.x + COLOR1_WIDTH + GRADIENT_WIDTH, r.y,
                           width - COLOR1_WIDTH - GRADIENT_WIDTH, r.height);
            } else {
                g.setColor(mColor1);
                g.fillRect(r.x + r.width - COLOR1_WIDTH, r.y,
                           COLOR1_WIDTH, r.height);
                // Mirrored layout: the gradient starts at mColor2 on its left and ends at mColor1
                // where it meets the band. For width 100 this paints mColor2 over 0–47, the
                // gradient over 47–77 and mColor1 over 77–100.
                g.setPaint(new GradientPaint(r.x + r.width - COLOR1_WIDTH - GRADIENT_WIDTH,
                                             r.y, mColor2,
                                             r.x + r.width - COLOR1_WIDTH, r.y, mColor1));
                g.fillRect(r.x + r.width - COLOR1_WIDTH - GRADIENT_WIDTH, r.y,
                           GRADIENT_WIDTH, r.height);
                g.setColor(mColor2);
                g.fillRect(r.x, r.y, width - COLOR1_WIDTH - GRADIENT_WIDTH,
                           r.height);
            }
        }
        // Restored before drawFrame so the caller's state returns even though drawFrame saves and
        // restores its own color and stroke.
        g.setColor(savedColor);
        g.setPaint(savedPaint);

        drawFrame(r, g);
    }
}
