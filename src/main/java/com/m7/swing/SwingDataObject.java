/*
 * Pairs a data value with the string shown for it in Swing lists and combos. Equality and hash use
 * only the data. Ordering uses only the display string, ignoring case. Two objects can therefore
 * compare as 0 yet be unequal.
 */
package com.m7.swing;

import com.m7.util.ObjectUtil;

public class SwingDataObject implements Comparable
{
    private String mDisplayStr;
    private Object mDataObj;

    public SwingDataObject(Object obj, String displayStr)
    {
        mDataObj = obj;
        mDisplayStr = displayStr;
    }

    /**
     * Here the display string is also the data, so equality becomes plain string equality.
     */
    public SwingDataObject(String displayStr)
    {
        mDataObj = displayStr;
        mDisplayStr = displayStr;
    }

    public Object getData()                 { return mDataObj;          }
    public String getDisplayStr()           { return mDisplayStr;       }

    public String toString()                { return mDisplayStr;       }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof SwingDataObject))
            return false;

        return ObjectUtil.equalObjects(mDataObj,
                ((SwingDataObject)obj).mDataObj);
    }

    public int hashCode()
    {
        return (mDataObj == null) ? 0 : mDataObj.hashCode();
    }

    /**
     * Throws ClassCastException for anything that is not a SwingDataObject.
     */
    public int compareTo(Object o)
    {
        return mDisplayStr.compareToIgnoreCase(
                ((SwingDataObject)o).mDisplayStr);
    }
}
