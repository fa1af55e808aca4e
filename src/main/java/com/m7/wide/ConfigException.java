/*
 * Checked exception for configuration failures. It is built from a message, a cause, or both, so
 * callers must catch or declare it.
 */
package com.m7.wide;

/**
 * A configuration (metadata, tag library, action or project setting) that cannot be read or used.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
