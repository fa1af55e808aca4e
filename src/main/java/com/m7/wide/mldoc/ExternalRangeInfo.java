/*
 * Pairs an owner element's range with an external range and reports their union, passing the same
 * preallocated Range to union on each getRange call.
 */
package com.m7.wide.mldoc;

public class ExternalRangeInfo
{
    public Range mOwnerElemRange;
    public Range mExternalRange;
    private Range mRange;
    
    public ExternalRangeInfo(Range ownerElemRange, Range range) 
    {
        mOwnerElemRange = ownerElemRange;
        mExternalRange = range;
        mRange = new Range();
    }
    
    public Range getRange() 
    {
        return mOwnerElemRange.union(mExternalRange, mRange);
    }
}
