/*
 * Interface for elements reporting one of three button kinds: generic, submit or reset.
 */
package com.m7.wide.mldoc.elemkit;

public interface ButtonElem
{
	public static final int GENERIC_BUTTON = 1;
	public static final int SUBMIT_BUTTON = 2;
	public static final int RESET_BUTTON = 3;

	public int getButtonType();
}
