/*
 * Captures from an including document what an included document inherits: its base URL and a copy
 * of its style-sheet list, plus copies of its tag-lib bindings and its charset name unless the
 * include is a page include.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.css.StyleSheet;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IncludeContext
{
    private URL mBaseUrl;
    private List<TagLibBinding> mTagLibBindings;
    private List<StyleSheet> mStyleSheets;
    private String mCharsetName;

    public IncludeContext(Document includingDoc, boolean pageInclude)
    {
        mBaseUrl = includingDoc.getBaseUrl();
        
        mStyleSheets = 
            new ArrayList<StyleSheet>(includingDoc.getStyleSheets());

        // For a page include the charset name stays null and the bindings list is the immutable
        // empty list, so callers must not add to it.
        if (!pageInclude)
        {
            mTagLibBindings = 
                new ArrayList<TagLibBinding>(includingDoc.getTagLibBindings());
            mCharsetName = includingDoc.getCharsetName();
        } 
        else // don't pass on tag lib bindings for a page include
        {
            mTagLibBindings = Collections.emptyList();
        }

    }

    public URL getBaseUrl()
    {
        return mBaseUrl;
    }
    
    public List<TagLibBinding> getTagLibBindings()
    {
        return mTagLibBindings;
    }
    
    public List<StyleSheet> getStyleSheets()
    {
        return mStyleSheets;
    }
    
    public String getCharsetName()
    {
        return mCharsetName;
    }
    
}
