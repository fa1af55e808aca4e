package com.m7.wide.mldoc.css;

import com.m7.util.StringUtil;
import com.m7.util.UrlReader;
import com.m7.wide.Location;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.css.internal.SelectorMatcher;
import com.m7.wide.mldoc.html.StyleElem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * Locates the declaration of a style class in the stylesheets of a document
 * (including stylesheets imported by them), either in a stylesheet file or in a
 * &lt;style&gt; element of the document.
 * 
 * The selector with the highest specificity that matches the element is picked;
 * on equal specificity the later one wins.
 */
public class StyleClassDeclMarker extends Marker {

    private DocumentElement mElement;
    private String mClassName;
    private List mStyleSheets = new ArrayList();

    private Location mLocation;
    private boolean mComputedLocation;

    /**
     * Each stylesheet's direct imports are added before the sheet itself. Because later sheets win
     * ties, the importing sheet beats its imports at equal specificity. Only imports one level
     * deep are listed.
     */
    public StyleClassDeclMarker(DocumentElement elem, String className) {
        super(null, elem.getDocument().getWebApp());
        Iterator iter = elem.getDocument().getStyleSheets().iterator();
        while (iter.hasNext()) {
            StyleSheet ss = (StyleSheet)iter.next();
            mStyleSheets.addAll(ss.getImportedStyleSheets());
            mStyleSheets.add(ss);
        }
        mElement = elem;
        mClassName = className;
    }

    /**
     * Searches for declaration text in the given CSS text. The declaration text
     * must either start the text or follow a closing '}', and must be preceded by
     * whitespace, ',' or ':'. The first declaration text found in the text is picked.
     * 
     * @return the range of the declaration text,
     * relative to whole starting text, or null if no range was found.
     */
    private Range findSelectorRange(String ssText, String declText, String selectorText) {
        // turn the declaration text into a pattern: '*' becomes optional,
        // whitespace and commas may be surrounded by any whitespace
        String patternStr = quoteRegexChars(declText);
        // The '*' step must run before the whitespace and comma steps; otherwise the '*' in the "\s*" added by the later steps
        // would itself become "\*?". Example: "a, b" becomes "a\s*\,\s*\s*b".
        patternStr = StringUtil.strReplaceAll(patternStr, "*", "\\*?");
        patternStr = StringUtil.strReplaceAll(patternStr, " ", "\\s*");
        patternStr = StringUtil.strReplaceAll(patternStr, ",", "\\s*\\,\\s*");

        // selector outside of any {...} block, captured as a group
        String selectorPatternStr = "(?:[^\\{\\}]*?)(?<=[\\s\\,\\:])(" + patternStr + ")(?=[\\s\\,\\{])";

        // Group 1 is filled when the first alternative matches and group 2 when the second does;
        // only one of them is set per match.
        patternStr = "(?:(?:" + "\\{[^\\}]*\\}" + ")" + selectorPatternStr + ")" +        // selector follows a previous {...} block
                   "|(?:" + "^" + selectorPatternStr + ")";       // allow match to start at beginning of text

        Matcher matcher = Pattern.compile(patternStr, Pattern.DOTALL).matcher(ssText);
        if (!matcher.find()) return null;

        // get the range of the selector within the group, not whole match
        int group = 1;
        // start(1) is -1 when the second alternative matched, so the selector is then read from
        // group 2.
        int declIndex = matcher.start(group);
        if (declIndex == -1) {
            group = 2;
            declIndex = matcher.start(group);
        }
        assert declIndex != -1;

        // Offsets count from the start of ssText. Example: for ".c" in "a{x} .c{y}" the match is
        // at 5 with length 2.
        int length = matcher.end(group) - matcher.start(group);
        return new Range(declIndex, length);
    }

