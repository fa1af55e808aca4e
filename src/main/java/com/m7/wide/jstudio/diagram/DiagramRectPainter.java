/*
 * Base class for painters that fill a node rectangle and outline it in a frame color. Subclasses
 * implement paint and call drawFrame last. A static table holds six stock painters, indexed by the
 * type constants. Each is built on its first getStockPainter call and the same instance is
 * returned after that.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.util.ColorUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public abstract class DiagramRectPainter {

    /**
     * These values index mStockPainters directly, so they must stay contiguous from 0 to
     * COUNT_TYPES - 1.
     */
    public static final int LIGHT_BLUE_GRADIENT = 0;
    public static final int DARKER_BLUE_GRADIENT = 1;
    public static final int BEIGE_GRADIENT = 2;
    public static final int GRAY_GRADIENT = 3;
    public static final int LIGHT_BLUE_IMAGE = 4;
    public static final int DARKER_BLUE_IMAGE = 5;

    /**
     * Sets the size of the stock table and must match the number of type constants above.
     */
    private static final int COUNT_TYPES = 6;

    /**
     * Each slot stays null until getStockPainter is first called with its index.
     */
    private static final DiagramRectPainter[] mStockPainters =
        new DiagramRectPainter[COUNT_TYPES];
    
    /**
     * A fixed 1-pixel stroke makes frames look the same whatever stroke the caller had set.
     */
    private static final Stroke NORMAL_STROKE = new BasicStroke(1.0f);

    private Color mFrameColor;
    private Color mTextColor;

    public DiagramRectPainter(Color frameColor, Color textColor) {
        mFrameColor = frameColor;
        mTextColor  = textColor;
    }

    public Color getFrameColor() {
        return mFrameColor;
    }

    public Color getTextColor() {
        return mTextColor;
    }

    public abstract void paint(Rectangle r, Graphics2D g);

    /**
     * Graphics2D.drawRect outlines an area one pixel wider and taller than the given size, so the
     * frame reaches one pixel past the fill on the right and bottom. The caller's color and stroke
     * are restored afterwards.
     */
    protected void drawFrame(Rectangle r,
                             Graphics2D g) {
        Color savedColor = g.getColor();
        Stroke savedStroke = g.getStroke();
        g.setColor(getFrameColor());
        g.setStroke(NORMAL_STROKE);
        g.drawRect(r.x, r.y, r.width, r.height);
        g.setColor(savedColor);
        g.setStroke(savedStroke);
    }

    /**
     * Return an instance of a DiagramRectPainter used to paint
     * simple diagram nodes.
     * 
     * @param type one of the stock painter type constants, indicating the
     * desired graphics representation of the painter.
     * @return an instance of DiagramRectPainter that will paint in the
     * desired fashion.
     */
    public static DiagramRectPainter getStockPainter(int type) {
        // The assertion runs only when assertions are enabled. Without them, an out-of-range type
        // fails on the next line with ArrayIndexOutOfBoundsException.
        assert (type >= 0 && type < mStockPainters.length);
        DiagramRectPainter painter = mStockPainters[type];
        if (painter == null) {
            // LIGHT_BLUE_GRADIENT and GRAY_GRADIENT pass true, so their solid band sits at the
            // right edge. DARKER_BLUE_GRADIENT and BEIGE_GRADIENT use the four-argument
            // constructor, so theirs is on the left.
            if (type == LIGHT_BLUE_GRADIENT) {
                Color frameColor = new Color(0, 75, 150);
                painter          = new DiagramRectGradientPainter(
                    new Color(238, 243, 248), Color.WHITE, frameColor,
                    frameColor, true);
            } else if (type == DARKER_BLUE_GRADIENT) {
                Color frameColor = new Color(0, 75, 150);
                painter          = new DiagramRectGradientPainter(
                    new Color(132, 179, 221), new Color(173, 206, 237),
                    frameColor, frameColor);
            } else if (type == BEIGE_GRADIENT) {
                painter = new DiagramRectGradientPainter(new Color(208,
                    184, 148), new Color(231, 227, 219),
                                                         Color.BLACK,
                                                         Color.BLACK);
            } else if (type == GRAY_GRADIENT) {
                painter = new DiagramRectGradientPainter(
                    ColorUtil.getColorByName("lightgrey"),
                    new Color(230, 230, 230),
                    Color.GRAY, Color.GRAY, true);
            } else if (type == LIGHT_BLUE_IMAGE) {
                // The image URLs are resolved relative to ResourceKeys.baseClass();
                // Class.getResource returns null for a name it cannot find.
                painter = new DiagramRectImagePainter(ResourceKeys.baseClass().getResource(
                        "dim-header-bkgnd-left.gif"),
                                                      ResourceKeys.baseClass().getResource(
                        "dim-header-bkgnd-center.gif"),
                                                      ResourceKeys.baseClass().getResource(
                        "dim-header-bkgnd-right.gif"),
                                                      new Color(0, 75, 150),
                                                      Color.BLACK);
            } else if (type == DARKER_BLUE_IMAGE) {
                painter = new DiagramRectImagePainter(ResourceKeys.baseClass().getResource(
                        "header-bkgnd-left.gif"), ResourceKeys.baseClass().getResource(
                        "header-bkgnd-center.gif"), ResourceKeys.baseClass().getResource(
                        "header-bkgnd-right.gif"),
                                                      new Color(0, 75, 150),
                                                      Color.WHITE);
            } else {
                assert (false);
            }
            // Caching means every later request for this type gets this same painter, which holds
            // only colors or URLs and no per-paint state.
            mStockPainters[type] = painter;
        }
        return painter;
    }
}
