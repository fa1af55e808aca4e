/*
 * Base for inline views shown as a single image: content width and height are the image's size,
 * and painting draws it at the content box origin, so getImage must not return null.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.InlineTagView;
import com.m7.wide.mleditor.LineView;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public abstract class IconicView extends InlineTagView
{
	public IconicView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}
    
    public abstract Image getImage();

	public int getContentWidth()
	{
		return getImage().getWidth(null);
	}

	public int getContentHeight()
	{
		return getImage().getHeight(null);
	}

	public void paintContent(Rectangle contentBox, Graphics g)
	{
		SwingUtil.paintImage(getImage(), g, contentBox.x, contentBox.y);
	}
}
