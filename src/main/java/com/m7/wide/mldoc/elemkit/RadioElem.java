package com.m7.wide.mldoc.elemkit;

public interface RadioElem
{
// todo: should have a valueUnchecked attribute
// todo: if valueUnchecked attribute not defiend
// todo: use false for boolean type and null for all other data types
}
