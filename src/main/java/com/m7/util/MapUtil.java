package com.m7.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil
{
    /**
     * @return the value of the first key that equals the given one ignoring case, or null.
     */
    public static Object getIgnoreCase(Map map, String key)
    {
        if (map == null)
            return null;
        Object value = map.get(key);
        if (value != null)
            return value;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase(key))
                return entry.getValue();
        }
        return null;
    }
}