    /**
     * Prefixes regex metacharacters other than '*', ' ' and ',' with a backslash.
     */
    private static String quoteRegexChars(String str) {
        StringBuffer buf = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ("\\^$.|?+()[]{}".indexOf(c) >= 0) buf.append('\\');
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Returns true if the given text has a class name matching mClassName.
     */
    private boolean hasClassName(String str) {
        // A plain substring test, which can also hit longer names (".ab" contains ".a"). It only
        // pre-filters; the parsed selectors decide.
        return str.toLowerCase().indexOf("." + mClassName.toLowerCase()) >= 0;
    }

    /**
     * Returns the top-level selector match in the given style sheet that is
     * the best match for mClassName.
     */
    private SelectorMatch matchStyleSheet(StyleSheet ss) {
        // Using >= lets a later rule of equal specificity replace an earlier one, as in the CSS
        // cascade.
        SelectorMatch bestMatch = null;
        List rules = ss.getStyleRules();
        Iterator iter = rules.iterator();
        while (iter.hasNext()) {
            StyleSheet.StyleRule rule = (StyleSheet.StyleRule)iter.next();

            // check inexpensively via string first
            String declText = rule.getSelectorText();
            if (!hasClassName(declText)) continue;

            // it *might* have the selector we search for... parse
            // the selectors and search some more
            SelectorList selectorList;
            try {
                selectorList = CssParseUtil.parseSelectors(declText);
            }
            catch (CssException ex) {
                // One unparsable rule is skipped so the rest of the sheet is still searched.
                continue; // invalid CSS
            }

            SelectorMatch match = matchSelectorList(selectorList);
            if (match != null && (bestMatch == null || match.mSpecifity >= bestMatch.mSpecifity)) {
                bestMatch = match;
                // Holds the whole selector group of the rule; findSelectorRange searches the
                // source for this text.
                bestMatch.mDeclText = declText;
            }
        }

        return bestMatch;
    }

    /**
     * Returns the top-level selector match in the given selector list that is
     * the best match for mClassName.
     */
    private SelectorMatch matchSelectorList(SelectorList selectorList) {
        SelectorMatch bestMatch = null;
        int countSelectors = selectorList.getLength();
        for (int j = 0; j < countSelectors; j++) {
            org.w3c.css.sac.Selector selector = selectorList.item(j);
            SelectorMatch match = matchSelector(selector);
            // Same tie rule as for rules: the later selector in the group wins.
            if (match != null && (bestMatch == null || match.mSpecifity >= bestMatch.mSpecifity)) {
                bestMatch = match;
            }
        }
        return bestMatch;
    }

    /**
     * Returns a match object for the given top-level selector.
     */
    private SelectorMatch matchSelector(org.w3c.css.sac.Selector selector) {
        // The cheap text test per selector avoids running a SelectorMatcher on selectors of the
        // group that cannot match. Each selector gets a new matcher.
        String selectorText = selector.toString();
        if (!hasClassName(selectorText)) return null;
        SelectorMatcher matcher = new SelectorMatcher();
        matcher.setStyleClassName(mClassName);
        if (!matcher.matchSelector(mElement, selector)) return null;
        return new SelectorMatch(matcher.getSpecifity(), selector);
    }
    
    /**
     * Used internally to find best matching style class, see matchStyleSheet,
     * matchSelectorList, and matchSelector.
     */
    private static class SelectorMatch {
        int mSpecifity;
        org.w3c.css.sac.Selector mSelector;
        /**
         * Left null by matchSelectorList and matchSelector; filled in by matchStyleSheet.
         */
        String mDeclText;   // only set if from StyleSheet

        SelectorMatch(int specifity, org.w3c.css.sac.Selector selector) {
            mSpecifity = specifity;
            mSelector = selector;
        }
    }
    
    public Location getLocation() {
        // The result is cached, including null. The flag is set before any early return, so a
        // failed lookup is not retried.
        if (mComputedLocation) return mLocation;
        mComputedLocation = true;
        mLocation = null;
    
        if (mClassName == null) return null;

        // find style class.
        SelectorMatch bestMatch = null;
        StyleSheet bestStyleSheet = null;
        Iterator iter = mStyleSheets.iterator();
        while (iter.hasNext()) {
            StyleSheet ss = (StyleSheet)iter.next();
            SelectorMatch match = matchStyleSheet(ss);
            // Sheets are scanned in mStyleSheets order; at equal specificity the later sheet wins.
            if (match != null && (bestMatch == null || match.mSpecifity >= bestMatch.mSpecifity)) {
                bestMatch = match;
                bestStyleSheet = ss;
            }
        }
        if (bestMatch == null) return null;

        // We found a selector match. Locate its position in the CSS source.
        URL ssUrl = bestStyleSheet.getUrl();
        String ssText = null;
        StyleElem styleElem = null;
        // A sheet loaded from a URL is read again from that URL to find the position; a read
        // failure is logged and yields no location.
        if (ssUrl != null) {
            try {
                // source from somewhere outside doc
                UrlReader ssReader = new UrlReader(ssUrl);
                ssText = ssReader.readTextContent();
            }
            catch (IOException ex) {
                // log exception and return without a location
                LogMgr.getUnhandledExceptionLogger().error("StyleClassDeclLocator.getDeclLocation", ex);
            }
        }
        else {
            // CSS is from StyleElem in doc
            Object ssOwner = bestStyleSheet.getOwner();
            if (ssOwner instanceof StyleElem) {
                styleElem = (StyleElem)ssOwner;
                // The text starts after the start tag. Example: element at 100 with a 7-char start
                // tag and total length 50 gives getText(107, 43).
                int tagLen = styleElem.getModelLength();
                ssText = styleElem.getDocument().getText(styleElem.getModelOffset() + tagLen, styleElem.getTotalModelLength() - tagLen);
            }
        }

        if (ssText == null) {
            // no source at all
            return null;
        }

        // now find the text in the source
        Range range = findSelectorRange(ssText, bestMatch.mDeclText, bestMatch.mSelector.toString());
        // The selector may not be found in the source, in which case no location is given.
        if (range == null) return null;

        if (ssUrl != null) {
            // no prefix, just use the range as is
            mLocation = new Location(ssUrl, range.mOffset, range.mLength);
        }
        else {
            // create a marker for the range within the HTML document and obtain
            // its range for the whole document
            assert styleElem != null;
            // The range is relative to the text after the start tag, so the start tag length is
            // added to make it relative to the element. Example: offset 12 with a 7-char start tag
            // becomes 19.
            mLocation = new ElemMarker(styleElem, styleElem.getModelLength() + range.mOffset, range.mLength).getLocation();
        }
        return mLocation;
    }

}
