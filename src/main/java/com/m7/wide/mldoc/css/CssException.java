/*
 * Checked exception wrapping the cause of a style sheet failure.
 */
package com.m7.wide.mldoc.css;

/**
 * A style sheet or a style value could not be read or parsed.
 */
public class CssException extends Exception {
	public CssException(Throwable cause) {
		super(cause);
	}
}
