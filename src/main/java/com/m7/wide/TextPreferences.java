package com.m7.wide;

import com.m7.wide.mldoc.Document;

/**
 * Provides text editing preferences.
 */
public interface TextPreferences {

    /**
     * Retrieves the maximum line length.
     */
    public int getMaxLineLen();
    
    /**
     * Retrieves the indent string.
     */
    public String getIndentStr();

    /**
     * Retrieves the default charset for the given document.
     */
    public String getDefaultCharset(Document doc);
}
