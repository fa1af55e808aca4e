/*
 * Resolves a CSS font-family value to a single usable font name. parseCss flattens the parser
 * value, which may be a nested list, into names in their declared order. It keeps the first name
 * that is either DEFAULT_FONT_NAME or is found in a lowercase-keyed map of installed families plus
 * the generic family aliases. That map is built on the first lookup and shared by all instances.
 * parseValueText quotes multi-word names before passing the text to GenericValue.
 */
package com.m7.wide.mldoc.css;

import com.m7.util.StringUtil;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

/** Font specified as font names.
  */
public class FontFamilyValue extends GenericValue
{
    public String getFontName ()
    {
        return mFontName;
    }


    public CssPropertyValue parseCss (CSSValue parserValue, CssProperty property)
    {
        // Uses the first name in the list that is the default font name or
        // a font available on the system.
        List names = new ArrayList();
        // Names keep their declared order, so the earlier names take priority.
        addFont(parserValue, names);

        String fontName = null;
        int count = names.size();
        for (int i = 0; i < count; i++)
        {
            String name = (String) names.get(i);

            // The default marker is compared exactly, with case, and is used as it is without a
            // system lookup.
            if (!name.equals(DEFAULT_FONT_NAME))
            {
                name = getValidFontName(name);
            }

            if (name != null)
            {
                fontName = name;
                break;
            }
        }

        // This returns null when no listed name is known, for example a list made only of
        // uninstalled fonts.
        if (fontName == null)
            return null;

        FontFamilyValue fv = new FontFamilyValue();
        fv.mFontName = fontName;
        return fv;
    }

    public CssPropertyValue parseValueText (String valueText, CssProperty property)
    {
        // Font names with multiple words are quoted.
        if (valueText.indexOf(' ') > 0)
        {
            // A space after the first character marks a multi-word name. Commas split a list, and
            // each piece is passed to StringUtil.quote with a double quote before the pieces are
            // joined again.
            if (valueText.indexOf(',') > 0)
            {
                // font name list.
                List names = StringUtil.strToList(valueText, ',');
                int count = names.size();
                for (int i = 0; i < count; i++)
                {
                    String name = StringUtil.quote((String) names.get(i), '"');
                    names.set(i, name);
                }
                valueText = StringUtil.listToStr(names, ',');
            }
            else
            {
                // single font name with multiple words
                valueText = StringUtil.quote(valueText, '"');
            }
        }
        // Text with no inner space, or with a space only at index 0, passes through unchanged.
        return super.parseValueText(valueText, property);
    }

    private static void addFont (CSSValue parserValue, List list)
    {
        // Value types other than primitive and list add no names.
        short valueType = parserValue.getCssValueType();
        if (valueType == CSSValue.CSS_PRIMITIVE_VALUE)
        {
            // single font name
            String fontName = CssParseUtil.getPrimitiveStringValue(parserValue);
            if (fontName != null)
                list.add(fontName);
        }
        else if (valueType == CSSValue.CSS_VALUE_LIST)
        {
            // a list of names
            CSSValueList vl = (CSSValueList) parserValue;
            int count = vl.getLength();
            for (int i = 0; i < count; i++)
            {
                addFont(vl.item(i), list);
            }
        }
    }

    private static String getValidFontName (String name)
    {
        // The map is filled once, on the first lookup by any instance.
        if (mSystemFontNames == null)
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] names = ge.getAvailableFontFamilyNames();

            mSystemFontNames = new HashMap();
            int count = names.length;
            for (int i = 0; i < count; i++)
            {
                String validName = names[ i ];
                // Keys are lowercased so that lookup ignores case. If two families differ only in
                // case, the later one in the array wins.
                mSystemFontNames.put(validName.toLowerCase(), validName);
            }

            // Mappings for the generic font families ("monospace", "sans-serif",
            // "cursive", "fantasy").
            mSystemFontNames.put("monospace", "Monospaced");
            // The alias entries are written after the installed fonts, so they replace any
            // installed family with the same lowercase name. "cursive" and "fantasy" both map to
            // Serif.
            mSystemFontNames.put("sans-serif", "SansSerif");
            mSystemFontNames.put("cursive", "Serif");
            mSystemFontNames.put("fantasy", "Serif");
        }

        // This returns null for an unknown name, and parseCss then moves on to the next candidate.
        return (String) mSystemFontNames.get(name.toLowerCase());
    }


    /** Name of font.
    */
    private String mFontName = DEFAULT_FONT_NAME;

    /** Mapping between lower-case names and their original names.
    * Initialized on demand.
    */
    private static Map mSystemFontNames;

    /**
     * This is also the initial value of mFontName.
     */
    public static final String DEFAULT_FONT_NAME = "m7-default-font";
}
