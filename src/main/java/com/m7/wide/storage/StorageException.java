/*
 * Checked exception for storage failures, carrying either a message or a wrapped cause.
 */
package com.m7.wide.storage;

/**
 * The artifact store could not be opened, read or written.
 */
public class StorageException extends Exception {
	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}
}
