package com.m7.wide.mldoc.elemkit;

/**
 * <code>NumValueRefOutElem</code> marker style interface for
 * elements that get their data bindings from a number.
 */
public interface NumValueRefOutElem extends ValueRefOutElem
{
}
