/*
 * A mutable int holder whose public value can be set directly, copied from another holder, or
 * increased by a delta.
 */
package com.m7.wide.mldoc.internal;

public class MutableInteger
    {
        public int value;

        public MutableInteger()
            {
            }

        public MutableInteger(int newValue)
            {
            value = newValue;
            }

        public MutableInteger(MutableInteger other)
            {
            value = other.value;
            }

        public void add(int value)
            {
            this.value += value;
            }
    }
