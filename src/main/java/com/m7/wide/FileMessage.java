/*
 * A value object for one validation message: text, severity constant, and an optional URL with an
 * offset and length. equals compares all five fields, and String.valueOf makes a null text or URL
 * compare as "null". hashCode uses only text, offset and type, which equals also compares, so
 * equal messages share a hash.
 */
package com.m7.wide;

import java.net.URL;

/**
 * A validation message on a file, with its type and the range of the file it is about.
 */
public class FileMessage {

    public static final int INFORMATION = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    /** An error that is shown as information only. */
    public static final int WANNABE_ERROR = 3;

    public FileMessage(String message, int type) {
        mMessage = message;
        mType = type;
    }

    public FileMessage(String message, int type, URL url, int offset, int length) {
        this(message, type);
        setUrl(url, offset, length);
    }

    /**
     * Without this call the URL is null and the range is offset 0, length 0.
     */
    public void setUrl(URL url, int offset, int length) {
        mUrl = url;
        mRangeOffset = offset;
        mRangeLen = length;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getType() {
        return mType;
    }

    public int getRangeOffset() {
        return mRangeOffset;
    }

    public int getRangeLen() {
        return mRangeLen;
    }

    /**
     * Messages are equal when their text, type, file and range are.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FileMessage))
            return false;
        FileMessage m = (FileMessage) obj;
        return mType == m.mType && mRangeOffset == m.mRangeOffset && mRangeLen == m.mRangeLen
            && String.valueOf(mMessage).equals(String.valueOf(m.mMessage))
            && String.valueOf(mUrl).equals(String.valueOf(m.mUrl));
    }

    public int hashCode() {
        // Text "x", offset 2, type 1 gives 120 + 62 + 1 = 183.
        return String.valueOf(mMessage).hashCode() + 31 * mRangeOffset + mType;
    }

    public String toString() {
        return mMessage;
    }

    private String mMessage;
    private int mType;
    private URL mUrl;
    private int mRangeOffset;
    private int mRangeLen;
}
