/*
 * Holds one boolean in a public field that callers can change.
 */
package com.m7.wide.mldoc.internal;

public class MutableBoolean
{
	public boolean value;

	public MutableBoolean()
	{
	}

	public MutableBoolean(boolean b)
	{
		value = b;
	}

	public MutableBoolean(MutableBoolean b)
	{
		value = b.value;
	}
}
