package com.m7.wide;

import java.net.URL;

/**
 * Information about the location of something.  This is implemented as a URL
 * and a fixed length at that URL.
 *
 */
public class Location {

    /**
     * Construct an empty Location.
     */
    public Location() {
    }

    /**
     * Construct a Location with the URL specified.
     * @param url The URL to use
     */
    public Location (URL url) {
        mUrl = url;
    }

    /**
     * Construct a Location with the URL and offset/length specified.
     * @param url The URL to use
     * @param offset The offset to use
     * @param len The length to use
     */
    public Location (URL url, int offset, int len) {
        // All three values are stored exactly as given, with no range check against each other.
        mUrl = url;
        mOffset = offset;
        mLength = len;
    }

    /**
     * Return the URL associated with this Location.
     * @return the URL associated with this Location
     */
    public URL getUrl() {
        return mUrl;
    }

    /**
     * Set the URL to be associated with this Location.
     * @param url the URL to be associated with this Location
     */
    public void setUrl(URL url) {
        mUrl = url;
    }

    /**
     * Return the offset associated with this Location.
     * @return the offset associated with this Location
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * Set the offset to be associated with this Location.
     * @param offset the offset to be associated with this Location
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * Return the length associated with this Location.
     * @return the length associated with this Location
     */
    public int getLength() {
        return mLength;
    }

    /**
     * Set the length to be associated with this Location.
     * @param length the length to be associated with this Locationr
     */
    public void setLength(int length) {
        mLength = length;
    }

    @Override
    public String toString() {
        // For example, this gives "Location[file:/a.jsp(10:5)]". An empty Location prints as
        // "Location[null(-1:-1)]".
        StringBuffer sb = new StringBuffer();
        sb.append("Location[");
        sb.append(getUrl());
        sb.append("(").append(getOffset()).append(":").append(getLength()).append(")");
        sb.append("]");
        return sb.toString();
    }

    private URL mUrl;
    /**
     * -1 marks an offset or length that was never set. Both shorter constructors keep this value.
     */
    private int mOffset = -1;
    private int mLength = -1;
}
