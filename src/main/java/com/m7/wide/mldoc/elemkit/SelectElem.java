package com.m7.wide.mldoc.elemkit;

/**
 * Implemented by select-type elements.
 */
public interface SelectElem
{
    /**
     * Size used when rendering the select element.
     */
    public int getRenderingSize();
}
