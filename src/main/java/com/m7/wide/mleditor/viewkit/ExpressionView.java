/*
 * Shows an expression element as a fixed icon; IconicView sizes and paints it from the image
 * ImageCache returns for this document and resource name.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.Image;

public class ExpressionView extends IconicView
{
	public ExpressionView(ExpressionElem elem, LineView parent)
	{
		super(elem, parent);
	}
    
    public Image getImage()
    {
        return ImageCache.getImage(getElement().getDocument(), EXPRESSION_ICON,
            ResourceKeys.baseClass());
    }
    
    private static final String EXPRESSION_ICON = "expression.gif";
}
