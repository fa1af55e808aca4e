package com.m7.util;

public class BeanUtil
{
    /**
     * Returns a readable Bean property name, dropping any package prefix of
     * the property name and separating words with spaces.
     *
     * @param propName  property name.
     * @return Display name of the property.
     */
    public static String getBeanPropDisplayName(String propName)
    {
        // Only the text after the last dot is kept. For example, "com.x.firstName" gives "First
        // Name", "myURLValue" gives "My URLValue", and "" or "a." gives "".
        int dotIndex = propName.lastIndexOf('.');
        if (dotIndex >= 0)
            propName = propName.substring(dotIndex + 1);

        StringBuffer buffer = new StringBuffer();
        int len = propName.length();
        for (int i = 0; i < len; i++)
        {
            char ch = propName.charAt(i);
            if (i == 0)
                ch = Character.toUpperCase(ch);
            else if (Character.isUpperCase(ch))
            {
                // A run of capitals stays together: a space is added only where an uppercase
                // letter follows a non-uppercase one. When i > 0 the buffer already holds at least
                // one char.
                if (!Character.isUpperCase(buffer.charAt(buffer.length() - 1)))
                    buffer.append(' ');
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }
}
