package com.m7.wide.mldoc.intltext;

import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.css.CssStyle;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for handling localized texts.
 *
 * Although the smallest rendering unit may be a character, words or segments are used as the rendering unit.
 */
public class IntlTextHandler {

    public IntlTextHandler(Document document) {
        mDocument = document;

        mMonoPartitionList = new ArrayList(1);
        mMonoPartition = new TextRenderPartition();
        mMonoPartitionList.add(mMonoPartition);
    }

    /**
     * Partition the characters to be rendered into several groups. Each group will be rendered using the same font.
     *
     * @param chars characters to be rendered
     * @param offset offset in the content to the first character to be rendered
     * @param len number of characters to be rendered
     * @param cssStyle current CSSStyle
     *
     * @return list of TextRenderPartitions (don't modify)
     */
    public List partitionText(CharacterContent chars, int offset, int len, CssStyle cssStyle) {
        // Must run before the mIsWestern check, because it is what sets mIsWestern and mIsCJ for
        // the current language.
        LangMetaData lmd = getLangMetaData();

        if (mIsWestern) {
            // The single shared partition is reused on every call, so the returned list is only
            // valid until the next call on this handler.
            mMonoPartition.mLen = len;
            return mMonoPartitionList;
        }

        // An explicit font that already covers the language renders the whole run as one
        // partition.
        String fontName = cssStyle.getFontFamily().getFontName();
        assert (fontName != null);

        // the placeholder font name resolves to the default font of the language
        if (fontName.equals("m7-default-font")) {
            fontName = getDefaultFontName();
        }

        // Null only when no metadata is found; parsing always gives a language a font, falling
        // back to a platform default.
        String langFontName = lmd.getFontName();

        if ((langFontName == null) || isSupportedFont(fontName)) {
            // if no language-specific font name is available or the current font can do the work,
            // don't partition the characters.
            mMonoPartition.mLen = len;
            return mMonoPartitionList;
        } else {
            List segments = new ArrayList();
            TextRenderPartition trp = null;
            String lastFont = null;
            boolean isFirst = true;

            // Consumes len and advances offset; a zero length yields an empty list. For "ab" + two
            // CJK chars + "c", the partitions are {2, null}, {2, langFont}, {1, null}.
            while (--len >= 0) {
                char c = chars.getChar(offset++);

                // A null override means the run keeps the style's font.
                String overrideFont = isWesternChar(c) ? null : langFontName;

                // Reference comparison is enough: overrideFont is only ever null or the same
                // langFontName instance.
                if (isFirst || (lastFont != overrideFont)) {
                    trp = new TextRenderPartition();
                    trp.mLen = 1;
                    trp.mOverrideFontName = overrideFont;
                    segments.add(trp);

                    lastFont = overrideFont;
                    isFirst = false;
                } else {
                    trp.mLen++;
                }
            }

            return segments;
        }
    }

    /**
     * Check whether or not the given character (or code point) is a blank character.
     */
    public boolean isBlank(char c) {
        // Every control character up to U+0020 counts as blank, not just the space.
        return (c <= SPACE);
    }

    /**
     * Whether the character is a word-breaker.
     */
    public boolean isWordBreaker(char c) {
        // For Chinese and Japanese every non-western character is its own word, so lines may break
        // between any two of them.
        if (mIsCJ && !isWesternChar(c)) {
            // in general, chinese characters are words
            return true;
        } else {
            return isBlank(c);
        }
    }

    /**
     * Whether the character lies below U+036F or within U+2000..U+2BFF.
     */
    public boolean isWesternChar(char c) {
        return (c < 0x036f) || ((c >= 0x2000) && (c <= 0x2bff));
    }

    /**
     * Get the name of the default font using to render the current language.
     *
     * @return name of the default font
     */
    public String getDefaultFontName() {
        String fontName = getLangMetaData().getFontName();
        assert (fontName != null);

        return fontName;
    }

    public void charsetChanged() {
        // Clearing the cache makes the next lookup re-resolve the language and reset mIsWestern
        // and mIsCJ.
        mLangMetaData = null;
    }

