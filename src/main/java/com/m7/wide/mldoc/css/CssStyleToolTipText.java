package com.m7.wide.mldoc.css;

import com.m7.swing.StyledToolTipText;
import com.m7.util.ColorUtil;

import java.util.Iterator;

/** Prints out the CSS properties of a Css Style.
 */

public class CssStyleToolTipText extends StyledToolTipText
{

    public CssStyleToolTipText(CssStyle style)
    {
        // An empty style adds no content at all.
        Iterator iter = style.getAllProperties();
        if (!iter.hasNext())
            return;

        // This flag indicates whether <table> start tag needs to be printed out
        // when the first property is found.
        boolean isFirst = true;

        while (iter.hasNext())
        {
            CssProperty prop = (CssProperty) iter.next();
            // Could very well be a "dummy" prop created for editing

            CssPropertyValue cssValue = style.getPropertyValue(prop);
            if (cssValue == null)
                continue;

            String value = cssValue.toString();
            if (value == null)
                continue;

            // The table is opened only when the first printable property is found. If every value
            // is null, no table markup is written.
            if (isFirst)
            {
                append("<table border=0 cellpadding=1>", true);
                isFirst = false;
            }

            // put property name/value in one row

            append("<tr><td>", true);
            // Dummy properties created in editing mode are listed here too, under their raw names.
            appendColored(prop + ":", "#00008B");
            append("</td><td>", true);
            append(value);

            // If the value is a color string (e.g.:  #ff0000), we'd like to show
            // the corresponding color.

            if (prop == CssProperty.COLOR
                || prop == CssProperty.BACKGROUND_COLOR
                || prop == CssProperty.BORDER_COLOR)
            {
                append("   ");
                // The value text is followed by an extra cell filled with the color itself, as a
                // swatch.
                String colorStr = ColorUtil.getColorHexString(
                    ((ColorValue) cssValue).getColor());
                // We want the previous code to be 'append' instead of 'appendColored'
                // because we don't want the colored string to be expanded/enclosed into
                // two colored tags.
                append("</td><td bgcolor=" + colorStr + " color=" + colorStr + "> ----", true);
            }

            append("</td>", true);
        }

        // The table is closed only if it was opened.
        if (!isFirst)
            append("</table>", true);
    }
}
