package com.m7.wide.mldoc.css;

import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.util.WeakCache;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.mldoc.css.internal.DocumentStyleImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Represents a stylesheet, such as one found in a link element in an HTML file
 * or one retrieved from a style tag.
 */
public class StyleSheet {

    /**
     * Exactly one of mUrl or mOwner is set, depending on the constructor used.
     */
    private URL mUrl;        // URL if from a file
    private Object mOwner;   // set if embedded
    private List mStyleRules;
    private List mImportedStyleSheets;
    private byte mFlags;

    /**
     * Bit in mFlags; only ever set, never cleared.
     */
    private static final byte EXPLICITLY_LINKED_FLAG = 1;

    /**
     * Map name under the global owner in WeakCache; entries are keyed by URL.
     */
    private static final String CACHE_KEY = "StyleSheet";

    public static class StyleRule {
        String mSelectorText;
        CssStyle mStyle;

        public StyleRule(String selectorText, CssStyle style) {
            mSelectorText = selectorText;
            mStyle = style;
        }

        public String getSelectorText() {
            return mSelectorText;
        }

        public CssStyle getStyle() {
            return mStyle;
        }
    }

    /**
     * Use getStyleSheet to load a stylesheet from URL.
     */
    private StyleSheet(URL url) throws CssException {
        mUrl = url;

        Reader reader = null;

        try {
            // The connection is checked before the reader is opened. Any IOException is thrown as
            // CssException; a failure on close is ignored.
            new UrlReader(url).checkConnect();
            reader = UrlUtil.getUrlTextContentReader(url);
            loadRules(reader);
        }
        catch (IOException ex) {
            throw new CssException(ex);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Use getStyleSheet to load a stylesheet from text.
     */
    private StyleSheet(String rulesString, Object owner) throws CssException {
        // mUrl stays null here, so getUrl returns null for embedded sheets.
        mOwner = owner;
        loadRules(new StringReader(rulesString));
    }

    public Object getOwner() {
        return mOwner;
    }

    /**
     * Returns true if this stylesheet was marked as explicitly linked.
     */
    public boolean isExplicitlyLinked() {
        return (mFlags & EXPLICITLY_LINKED_FLAG) != 0;
    }

    public void setExplicitlyLinked() {
        mFlags |= EXPLICITLY_LINKED_FLAG;
    }

    /**
     * Returns a stylesheet loaded from a file or other data on the web. Returns
     * a cached stylesheet if available. Throws CssException if not parsable.
     */
    public static StyleSheet getStyleSheet(URL url) throws CssException {
        // return stylesheet from cache if possible
        StyleSheet ss = (StyleSheet)WeakCache.getFromMap(WeakCache.GLOBAL_OWNER, CACHE_KEY, url);
        if (ss == null) {
            ss = new StyleSheet(url);
            WeakCache.putInMap(WeakCache.GLOBAL_OWNER, CACHE_KEY, url, ss);
            if (mFileChangeListener == null) mFileChangeListener = new CssFileChangeListener();
            FileChangeNotifier.track(url, mFileChangeListener);
        }
        return ss;
    }

    /**
     * Returns a stylesheet loaded from the given text. owner should be set to
     * the embedding &lt;style&gt; element.
     */
    public static StyleSheet getStyleSheet(String rulesString, Object owner) throws CssException {
        // Neither cached nor tracked; each call parses the text again into a new instance.
        return new StyleSheet(rulesString, owner);
    }

    /**
     * Returns the list of StyleRule objects of this style sheet.
     */
    public List getStyleRules() {
        // Returns the internal list itself, not a copy.
        return mStyleRules;
    }

    /**
     * Returns a CssStyle object for the given selector if found, or null
     * if the selector was not found in this stylesheet.
     */
    public CssStyle getSelectorStyle(String selectorText) {
        // The first rule whose selector text equals the argument, ignoring case, wins. No
        // whitespace is normalized, and selectorText must not be null.
        int count = mStyleRules.size();
        for (int i = 0; i < count; i++) {
            StyleRule sr = (StyleRule)mStyleRules.get(i);
            if (selectorText.equalsIgnoreCase(sr.mSelectorText)) return sr.mStyle;
        }
        return null;
    }

    /**
     * Returns the URL from which this stylesheet was fetched.
     * May return null if the stylesheet was not fetched from a file.
     */
    public URL getUrl() {
        return mUrl;
    }

    public List getImportedStyleSheets() {
        // Never returns null; the list is only created once an import loads.
        return mImportedStyleSheets != null ? mImportedStyleSheets : Collections.EMPTY_LIST;
    }

    /**
     * Parses the css text from the given reader, loads imported stylesheets
     * and stores the style rules.
     */
    private void loadRules(Reader reader) throws CssException {

        // Only import and style rules are kept; every other rule type is skipped.
        CSSStyleSheet ss = CssParseUtil.parseStyleSheet(reader);

        CSSRuleList rl = ss.getCssRules();

        int countRules = rl.getLength();
        mStyleRules = new ArrayList(countRules);
        // A sheet from a file is cached before its imports load, so that an import back to it,
        // directly or through other sheets, gets this sheet from the cache instead of loading it
        // again without end.
        if (mUrl != null) WeakCache.putInMap(WeakCache.GLOBAL_OWNER, CACHE_KEY, mUrl, this);

        for (int i = 0; i < countRules; i++) {
            CSSRule rule = rl.item(i);
            short ruleType = rule.getType();

            if (ruleType == CSSRule.IMPORT_RULE) {
                // import, load or get from cache
                importStyleSheet((CSSImportRule)rule);
            }
            else if (ruleType == CSSRule.STYLE_RULE) {
                // just copy and store the style rule
                CSSStyleRule cssStyleRule = (CSSStyleRule)rule;
                CSSStyleDeclaration declaration = cssStyleRule.getStyle();
                String selectorText = cssStyleRule.getSelectorText();
                try {
                    CssStyle style = new CssStyle(declaration, mUrl);
                    // Marked read-only because a cached sheet and its styles may be shared by many
                    // documents.
                    style.setReadOnly();
                    StyleRule sr = new StyleRule(selectorText, style);
                    mStyleRules.add(sr);
                }
                catch (Throwable ex) {
                    // skip rules whose style cannot be built
                }
            }
        }
        ((ArrayList)mStyleRules).trimToSize(); // save memory
    }

    /**
     * Loads the imported stylesheet (or gets it from cache) and adds it to the
     * imported stylesheets. If the stylesheet cannot be loaded or parsed it is
     * simply ignored.
     */
    private void importStyleSheet(CSSImportRule importRule) throws CssException {
        // Relative hrefs are resolved against this sheet's URL; a null result drops the import.
        URL importedUrl = UrlUtil.resolveUri(mUrl, importRule.getHref());
        if (importedUrl == null) return;
        try {
            // Loaded through the cache, so an imported sheet is shared and tracked like a linked
            // one.
            StyleSheet importedStyleSheet = getStyleSheet(importedUrl);
            if (mImportedStyleSheets == null) mImportedStyleSheets = new ArrayList(1);
            mImportedStyleSheets.add(importedStyleSheet);
        }
        catch (CssException ex) {
            // ignore stylesheets that cannot be loaded
        }
    }

    public String toString() {
        int count = mStyleRules.size();
        StringBuffer buffer = new StringBuffer("---StyleSheet at " + getUrl() + ", " + count + " rules:\n");
        for (int i = 0; i < count; i++) {
            StyleRule sr = (StyleRule)mStyleRules.get(i);
            buffer.append("   ");
            buffer.append(sr.mSelectorText);
            buffer.append(": ");
            buffer.append(sr.mStyle);
            buffer.append('\n');
        }
        return buffer.toString();
    }


    /**
     * Makes sure that the style sheet is re-loaded next time after
     * its file has changed.
     */
    private static class CssFileChangeListener implements FileChangeNotifier.ChangeListener {
        /**
         * Acts only if the URL is still cached. Removing the entry makes the next getStyleSheet
         * reload the file and track it again.
         */
        public void fileChanged(URL url, int changeKind) {
            // remove the stylesheet from the cache, notify the document styles
            // and stop tracking the file; it is tracked again when re-loaded
            StyleSheet ss = (StyleSheet)WeakCache.removeFromMap(WeakCache.GLOBAL_OWNER, CACHE_KEY, url);
            if (ss != null) {
                DocumentStyleImpl.styleSheetChanged(ss);
                FileChangeNotifier.remove(url, mFileChangeListener);
            }
        }
    }
    
    /**
     * Shared by all cached sheets; created lazily in getStyleSheet.
     */
    private static CssFileChangeListener mFileChangeListener;

}
