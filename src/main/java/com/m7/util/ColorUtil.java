package com.m7.util;

import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssProperty;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains utilities for Java colors.
 */
public class ColorUtil
{
    // -------------------------------------------------------------------------
    // Public methods
    
    
    /**
     * Returns the Color object for the given color input.
     *
     * @param colorStr
     *            a Color input such as "blue", "#0000ff", "rgb(...)".
     * @return corresponding Color object
     */
    public static Color parseColor(String colorStr)
    {
        // The order matters: names first, then hex, then rgb(...). Checking names first means a
        // word is never decoded as digits. A null colorStr throws NullPointerException in
        // getColorByName.
        Color color = getColorByName(colorStr);
        if (color == null)
        {
            color = getColorByHexString(colorStr);
            if (color == null)
            {
                // Only text starting with "rgb" reaches the CSS parser. Any other input that is
                // neither a name nor hex returns null.
                if (colorStr.startsWith("rgb"))
                {
                    ColorValue colorValue =
                            (ColorValue) CssProperty.COLOR.parseValueText(colorStr);
                    // If the CSS parser yields null, the result stays null.
                    if (colorValue != null)
                        color = colorValue.getColor();
                }
            }
        }
        return color;
    }


    /**
     * Returns a Color object for the given color name. The name is looked up,
     * ignoring case, in the map of predefined colors.
     *
     * @param colorName
     *            standard name of color.
     * @return corresponding <code>Color</code> object or null if no matching
     *         Color.
     */
    public static Color getColorByName(String colorName)
    {
        // The input is lowercased, so "Blue" and "BLUE" both match. Every key in the map is
        // lowercase. A null name throws NullPointerException.
        Integer rgbValue = (Integer) getColorMap().get(colorName.toLowerCase());
        if (rgbValue != null)
            return new Color(rgbValue.intValue());
        return null;
    }


    /**
     * Returns the name of a color, if the color is one of the predefined colors
     * in the standard color map.
     *
     * @param color
     *            a color.
     * @return standard color name if color is one of the predefined colors.
     */
    public static String getColorName(Color color)
    {
        // Masking with 0x00ffffff drops alpha, so a translucent color still matches its name. For
        // example, 0x800000ff becomes 0x0000ff, which is "blue".
        int rgb = color.getRGB() & 0x00ffffff;
        // Some names share an RGB value, such as aqua and cyan, or fuchsia and magenta. HashMap
        // iteration order is unspecified, so which of them is returned is not fixed.
        for (Iterator iter = getColorMap().entrySet().iterator(); iter
                .hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer namedRgb = (Integer) entry.getValue();
            if (namedRgb.intValue() == rgb)
                return (String) entry.getKey();
        }
        return null;
    }


    /**
     * Returns a Color object for the given color input.
     *
     * @param value
     *            a color value string.
     * @return corresponding <code>Color</code> object or null if value doesn't
     *         represent a Color.
     */
    public static Color getColorByHexString(String value)
    {
        String hexValue = null;
        if (value.startsWith("#"))
            hexValue = value.substring(1);
        else
            hexValue = value;
        // Short input is padded with leading zeros to six digits. So "#fff" decodes as 0x000fff,
        // not white, and "#" alone decodes as black.
        hexValue = "0x" + StringUtil.padLeft(hexValue, '0', 6);
        Color c = null;
        try
        {
            // Color.decode accepts the "0x" prefix. Non-hex text, such as a color name that missed
            // the lookup, throws NumberFormatException and yields null.
            c = Color.decode(hexValue);
        }
        catch (NumberFormatException e)
        {
            // Not a hex color; null is returned.
        }
        return c;
    }

    
    /**
     * Returns a string representation of the given color. If the color is a
     * predefined color, then the predefined name is returned, else it is
     * represented as a hex value.
     *
     * @param c
     *            a color.
     * @return string representation of color.
     */
    public static String getColorStr(Color c)
    {
        String colorStr = getColorName(c);
        // Either form parses back through parseColor to the same RGB. Alpha is lost in both.
        if (colorStr == null)
            colorStr = getColorHexString(c);
        return colorStr;
    }

    
    /**
     * Returns the hex string representation of the given color.
     *
     * @param c
     *            a color.
     * @return hex string such as #ffffff.
     */
    public static String getColorHexString(Color c)
    {
        // Alpha is dropped so the result is always six hex digits. toHexString omits leading
        // zeros, so 0x0000ff gives "ff", which is padded to "#0000ff".
        int rgb = c.getRGB() & 0x00ffffff;
        String s = Integer.toHexString(rgb);
        s = "#" + StringUtil.padLeft(s, '0', 6);
        return s;
    }

    
    /**
     * Returns a collection of the names of all predefined colors.
     *
     * @return collection of the names of all predefined colors.
     */
    public static Collection getColorNames()
    {
        // Returns the live key set of the shared map. Removing a name from it removes that color
        // for every caller.
        return getColorMap().keySet();
    }
    

