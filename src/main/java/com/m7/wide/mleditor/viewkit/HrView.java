/*
 * Draws a horizontal rule as a filled rectangle over its content box, unless a CSS border width is
 * set.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mleditor.InlineTagView;
import com.m7.wide.mleditor.LineView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class HrView extends InlineTagView
{
	public HrView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}

	/**
	 * Takes the top and bottom border widths off the inherited height and clamps at zero: 10 with
	 * borders 3 and 3 gives 4.
	 */
	public int getContentHeight()
	{
		int height = super.getContentHeight();
		assert height >= 0;

		ViewInsets vi = ViewInsetsPool.borrow();
		getVerticalInsets(vi, null, true);
		height -= vi.mBorderTop + vi.mBorderBottom;
		ViewInsetsPool.free(vi);

		if (height < 0)
			height = 0;

		return height;
	}

	public void paintContent(Rectangle contentBox, Graphics g)
	{
		CssStyle cssStyle = getElement().getCssStyle();
		// With a border width set, nothing is filled here; without a CSS color, the fill is green.
		if (cssStyle.getBorderWidth() != null)
			return;

		ColorValue cv = cssStyle.getColor();
		if (cv != null)
		{
			g.setColor(cv.getColor());
		}
		else
		{
			g.setColor(Color.GREEN);
		}
		g.fillRect(contentBox.x, contentBox.y, contentBox.width,
			contentBox.height);
	}

	
}
