package com.m7.wide.mldoc.intltext;

import com.m7.util.CharsetUtil;
import com.m7.util.OSUtil;
import com.m7.util.StringUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LangMetaData {

    public static final String WESTERN_LANG = "_western";

    public LangMetaData(String name) {
        mName = name;
    }

    public static LangMetaData getLangMetaData(String langName) {
        // Loaded once. A failed parse leaves both maps empty, and it is not retried, so every
        // lookup then returns null.
        if (mLangs == null)
            loadMetaData();

        return (LangMetaData)mLangs.get(langName);
    }

    /**
     * @return The language name related to the canonical charset name. Returns Null if not found.
     */
    public static String getLangByCharset(String charsetName) {
        if (mLangs == null)
            loadMetaData();

        // The map keys are canonical names, so aliases of the same charset resolve alike.
        charsetName = CharsetUtil.canonical(charsetName);

        if (charsetName != null)
            return (String)mCharsetMap.get(charsetName);
        else
            return null;
    }

    public String getName() {
        return mName;
    }

    public String getFontName() {
        return mFontName;
    }

    public String getRenderStr() {
        return mRenderStr;
    }

    /**
     * @return The default charset for the language. Since such a charset is guaranteed to be supported by the current
     *         JRE, you can safely construct a String object out of a byte[] object with this charset specified.
     */
    public String getDefaultCharset() {
        return mDefaultCharset;
    }

    private static void loadMetaData() {
        // The maps are assigned before parsing, so a failure still counts as loaded.
        mLangs = new HashMap();
        mCharsetMap = new HashMap();

        File langFile = new File(WideEnv.getEnv().getDataFolder(), "lang.xml");
        Element rootNode;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities are never resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            rootNode = builder.parse(langFile).getDocumentElement();
        } catch (Exception e) {
            LogMgr.getUnhandledExceptionLogger().error("exception while parsing the languages metadata:", e);
            return;
        }

        // Matches lang elements at any depth. A duplicate name replaces the earlier entry.
        NodeList nodeList = rootNode.getElementsByTagName("lang");
        int count = nodeList.getLength();

        for (int i = 0; i < count; i++) {
            Element langElem = (Element)nodeList.item(i);
            LangMetaData lmd = parseLangMetaData(langElem);
            mLangs.put(lmd.getName(), lmd);
        }
    }

    private static LangMetaData parseLangMetaData(Element langElem) {
        final String langName = XmlUtil.getElemAttrValue(langElem, "name");
        assert (langName != null);

        LangMetaData lmd = new LangMetaData(langName);
        final String currPlatform = System.getProperty("os.name");
        NodeList nodeList;
        Element elem;
        String tmpS;
        int i, count;

        nodeList = langElem.getElementsByTagName("fonts");
        count = nodeList.getLength();
        for (i = 0; i < count; i++) {
            elem = (Element)nodeList.item(i);

            String platform = XmlUtil.getElemAttrValue(elem, "platform");
            assert (platform != null);

            // Substring match against os.name, so a platform value of "Windows" matches any
            // Windows version name.
            if (currPlatform.indexOf(platform) >= 0) {
                tmpS = XmlUtil.getTagText(elem);
                // selects the first existing font from the list
                List names = StringUtil.strToList(tmpS, ',', true);
                int fontCount = names.size();
                int j = 0;

                while (j < fontCount) {
                    String fontName = (String)names.get(j);

                    if (fontExists(fontName)) {
                        lmd.mFontName = fontName;
                        break;
                    }
                    ++j;
                }

                // Only the first matching fonts element is used, even when none of its fonts is
                // installed.
                break;
            }
        }
        if (lmd.mFontName == null)
            // no listed font is available on this platform
            lmd.mFontName = OSUtil.isLinux() ? "SansSerif" : "Serif";

        nodeList = langElem.getElementsByTagName("charset");
        count = nodeList.getLength();
        assert (count != 0);

        for (i = 0; i < count; i++) {
            Element charsetElem = (Element)nodeList.item(i);
            String charsetName = XmlUtil.getTagText(charsetElem);

            // A charset listed under several languages maps to the last one parsed.
            String canonicalCharsetName = CharsetUtil.canonical(charsetName);
            if (canonicalCharsetName != null) {
                mCharsetMap.put(canonicalCharsetName, langName);
                if (lmd.mDefaultCharset == null)
                    lmd.mDefaultCharset = charsetName;
            } else {
                LogMgr.getInfoLogger().info("The charset '" + charsetName + "' was not found in the current JRE.");
            }
        }

        assert (lmd.mDefaultCharset != null);

        // Every language except the western one needs a render string, which is used to test font
        // coverage.
        lmd.mRenderStr = XmlUtil.getTagText(langElem, "render-str");
        assert (langName.equals(WESTERN_LANG) || (lmd.mRenderStr != null));

        return lmd;
    }

    public static boolean fontExists(String fName) {
        // Family names are read once per JVM; fonts installed later are not seen. Matching is
        // exact and case-sensitive.
        if (mFontNames == null) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] names = ge.getAvailableFontFamilyNames();
            mFontNames = new HashSet(names.length);
            for (int i = 0; i < names.length; i++)
                mFontNames.add(names[i]);
        }

        return mFontNames.contains(fName);
    }

    private static Map mLangs;
    private static Map mCharsetMap;
    private static Set mFontNames;

    /**
     * Name of the language.
     */
    private String mName;

    /**
     * Default font name to be used to render the content written in the language.
     */
    private String mFontName;

    /**
     * Name of the default charset used by the language. The default charset is guaranteed to be supported by the
     * current JRE.
     */
    private String mDefaultCharset;

    /**
     * Some characters to be used to determine a so-called "persona-character" for the language. The notion of persona
     * character is used as a totem for all the characters of this language.
     *
     * With such a totem character, for a given font, we can test whether it supports the language quickly.
     */
    private String mRenderStr;
}
