package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.AttributeValue;

/**
 * Implemented by any form textarea elem.
 */
public interface TextAreaElem
{
    /**
     * Returned as attribute values, not as parsed numbers.
     */
    public AttributeValue getColumns();
    public AttributeValue getRows(); 
}
