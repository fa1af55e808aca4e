package com.m7.util;

/**
 * Interface for text field listener
 */
public interface TextFieldListener {
    /**
     * Receives the field's entire current text, never null when fired by SwingUtil.
     */
    public void textChanged(String changed);
}
