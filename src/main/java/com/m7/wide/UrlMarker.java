package com.m7.wide;

import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * A marker handled by the "simple" locator that uses a flat URL and offset to specify a position.
 */
public class UrlMarker extends Marker {

    /**
     * Create a marker at the start of a file.
     * @param url is a URL pointing to the marked file.
     * @param webApp is the webapp to which this marker is refering.
     */
    public UrlMarker(URL url, WebApp webApp) {
        super(SimpleLocator.SIMPLE_LOCATOR_NAME, webApp);
        // Sets only the URL, so SimpleLocator returns a location with no offset or length, which
        // is the start of the file.
        setAttributeValue(SimpleLocator.URL_ATTR, url.toExternalForm());
    }

    /**
     * Create a marker at the given offset of a file.
     * @param url is a URL pointing to the marked file.
     * @param offset is the char offset on which to put the marker.
     * @param len is the number of characters to select.
     * @param webApp is the webapp to which this marker is refering.
     */
    public UrlMarker(URL url, int offset, int len, WebApp webApp) {
        super(SimpleLocator.SIMPLE_LOCATOR_NAME, webApp);
        setAttributeValue(SimpleLocator.URL_ATTR, url.toExternalForm());
        // Offset and length are stored as decimal text for SimpleLocator to parse back. Neither is
        // range-checked.
        setAttributeValue(SimpleLocator.OFFSET_ATTR, Integer.toString(offset));
        setAttributeValue(SimpleLocator.LENGTH_ATTR, Integer.toString(len));
    }
}
