package com.m7.wide;

/**
 * Interface for use by applications to allow a Marker to specify a Location 
 * that is quickly opened in an editor.
 *
 */
public interface Locator {
    /**
     * Return the Location of a marked item specified by the supplied Marker.
     * @param marker A Marker containing attributes describing the item marked.
     * @return the Location associated with the Marker or null if it can't be located.
     */
    public Location locate(Marker marker);
}
