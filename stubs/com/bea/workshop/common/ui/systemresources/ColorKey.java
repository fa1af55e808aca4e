// Stand-in for com.bea.workshop's ColorKey: an RGB value whose SWT Color is made once and shared.
package com.bea.workshop.common.ui.systemresources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorKey
{
	private static final Map COLORS = new HashMap();

	private final RGB mRgb;

	public ColorKey(int red, int green, int blue)
	{
		mRgb = new RGB(red, green, blue);
	}

	public Color getColor()
	{
		synchronized (COLORS)
		{
			Color color = (Color)COLORS.get(mRgb);
			if (color == null || color.isDisposed())
			{
				color = new Color(Display.getDefault(), mRgb);
				COLORS.put(mRgb, color);
			}
			return color;
		}
	}
}
