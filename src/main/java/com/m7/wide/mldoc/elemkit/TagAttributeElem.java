package com.m7.wide.mldoc.elemkit;

/**
 * Element representing a server tag attribute.
 */
public interface TagAttributeElem
{
    /**
     * Name of the server tag attribute this element represents.
     */
    public String getAttributeName();
}
