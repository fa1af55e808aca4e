package com.m7.swing;

/**
 * Supplies a help id for whatever object the caller passes as cell information.
 */
public interface HelpProvider
{
    /**
     * Gets the help id for the specified object.
     */
    public String  getHelpId(Object  cellInformation);
}
