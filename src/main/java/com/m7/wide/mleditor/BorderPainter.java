/*
 * Paints the four CSS borders of a box as filled rectangles inside its outer edge. For each side
 * it works out a pixel width from the side's style and length, picks a shade of the side's color,
 * and draws the side according to its style. Top and bottom span the full width and the left and
 * right sides the full height, so the corners are painted twice, with the later side on top. The
 * color of the Graphics is put back at the end.
 */
package com.m7.wide.mleditor;

import com.m7.wide.mldoc.css.BorderColorValue;
import com.m7.wide.mldoc.css.BorderStyleValue;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FourSidesLengthValue;
import com.m7.wide.mldoc.css.LengthValue;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints the CSS borders of a box.
 */
public class BorderPainter {

    private BorderPainter() {
    }

    /**
     * Paints each side that has a border style inside the box (x, y, w, h), with the side's
     * width and color. A side without a color takes the text color, else black.
     */
    public static void paintBorder(int x, int y, int w, int h, CssStyle style, Graphics g) {
        // Without a border style nothing is painted, even when widths or colors are set.
        BorderStyleValue bs = style.getBorderStyle();
        if (bs == null) {
            return;
        }
        FourSidesLengthValue widths = style.getBorderWidth();
        BorderColorValue colors = style.getBorderColor();
        ColorValue textColor = style.getColor();
        Color defColor = (textColor != null && textColor.getColor() != null)
            ? textColor.getColor() : Color.BLACK;
        Color oldColor = g.getColor();

        int top = width(bs.getTopStyle(), widths == null ? null : widths.getTopLength());
        int right = width(bs.getRightStyle(), widths == null ? null : widths.getRightLength());
        int bottom = width(bs.getBottomStyle(), widths == null ? null : widths.getBottomLength());
        int left = width(bs.getLeftStyle(), widths == null ? null : widths.getLeftLength());

        if (top > 0) {
            setColor(g, colors == null ? null : colors.getTopColor(), defColor,
                     bs.getTopStyle(), true);
            paintSide(g, bs.getTopStyle(), x, y, w, top, true);
        }
        if (bottom > 0) {
            setColor(g, colors == null ? null : colors.getBottomColor(), defColor,
                     bs.getBottomStyle(), false);
            // The bottom side lies against the box's lower edge: with y 0, h 50 and a width of 4,
            // it fills rows 46 to 49.
            paintSide(g, bs.getBottomStyle(), x, y+h-bottom, w, bottom, true);
        }
        if (left > 0) {
            setColor(g, colors == null ? null : colors.getLeftColor(), defColor,
                     bs.getLeftStyle(), true);
            paintSide(g, bs.getLeftStyle(), x, y, left, h, false);
        }
        if (right > 0) {
            setColor(g, colors == null ? null : colors.getRightColor(), defColor,
                     bs.getRightStyle(), false);
            paintSide(g, bs.getRightStyle(), x+w-right, y, right, h, false);
        }
        g.setColor(oldColor);
    }

    private static int width(int sideStyle, LengthValue lv) {
        // none and hidden give no width, whatever width the style sets.
        if (sideStyle == BorderStyleValue.NONE || sideStyle == BorderStyleValue.HIDDEN) {
            return 0;
        }
        if (lv == null) {
            // "medium", as css.internal.BorderWidthSideValue has it
            return 4;
        }
        int width = lv.getComputedLength();
        // A length that cannot be computed leaves the side unpainted.
        return width == LengthValue.INVALID_VALUE ? 0 : width;
    }

    /**
     * Inset and groove darken the top-left sides, outset and ridge the bottom-right ones.
     */
    private static void setColor(Graphics g, ColorValue cv, Color defColor, int sideStyle,
                                 boolean topLeft) {
        Color color = (cv != null && cv.getColor() != null) ? cv.getColor() : defColor;
        boolean darkTopLeft = sideStyle == BorderStyleValue.INSET
            || sideStyle == BorderStyleValue.GROOVE;
        boolean darkBottomRight = sideStyle == BorderStyleValue.OUTSET
            || sideStyle == BorderStyleValue.RIDGE;
        if ((darkTopLeft && topLeft) || (darkBottomRight && !topLeft)) {
            // An inset or groove side is darker on top and left and brighter on bottom and right;
            // outset and ridge are the reverse, and every other style keeps the color.
            color = color.darker();
        } else if (darkTopLeft || darkBottomRight) {
            color = color.brighter();
        }
        g.setColor(color);
    }

    private static void paintSide(Graphics g, int sideStyle, int x, int y, int w, int h,
                                  boolean horizontal) {
        if (sideStyle == BorderStyleValue.DOTTED || sideStyle == BorderStyleValue.DASHED) {
            // Dots are as long as the border is thick, dashes three times as long, and each gap
            // equals the segment, so the pattern repeats every 2*step; a 2-pixel dotted top 9
            // pixels long is filled at 0, 4 and 8, the last segment cut to 1 pixel.
            int thickness = horizontal ? h : w;
            int step = sideStyle == BorderStyleValue.DOTTED ? thickness : 3*thickness;
            int len = horizontal ? w : h;
            for (int i = 0; i < len; i += 2*step) {
                int seg = Math.min(step, len-i);
                if (horizontal) {
                    g.fillRect(x+i, y, seg, h);
                } else {
                    g.fillRect(x, y+i, w, seg);
                }
            }
        } else if (sideStyle == BorderStyleValue.DOUBLE && (horizontal ? h : w) >= 3) {
            int third = (horizontal ? h : w)/3;
            if (horizontal) {
                g.fillRect(x, y, w, third);
                g.fillRect(x, y+h-third, w, third);
            } else {
                g.fillRect(x, y, third, h);
                g.fillRect(x+w-third, y, third, h);
            }
        } else {
            // Solid, groove, ridge, inset, outset and every other style are a plain fill; the 3D
            // styles differ only by the shade chosen in setColor.
            g.fillRect(x, y, w, h);
        }
    }
}
