/*
 * Supplies the text, icon and tooltip for an outline node; this default delegates to the node,
 * returns no text, and can be replaced by a configured subclass.
 */
package com.m7.wide.docoutline;

import java.awt.Image;

// ***************************************************************
//  OutlineLabelProvider
// ---------------------------------------------------------------
/**
 * A class that computes the labels for an OutlineNode.
 *
 */
public class OutlineLabelProvider
{
    public OutlineLabelProvider()
    {
    }


    public String getText (OutlineNode node)
    {
        // Null tells OutlineTree's renderer to keep the default label, which is the node's
        // toString.
        return null;
    }


    public Image getImage (OutlineNode node)
    {
        return node.getImage();
    }


    public String getToolTipText (OutlineNode node)
    {
        return node.getToolTipText();
    }
}
