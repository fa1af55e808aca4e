package com.m7.swing;

import javax.swing.Icon;

/**
 * Shows an object by its toString(), with no icon and no tooltip.
 */
public class DefaultLabelProvider implements LabelProvider
{
    public String  getText(Object  cellInformation)
    {
        return (cellInformation == null) ? "" : cellInformation.toString();
    }

    public Icon  getIcon(Object  cellInformation)
    {
        return null;
    }

    public String  getToolTipText(Object  cellInformation)
    {
        return null;
    }
}
