package com.m7.util;

import java.nio.charset.Charset;

/**
 * Charset helpers.
 */
public class CharsetUtil
{
    /**
     * @return the canonical name of the charset that the name (or alias) stands for, or null when
     *         the name is null or not a charset that this runtime supports.
     */
    public static String canonical(String charsetName)
    {
        if (charsetName == null)
            return null;
        try
        {
            return Charset.forName(charsetName.trim()).name();
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
