package com.m7.wide.mldoc.internal;

public class MutableCharacter
{
	public char value;

	/**
	 * Creates a new MutableCharacter object.
	 */
	public MutableCharacter()
	{
	}

	/**
	 * Creates a new MutableCharacter object.
	 *
	 * @param c the initial value.
	 */
	public MutableCharacter(char c)
	{
		value = c;
	}

	/**
	 * Creates a new MutableCharacter object.
	 *
	 * @param c the object whose value is copied.
	 */
	public MutableCharacter(MutableCharacter c)
	{
		value = c.value;
	}
}
