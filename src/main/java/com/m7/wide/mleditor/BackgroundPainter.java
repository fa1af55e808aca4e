/*
 * Paints the CSS background of a box in two passes: it fills the color, then tiles the background
 * image from the box's top-left corner, with both passes kept inside the part of the box that
 * needs repainting. The image comes from the document's image cache, by a URL built from the
 * style's URI and the document's base URL. No image is drawn when none is returned or when its
 * size is not yet known, which AWT reports as a width or height below 0.
 */
package com.m7.wide.mleditor;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.css.BackgroundImageValue;
import com.m7.wide.mldoc.css.BackgroundRepeatValue;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssStyle;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Paints the CSS background (color, then image) of a box.
 */
public class BackgroundPainter {

    private BackgroundPainter() {
    }

    /**
     * Paints the background of the box (x, y, w, h), restricted to invalidShape when it is not
     * null. The image URI is resolved against the document's base URL.
     */
    public static void paintBackground(int x, int y, int w, int h, Shape invalidShape,
                                       CssStyle style, Document document, Graphics g) {
        Rectangle area = new Rectangle(x, y, w, h);
        if (invalidShape != null) {
            // Only the bounds of the invalid shape are used, so a shape that is not a rectangle
            // clips to its bounding rectangle.
            area = area.intersection(invalidShape.getBounds());
        }
        if (area.isEmpty()) {
            return;
        }

        ColorValue bgColor = style.getBackgroundColor();
        if (bgColor != null && bgColor.getColor() != null) {
            g.setColor(bgColor.getColor());
            g.fillRect(area.x, area.y, area.width, area.height);
        }

        BackgroundImageValue bgImage = style.getBackgroundImage();
        Image image = bgImage == null ? null : getImage(bgImage.getUri(), document);
        if (image == null) {
            return;
        }
        int iw = image.getWidth(null), ih = image.getHeight(null);
        if (iw <= 0 || ih <= 0) {
            return;
        }
        BackgroundRepeatValue repeat = style.getBackgroundRepeat();
        // Without a repeat value the image tiles in both directions, as the CSS default does.
        boolean repeatX = repeat == null || repeat.isRepeat() || repeat.isRepeatX();
        boolean repeatY = repeat == null || repeat.isRepeat() || repeat.isRepeatY();

        // The copy is clipped to the area, and translate moves its origin back to the box's
        // corner, so tiles line up with (x, y) whatever part is repainted; for a box at (10,10)
        // and an area from (30,40), translate(-20,-30) puts tile (0,0) on (10,10).
        Graphics clipped = g.create(area.x, area.y, area.width, area.height);
        clipped.translate(x-area.x, y-area.y);
        // Tiles cover the whole box, and the clip cuts off the ones outside the area; with
        // repeat-x only, the outer loop stops after the first row, and with no repeat a single
        // tile is drawn.
        for (int ty = 0; ty < h; ty += ih) {
            for (int tx = 0; tx < w; tx += iw) {
                clipped.drawImage(image, tx, ty, null);
                if (!repeatX) {
                    break;
                }
            }
            if (!repeatY) {
                break;
            }
        }
        clipped.dispose();
    }

    private static Image getImage(String uri, Document document) {
        if (uri == null) {
            return null;
        }
        URL url;
        try {
            URL base = document != null ? document.getBaseUrl() : null;
            // A relative URI needs the base URL; without a document or a base it must be absolute,
            // or no image is painted.
            url = base != null ? new URL(base, uri) : new URL(uri);
        } catch (MalformedURLException ex) {
            return null;
        }
        return ImageCache.getImage(document, url, true);
    }
}
