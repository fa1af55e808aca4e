package com.m7.wide;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Maps Markers with the "simple" markerType into Locations.
 * Such markers hold a URL and optionally an offset and a length.
 */
public class SimpleLocator implements Locator {
    public static final String SIMPLE_LOCATOR_NAME = "simple"; 
    public static final String URL_ATTR = "location.url"; 
    public static final String OFFSET_ATTR = "location.offset"; 
    public static final String LENGTH_ATTR = "location.length"; 

    /**
     * Maps a Marker into a Location.
     * 
     * @param marker the Marker to map.
     * @return the Location, or null if the marker holds an invalid URL or number.
     */
    public Location locate (Marker marker) {
        // The assertion only runs with -ea. Without it, a null marker fails with a
        // NullPointerException on the next call.
        assert (marker != null) : "Cannot locate a null marker.";
        Location location = new Location();
        String urlString = marker.getAttributeValue(URL_ATTR);
        try {
            // A missing URL attribute is passed as null, which new URL rejects with
            // MalformedURLException, so the marker yields null.
            location.setUrl(new URL(urlString));
        } catch (MalformedURLException mue) {
            LogMgr.getUnhandledExceptionLogger().info("SimpleLocator Unable to convert marker with URL string " + urlString, mue); //NON-NLS-1
            return null;
        }
        String offsetStr = marker.getAttributeValue(OFFSET_ATTR);
        // Length is read only when an offset exists, so a length without an offset is ignored. A
        // bad number in either discards the whole location instead of keeping the URL alone.
        if (offsetStr != null) {
            String lengthStr = marker.getAttributeValue(LENGTH_ATTR);
            try {
                location.setOffset(Integer.parseInt(offsetStr));
                if (lengthStr != null) {
                    location.setLength(Integer.parseInt(lengthStr));
                }
            } catch (NumberFormatException nfe) {
                LogMgr.getUnhandledExceptionLogger().info("SimpleLocator Unable to convert marker with invalid number", nfe); //NON-NLS-1
                return null;
            }
        }
        return location;
    }
}
