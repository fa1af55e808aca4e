package com.m7.wide.mldoc.elemkit;

/**
 * <code>DateValueRefOutElem</code> marker style interface for
 * elements that get their data bindings from a date.
 */
public interface DateValueRefOutElem extends ValueRefOutElem
{
}
