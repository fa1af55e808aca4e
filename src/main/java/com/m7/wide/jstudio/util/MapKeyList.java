package com.m7.wide.jstudio.util;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.tagedit.ElemToolTipText;

import java.util.Map;

/**
 * MapKeyList is a CollectionList containing the keys of a Map. It
 * will return a tool tip for documents when displayed in a 
 * JList.
 */
public class MapKeyList extends CollectionList
{

    private Map mMap;

    public MapKeyList(Map map)
    {
        // A null map throws here, since keySet() is called on it.
        super(map.keySet());
        mMap = map;
    }

    public Map getMap()
    {
        return mMap;
    }

    public void setMap(Map map)
    {
        // The list is switched to the new key set before mMap changes. Tooltips always look up
        // values in mMap.
        super.setCollection(map.keySet());
        mMap = map;
    }

    protected String getToolTipText(Object obj)
    {
        // A missing key gives null here, which also falls through to the default tooltip.
        Object value = mMap.get(obj);
        if (value instanceof DocumentElement)
        {
            return new ElemToolTipText((DocumentElement)value).toString();
        } else {
            return super.getToolTipText(obj);
        }
    }
}
