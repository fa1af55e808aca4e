package com.m7.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * String helpers: splitting and joining lists, replacing, quoting, padding and cutting.
 */
public class StringUtil
{
    /**
     * Splits a string at each separator. Empty entries are kept, so "a^^b^" gives four entries.
     *
     * @return null for a null string, an empty list for an empty one.
     */
    public static List<String> strToList(String str, char sep)
    {
        return strToList(str, sep, false);
    }

    /**
     * Splits a string at each separator, trimming each entry when trim is true.
     *
     * @return null for a null string, an empty list for an empty (or, with trim, blank) one.
     */
    public static List<String> strToList(String str, char sep, boolean trim)
    {
        if (str == null)
            return null;
        List<String> list = new ArrayList<String>();
        if ((trim ? str.trim() : str).length() == 0)
            return list;
        int start = 0;
        while (true)
        {
            int end = str.indexOf(sep, start);
            String item = str.substring(start, end < 0 ? str.length() : end);
            list.add(trim ? item.trim() : item);
            if (end < 0)
                break;
            start = end + 1;
        }
        return list;
    }

    /**
     * Splits "key1:value1,key2:value2" into a map, with keySep between key and value and pairSep
     * between pairs. Keys and values are trimmed; a pair without keySep maps its key to "".
     */
    public static Map strToMap(String str, char keySep, char pairSep)
    {
        Map map = new HashMap();
        List<String> pairs = strToList(str, pairSep, true);
        if (pairs == null)
            return map;
        for (String pair : pairs)
        {
            if (pair.length() == 0)
                continue;
            int i = pair.indexOf(keySep);
            if (i < 0)
                map.put(pair, "");
            else
                map.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
        }
        return map;
    }

    /**
     * Joins the entries' strings with the separator.
     *
     * @return null for a null or empty list.
     */
    public static String listToStr(List list, char sep)
    {
        return listToStr(list, String.valueOf(sep));
    }

    /**
     * Joins the entries' strings with the separator.
     *
     * @return null for a null or empty list.
     */
    public static String listToStr(List list, String sep)
    {
        if (list == null || list.isEmpty())
            return null;
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            buffer.append(iter.next());
            if (iter.hasNext())
                buffer.append(sep);
        }
        return buffer.toString();
    }

    /**
     * Replaces every occurrence of pattern; a null replacement removes them.
     *
     * @return null for a null string.
     */
    public static String strReplaceAll(String str, String pattern, String replacement)
    {
        if (str == null || pattern == null || pattern.length() == 0)
            return str;
        return str.replace(pattern, replacement == null ? "" : replacement);
    }

    /**
     * Replaces every occurrence of pattern, as strReplaceAll.
     */
    public static String strReplace(String str, String pattern, String replacement)
    {
        return strReplaceAll(str, pattern, replacement);
    }

    /**
     * Cuts the string to at most maxLen characters (none when maxLen is not positive).
     */
    public static String truncate(String str, int maxLen)
    {
        if (str == null || str.length() <= maxLen)
            return str;
        return str.substring(0, Math.max(0, maxLen));
    }

    /**
     * Replaces each run of white space with one space and trims the ends.
     */
    public static String collapseWhiteSpaces(String str)
    {
        if (str == null)
            return null;
        return str.trim().replaceAll("\\s+", " ");
    }

    /**
     * @return the index of the first character at or after start that is not white space, or the
     *         string's length when there is none.
     */
    public static int skipWhiteSpaces(String str, int start)
    {
        int i = start;
        while (i < str.length() && Character.isWhitespace(str.charAt(i)))
            i++;
        return i;
    }

    /**
     * Surrounds the string with the quote character, unless it is already so surrounded.
     */
    public static String quote(String str, char quote)
    {
        if (str == null)
            return null;
        if (str.length() >= 2 && str.charAt(0) == quote && str.charAt(str.length() - 1) == quote)
            return str;
        return quote + str + quote;
    }

    /**
     * @return the string with its first character in upper case.
     */
    public static String initUpper(String str)
    {
        if (str == null || str.length() == 0)
            return str;
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * @return null for a null, empty or blank string, else the string itself.
     */
    public static String nullIfEmpty(String str)
    {
        return (str == null || str.trim().length() == 0) ? null : str;
    }

    /**
     * Pads the string on the left with the character up to the given length.
     */
    public static String padLeft(String str, char pad, int len)
    {
        if (str.length() >= len)
            return str;
        return repeat(pad, len - str.length()) + str;
    }

    /**
     * @return a string of count times the character.
     */
    public static String repeat(char c, int count)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++)
            buffer.append(c);
        return buffer.toString();
    }

    /**
     * Compares an object's string form with a string; null matches only null.
     */
    public static boolean compareAsStrings(Object obj, String str)
    {
        if (obj == null || str == null)
            return obj == null && str == null;
        return obj.toString().equals(str);
    }

    /**
     * Shows control characters in escaped form (new line as \n, tab as \t, others as \\uXXXX), for
     * debug output.
     */
    public static String getVisibleString(String str)
    {
        if (str == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == '\n')
                buffer.append("\\n");
            else if (c == '\r')
                buffer.append("\\r");
            else if (c == '\t')
                buffer.append("\\t");
            else if (c < ' ')
                buffer.append("\\u").append(StringUtil.padLeft(Integer.toHexString(c), '0', 4));
            else
                buffer.append(c);
        }
        return buffer.toString();
    }
}