    public void resourceLocaleChanged() {
        mLangMetaData = null;
    }

    /**
     * Order: a resource locale (or the web app default) that differs from the JVM default wins;
     * otherwise the document charset's language; otherwise the JVM default language. Unknown
     * languages use the western metadata.
     */
    private LangMetaData getLangMetaData() {
        if (mLangMetaData != null)
            return mLangMetaData;

        String lang;

        Locale locale = mDocument.getResourceLocale();
        if (locale == null)
            locale = mDocument.getWebApp().getDefaultLocale();
        Locale defaultLocale = Locale.getDefault();

        if (!locale.equals(defaultLocale))
            lang = locale.getLanguage();
        else {
            String charsetName = mDocument.getCharsetName();
            if (charsetName != null) {
                lang = LangMetaData.getLangByCharset(charsetName);
                if (lang == null)
                    lang = defaultLocale.getLanguage();
            } else
                lang = defaultLocale.getLanguage();
        }

        mLangMetaData = LangMetaData.getLangMetaData(lang);
        if (mLangMetaData == null)
            mLangMetaData = LangMetaData.getLangMetaData(LangMetaData.WESTERN_LANG);

        String langName = mLangMetaData.getName();
        mIsWestern = langName.equals(LangMetaData.WESTERN_LANG);
        mIsCJ = langName.equals(Locale.JAPANESE.getLanguage()) || langName.equals(Locale.CHINESE.getLanguage());

        return mLangMetaData;
    }

    private boolean isSupportedFont(String fontName) {
        // Western text is never partitioned, so any font is acceptable.
        if (mIsWestern)
            return true;

        // Static and keyed by language name, so results are shared by all handlers; a font may
        // cover one language and not another.
        if (mLangSupportedFontsMap == null)
            mLangSupportedFontsMap = new HashMap();

        LangMetaData lmd = getLangMetaData();
        String langName = lmd.getName();
        LangSupportedFontsEntry lsfe = (LangSupportedFontsEntry)mLangSupportedFontsMap.get(langName);

        if (lsfe == null) {
            lsfe = new LangSupportedFontsEntry();

            // the default font of this language is always supported
            String defaultLangFont = lmd.getFontName();
            if (defaultLangFont != null)
                lsfe.mSupportedFontNames.add(defaultLangFont.toLowerCase());

            mLangSupportedFontsMap.put(langName, lsfe);
        }

        // Names are cached lowercased, so lookups ignore case.
        String lowName = fontName.toLowerCase();
        if (lsfe.mSupportedFontNames.contains(lowName))
            return true;
        if (lsfe.mUnsupportedFontNames.contains(lowName))
            return false;

        // it takes time to create a font and call canDisplayUpTo, the result is cacheable.

        if (new Font(fontName, Font.PLAIN, 0).canDisplayUpTo(lmd.getRenderStr()) < 0) {
            lsfe.mSupportedFontNames.add(lowName);

            return true;
        } else {
            lsfe.mUnsupportedFontNames.add(lowName);

            return false;
        }
    }

    /** Used to avoid to instantiating TextRenderPartition and List */
    private List mMonoPartitionList;
    private TextRenderPartition mMonoPartition;

    public static final String SPACE_STR = " ";

    public static final char SPACE = ' ';

    /**
     * Shared across instances and not synchronized.
     */
    private static Map mLangSupportedFontsMap;

    private boolean mIsWestern;
    private boolean mIsCJ;

    private Document mDocument;

    private LangMetaData mLangMetaData;

    /**
     * This structure contains the font name which include the number of characters to be rendered.
     */
    public static class TextRenderPartition {
        public int mLen;
        public String mOverrideFontName;
    }

    /**
     * Information about whether a local fonts supports a text range or not. We store the information into this kind
     * of entries for better performance.
     */
    private static class LangSupportedFontsEntry {
        Set mSupportedFontNames = new HashSet();
        Set mUnsupportedFontNames = new HashSet();
    }
}
