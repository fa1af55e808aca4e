package com.m7.swing;

import javax.swing.Icon;

/**
 * Provides the text, icon and tooltip text shown for an object.
 *
 */

public interface LabelProvider
{
    /**
     * Gets the text corresponding to the specified object
     */
    public String  getText(Object  cellInformation);

    /**
     * Gets the icon corresponding to the specified object
     */
    public Icon  getIcon(Object  cellInformation);

    /**
     * Gets the tooltip text corresponding to the specified object
     */
    public String  getToolTipText(Object  cellInformation);
}
