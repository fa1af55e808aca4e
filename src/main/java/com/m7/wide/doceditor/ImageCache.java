/*
 * A static cache of AWT images in a SharedWeakCache, keyed by owner and URL text. A synchronous
 * load goes through ImageIcon, which waits for the image, and a failed load is not cached, so the
 * next call tries again. An asynchronous load caches the Toolkit image at once, before it is known
 * whether loading succeeds.
 */
package com.m7.wide.doceditor;

import com.m7.util.SharedWeakCache;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * A cache of the AWT images shown by the Swing user interface, by owner (a document, a
 * component, GLOBAL_OWNER for images kept for the whole session) and URL.
 */
public class ImageCache {

    public static final Object GLOBAL_OWNER = new Object();

    private ImageCache() {
    }

    /**
     * Returns the image of the resource name relative to the class base, or null when there is
     * no such resource.
     */
    public static Image getImage(Object owner, String name, Class base) {
        // Class.getResource resolves the name against the class's package unless it starts with a
        // slash.
        URL url = base.getResource(name);
        return url == null ? null : getImage(owner, url, true);
    }

    /**
     * Returns the image of the URL, loaded before returning.
     */
    public static Image getImage(Object owner, URL url) {
        return getImage(owner, url, true);
    }

    /**
     * Returns the image of the URL. When sync is true the image is loaded before returning, and
     * null is returned when it cannot be loaded; otherwise it loads in the background.
     */
    public static Image getImage(Object owner, URL url, boolean sync) {
        // The URL text is the key, so lookups never go through URL.equals, which may resolve host
        // names.
        Image image = (Image)mCache.get(owner, url.toString());
        if (image != null) {
            return image;
        }
        if (sync) {
            ImageIcon icon = new ImageIcon(url);
            // An ERRORED or ABORTED status returns null and caches nothing.
            if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                return null;
            }
            image = icon.getImage();
        } else {
            image = Toolkit.getDefaultToolkit().createImage(url);
        }
        mCache.put(owner, url.toString(), image);
        return image;
    }

    private static SharedWeakCache mCache = new SharedWeakCache();
}
