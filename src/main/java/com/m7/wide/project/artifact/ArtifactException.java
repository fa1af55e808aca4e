/*
 * Checked exception for artifact failures, carrying either a message or a wrapped cause.
 */
package com.m7.wide.project.artifact;

/**
 * An artifact could not be read, stored or resolved.
 */
public class ArtifactException extends Exception {
	public ArtifactException(String message) {
		super(message);
	}

	public ArtifactException(Throwable cause) {
		super(cause);
	}
}
