package com.m7.wide.mldoc.elemkit;

/**
 * Declares no members; classes implement it only as a type marker.
 */
public interface CheckBoxElem
{
// todo: should have a valueUnchecked attribute
// todo: if valueUnchecked attribute not defiend
// todo: use false for boolean type and null for all other data types
}
