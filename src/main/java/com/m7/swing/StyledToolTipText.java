/*
 * Builds the HTML string for a Swing tooltip in one growing buffer, which `toString` returns. By
 * default the buffer starts with an html/table prefix. Each append call passes its text through
 * `cleanup`, which either escapes it as plain text or keeps it as markup. That one path serves
 * plain text, styled and colored runs, text wrapped near 80 characters, and a two-column table
 * built from a map. Calls can be mixed in any order, and each adds to the end of the buffer.
 */
package com.m7.swing;

import com.m7.util.CollectionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StyledToolTipText
{
    /**
     * Only ever appended to. When built with enclosing on, its first content is `INITIAL_STR`,
     * which `toString` relies on to spot a tooltip with nothing added.
     */
    private StringBuffer mBuffer = new StringBuffer();

    private static final String INITIAL_STR =
            "<html><table cellspacing=5><tr><td>";

    /**
     * Count of visible characters after which `appendMultiLine` looks for a point to break the
     * line.
     */
    private static final int MAX_LINE_LEN = 80;

    // Text style flags
    public static final int BOLD = 0x01;
    /**
     * The flags are bits, so they combine with OR: BOLD|UNDERLINE is 5 and gives bold underlined
     * text.
     */
    public static final int ITALIC = 0x02;
    public static final int UNDERLINE = 0x04;

    public StyledToolTipText()
    {
        this(true);
    }

    /**
     * With false the buffer starts empty, so the result is a fragment with no opening html tag and
     * `toString` never blanks it.
     */
    public StyledToolTipText(final boolean encloseInHtml)
    {
        if (encloseInHtml)
        {
            mBuffer.append(INITIAL_STR);
        }
    }

    public StyledToolTipText(final String str)
    {
        this();

        this.append(str);
    }

    /**
     * Builds one table row per map entry, with keys in the order `CollectionUtil.sort` gives. Keys
     * are cast to String, and a null value shows as empty. An empty map adds no table at all. Each
     * name ends with a colon, added when missing, and is shown in a fixed color. Names and values
     * both go through escaping, while the table tags are kept as written.
     */
    public StyledToolTipText(Map props)
    {
        this();

        List names = CollectionUtil.sort(props.keySet());

        boolean isFirst = true;
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            String name = (String)iter.next();
            Object value = props.get(name);
            String valueStr = value != null ? value.toString() : "";

            // The table is opened lazily on the first entry, so `isFirst` also records whether any
            // row was written and whether the closing tag is needed.
            if (isFirst)
            {
                append("<table border=0 cellpadding=1>", true);
                isFirst = false;
            }

            append("<tr><td>", true);
            if (!name.endsWith(":"))
            {
                name = name + ':';
            }

            appendColored(name, "#00008B");
            append("</td><td>", true);
            append(valueStr);
            append("</td>", true);
        }

        if (!isFirst)
        {
            append("</table>", true);
        }
    }

    public void append(String str, boolean keepTags)
    {
        mBuffer.append(cleanup(str, keepTags));
    }

    public void append(String str)
    {
        append(str, false);
    }

    /**
     * Appends cleaned text and inserts `<br>` breaks to keep long text readable. Text of at most
     * 80 characters is appended unchanged. Longer text is copied one character at a time. Tags are
     * copied whole and do not count toward the line length. An entity such as `&nbsp;` counts as
     * six characters.
     */
    public void appendMultiLine(String str, boolean keepTags)
    {
        str = cleanup(str, keepTags);

        final int len = str.length();

        if (len <= MAX_LINE_LEN)
        {
            mBuffer.append(str);
            return;
        }

        int lineLen = 0;

        for (int i = 0; i < len; ++i)
        {
            char c = str.charAt(i);

            // With keepTags false, `cleanup` has already escaped every literal `<`, so any tag
            // found here is a `<br>` made from a newline.
            if (c == '<')
            {
                int endTagIndex;
                if ((endTagIndex = str.indexOf('>', i)) > 0)
                {
                    int tagLen = endTagIndex + 1 - i;
                    String toAppend = str.substring(i, endTagIndex + 1);
                    mBuffer.append(toAppend);
                    i += (tagLen - 1);

                    // An existing break starts a new line, so the count restarts there and no
                    // extra break is forced soon after.
                    if (toAppend.equals("<br>"))
                    {
                        lineLen = 0;
                    }

                    continue;
                }
            }

            lineLen++;
            mBuffer.append(c);

            if (lineLen >= MAX_LINE_LEN)
            {
                // The break happens only after a space or an escaped space, so a line can run past
                // the limit until the next one. A space that is the last character adds no trailing <br>.
                if ((c == ' ' || (c == ';' && str.startsWith("&nbsp;", i - 5))) && i != len - 1)
                {
                    newLine();
                    lineLen = 0;
                }
            }
        }
    }

    public void appendMultiLine(String str)
    {
        appendMultiLine(str, false);
    }

    /**
     * Opens the tags in the order bold, italic, underline, font, and closes them in reverse, so
     * they nest correctly. For example, flags 5 with color c gives `<b><u><font
     * color=c>text</font></u></b>`. The text itself is escaped, but the color is inserted exactly
     * as given.
     */
    public void appendStyled(String str, int nFlags, String color)
    {
        if ((nFlags & BOLD) != 0)
            mBuffer.append("<b>");

        if ((nFlags & ITALIC) != 0)
            mBuffer.append("<i>");

        if ((nFlags & UNDERLINE) != 0)
            mBuffer.append("<u>");

        if (color != null)
        {
            mBuffer.append("<font color=");
            mBuffer.append(color);
            mBuffer.append('>');
        }

        append(str);

        if (color != null)
            mBuffer.append("</font>");

        if ((nFlags & UNDERLINE) != 0)
            mBuffer.append("</u>");

        if ((nFlags & ITALIC) != 0)
            mBuffer.append("</i>");

        if ((nFlags & BOLD) != 0)
            mBuffer.append("</b>");
    }

    public void appendStyled(String str, int nFlags)
    {
        appendStyled(str, nFlags, null);
    }

    public void appendColored(String str, String color)
    {
        appendStyled(str, 0, color);
    }

    public void newLine()
    {
        mBuffer.append("<br>");
    }

    /**
     * A tooltip that never got past the html prefix returns an empty string rather than an empty
     * table.
     */
    public String toString()
    {
        String tmpStr = mBuffer.toString();
        if (tmpStr.equals(INITIAL_STR))
            tmpStr = "";

        return tmpStr;
    }

    /**
     * With keepTags, each run of tabs, CRs, LFs and spaces becomes one space and everything else
     * is copied. Without it, "a  b\r\n<" becomes "a&nbsp;&nbsp;b<br>&lt;".
     */
    private static String cleanup(String str, boolean keepTags)
    {
        int len = str.length();
        StringBuffer buffer = new StringBuffer(len);
        boolean lastIsSpace = false;

        for (int i = 0; i < len; i++)
        {
            char c = str.charAt(i);

            if (keepTags)
            {
                if (c == '\t' || c == '\r' || c == '\n' || c == ' ')
                {
                    if (lastIsSpace)
                        continue;
                    else
                    {
                        c = ' ';
                        lastIsSpace = true;
                    }
                }
                else
                    lastIsSpace = false;
            }
            else
            {
                if (c == ' ')
                {
                    buffer.append("&nbsp;");
                    continue;
                }
                else if (c == '\t')
                {
                    buffer.append("&nbsp;&nbsp;");
                    continue;
                }
                else if (c == '\n')
                {
                    buffer.append("<br>");
                    continue;
                }
                else if (c == '\r')
                {
                    continue;
                }
            }

            if (!keepTags)
            {
                switch (c)
                {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&#39;");
                    break;
                default:
                    buffer.append(c);
                    break;
                }
            }
            else
            {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }
}
