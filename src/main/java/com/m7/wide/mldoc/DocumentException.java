/*
 * Checked failure of document creation, carrying either a message or the underlying cause.
 */
package com.m7.wide.mldoc;

/**
 * A document could not be created or loaded.
 */
public class DocumentException extends Exception {
	public DocumentException(String message) {
		super(message);
	}

	public DocumentException(Throwable cause) {
		super(cause);
	}
}
