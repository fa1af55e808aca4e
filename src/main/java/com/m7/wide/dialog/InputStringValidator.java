package com.m7.wide.dialog;

/**
 * Passed to DialogManager.inputString to check the text the user enters.
 */
public interface InputStringValidator
{
	/**
	 * Takes a string and returns null if its valid or an appropriate error
	 * message otherwise
	 */
	public String isValid(String str);
}
