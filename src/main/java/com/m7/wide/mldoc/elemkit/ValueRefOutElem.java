package com.m7.wide.mldoc.elemkit;

/**
 * Marker interface implemented by data output elements.
 */
public interface ValueRefOutElem
{
}