    // -------------------------------------------------------------------------
    // Private methods
    
    
    /**
     * Initialize the color map, if needed.
     */
    private static synchronized Map getColorMap()
    {
        // Built on first call and reused afterwards. All public lookups go through here rather
        // than reading mColorMap directly; synchronized, so that no thread gets the map while
        // another is still filling it.
        if (mColorMap != null)
            return mColorMap;

        // Map a Color Name to an RGB value.  This is not included in the Color
        // class.
        mColorMap = new HashMap(139);
        mColorMap.put("aliceblue", new Integer(0xf0f8ff));
        mColorMap.put("antiquewhite", new Integer(0xfaebd7));
        mColorMap.put("aqua", new Integer(0x00ffff));
        mColorMap.put("aquamarine", new Integer(0x7fffd4));
        mColorMap.put("azure", new Integer(0xf0ffff));
        mColorMap.put("beige", new Integer(0xf5f5dc));
        mColorMap.put("bisque", new Integer(0xffe4c4));
        mColorMap.put("black", new Integer(0x000000));
        mColorMap.put("blanchedalmond", new Integer(0xffebcd));
        mColorMap.put("blue", new Integer(0x0000ff));
        mColorMap.put("blueviolet", new Integer(0x8a2be2));
        mColorMap.put("brown", new Integer(0xa52a2a));
        mColorMap.put("burlywood", new Integer(0xdeb887));
        mColorMap.put("cadetblue", new Integer(0x5f9ea0));
        mColorMap.put("chartreuse", new Integer(0x7fff00));
        mColorMap.put("chocolate", new Integer(0xd2691e));
        mColorMap.put("coral", new Integer(0xff7f50));
        mColorMap.put("cornflowerblue", new Integer(0x6495ed));
        mColorMap.put("cornsilk", new Integer(0xfff8dc));
        mColorMap.put("crimson", new Integer(0xdc143c));
        mColorMap.put("cyan", new Integer(0x00ffff));
        mColorMap.put("darkblue", new Integer(0x00008b));
        mColorMap.put("darkcyan", new Integer(0x008b8b));
        mColorMap.put("darkgoldenrod", new Integer(0xb8860b));
        mColorMap.put("darkgray", new Integer(0xa9a9a9));
        mColorMap.put("darkgreen", new Integer(0x006400));
        mColorMap.put("darkkhaki", new Integer(0xbdb76b));
        mColorMap.put("darkmagenta", new Integer(0x8b008b));
        mColorMap.put("darkolivegreen", new Integer(0x556b2f));
        mColorMap.put("darkorange", new Integer(0xff8c00));
        mColorMap.put("darkorchid", new Integer(0x9932cc));
        mColorMap.put("darkred", new Integer(0x8b0000));
        mColorMap.put("darksalmon", new Integer(0xe9967a));
        mColorMap.put("darkseagreen", new Integer(0x8fbc8f));
        mColorMap.put("darkslateblue", new Integer(0x483d8b));
        mColorMap.put("darkslategray", new Integer(0x2f4f4f));
        mColorMap.put("darkturquoise", new Integer(0x00ced1));
        mColorMap.put("darkviolet", new Integer(0x9400d3));
        mColorMap.put("deeppink", new Integer(0xff1493));
        mColorMap.put("deepskyblue", new Integer(0x00bfff));
        mColorMap.put("dimgray", new Integer(0x696969));
        mColorMap.put("dodgerblue", new Integer(0x1e90ff));
        mColorMap.put("firebrick", new Integer(0xb22222));
        mColorMap.put("floralwhite", new Integer(0xfffaf0));
        mColorMap.put("forestgreen", new Integer(0x228b22));
        mColorMap.put("fuchsia", new Integer(0xff00ff));
        mColorMap.put("gainsboro", new Integer(0xdcdcdc));
        mColorMap.put("ghostwhite", new Integer(0xf8f8ff));
        mColorMap.put("goldenrod", new Integer(0xdaa520));
        mColorMap.put("gray", new Integer(0x808080));
        mColorMap.put("green", new Integer(0x008000));
        mColorMap.put("greenyellow", new Integer(0xadff2f));
        mColorMap.put("honeydew", new Integer(0xf0fff0));
        mColorMap.put("hotpink", new Integer(0xff69b4));
        mColorMap.put("indianred", new Integer(0xcd5c5c));
        mColorMap.put("indigo", new Integer(0x4b0082));
        mColorMap.put("ivory", new Integer(0xfffff0));
        mColorMap.put("khaki", new Integer(0xf0e68c));
        mColorMap.put("lavender", new Integer(0xe6e6fa));
        mColorMap.put("lavenderblush", new Integer(0xfff0f5));
        mColorMap.put("lawngreen", new Integer(0x7cfc00));
        mColorMap.put("lemonchiffon", new Integer(0xfffacd));
        mColorMap.put("lightblue", new Integer(0xadd8e6));
        mColorMap.put("lightcoral", new Integer(0xf08080));
        mColorMap.put("lightcyan", new Integer(0xe0ffff));
        mColorMap.put("lightgoldenrodyellow", new Integer(0xfafad2));
        mColorMap.put("lightgreen", new Integer(0x90ee90));
        mColorMap.put("lightgrey", new Integer(0xd3d3d3));
        mColorMap.put("lightpink", new Integer(0xffb6c1));
        mColorMap.put("lightsalmon", new Integer(0xffa07a));
        mColorMap.put("lightseagreen", new Integer(0x20b2aa));
        mColorMap.put("lightskyblue", new Integer(0x87cefa));
        mColorMap.put("lightslategray", new Integer(0x778899));
        mColorMap.put("lightsteelblue", new Integer(0xb0c4de));
        mColorMap.put("lightyellow", new Integer(0xffffe0));
        mColorMap.put("lime", new Integer(0x00ff00));
        mColorMap.put("limegreen", new Integer(0x32cd32));
        mColorMap.put("linen", new Integer(0xfaf0e6));
        mColorMap.put("magenta", new Integer(0xff00ff));
        mColorMap.put("maroon", new Integer(0x800000));
        mColorMap.put("mediumaquamarine", new Integer(0x66cdaa));
        mColorMap.put("mediumblue", new Integer(0x0000cd));
        mColorMap.put("mediumorchid", new Integer(0xba55d3));
        mColorMap.put("mediumpurple", new Integer(0x9370db));
        mColorMap.put("mediumseagreen", new Integer(0x3cb371));
        mColorMap.put("mediumslateblue", new Integer(0x7b68ee));
        mColorMap.put("mediumspringgreen", new Integer(0x00fa9a));
        mColorMap.put("mediumturquoise", new Integer(0x48d1cc));
        mColorMap.put("mediumvioletred", new Integer(0xc71585));
        mColorMap.put("midnightblue", new Integer(0x191970));
        mColorMap.put("mintcream", new Integer(0xf5fffa));
        mColorMap.put("mistyrose", new Integer(0xffe4e1));
        mColorMap.put("moccasin", new Integer(0xffe4b5));
        mColorMap.put("navajowhite", new Integer(0xffdead));
        mColorMap.put("navy", new Integer(0x000080));
        mColorMap.put("oldlace", new Integer(0xfdf5e6));
        mColorMap.put("olive", new Integer(0x808000));
        mColorMap.put("olivedrab", new Integer(0x6b8e23));
        mColorMap.put("orange", new Integer(0xffa500));
        mColorMap.put("orangered", new Integer(0xff4500));
        mColorMap.put("orchid", new Integer(0xda70d6));
        mColorMap.put("palegoldenrod", new Integer(0xeee8aa));
        mColorMap.put("palegreen", new Integer(0x98fb98));
        mColorMap.put("paleturquoise", new Integer(0xafeeee));
        mColorMap.put("palevioletred", new Integer(0xdb7093));
        mColorMap.put("papayawhip", new Integer(0xffefd5));
        mColorMap.put("peachpuff", new Integer(0xffdab9));
        mColorMap.put("peru", new Integer(0xcd853f));
        mColorMap.put("pink", new Integer(0xffc0cb));
        mColorMap.put("plum", new Integer(0xdda0dd));
        mColorMap.put("powderblue", new Integer(0xb0e0e6));
        mColorMap.put("purple", new Integer(0x800080));
        mColorMap.put("red", new Integer(0xff0000));
        mColorMap.put("rosybrown", new Integer(0xbc8f8f));
        mColorMap.put("royalblue", new Integer(0x4169e1));
        mColorMap.put("saddlebrown", new Integer(0x8b4513));
        mColorMap.put("salmon", new Integer(0xfa8072));
        mColorMap.put("sandybrown", new Integer(0xf4a460));
        mColorMap.put("seagreen", new Integer(0x2e8b57));
        mColorMap.put("seashell", new Integer(0xfff5ee));
        mColorMap.put("sienna", new Integer(0xa0522d));
        mColorMap.put("silver", new Integer(0xc0c0c0));
        mColorMap.put("skyblue", new Integer(0x87ceeb));
        mColorMap.put("slateblue", new Integer(0x6a5acd));
        mColorMap.put("slategray", new Integer(0x708090));
        mColorMap.put("snow", new Integer(0xfffafa));
        mColorMap.put("springgreen", new Integer(0x00ff7f));
        mColorMap.put("steelblue", new Integer(0x4682b4));
        mColorMap.put("tan", new Integer(0xd2b48c));
        mColorMap.put("teal", new Integer(0x008080));
        mColorMap.put("thistle", new Integer(0xd8bfd8));
        mColorMap.put("tomato", new Integer(0xff6347));
        mColorMap.put("turquoise", new Integer(0x40e0d0));
        mColorMap.put("violet", new Integer(0xee82ee));
        mColorMap.put("wheat", new Integer(0xf5deb3));
        mColorMap.put("white", new Integer(0xffffff));
        mColorMap.put("whitesmoke", new Integer(0xf5f5f5));
        mColorMap.put("yellow", new Integer(0xffff00));
        mColorMap.put("yellowgreen", new Integer(0x9acd32));

        return mColorMap;
    }

    
    // -------------------------------------------------------------------------
    // Static variables.

    
    private static Map mColorMap;
}
