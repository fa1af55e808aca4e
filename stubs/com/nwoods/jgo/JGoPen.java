// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: how lines are drawn.
package com.nwoods.jgo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * A line's style, width and colour. The style is a 16-bit dash pattern, one bit a unit of the
 * line's width, drawn where set: 0xFFFF is a solid line, 0 draws nothing.
 */
public class JGoPen {
	private final int mStyle;
	private final int mWidth;
	private final Color mColor;

	public JGoPen(int style, int width, Color color) {
		mStyle = style & 0xFFFF;
		mWidth = Math.max(1, width);
		mColor = color;
	}

	public Color getColor() {
		return mColor;
	}

	/** The stroke for the pattern, or null when it draws nothing. */
	Stroke getStroke() {
		if (mStyle == 0)
			return null;
		if (mStyle == 0xFFFF)
			return new BasicStroke(mWidth);
		// runs of equal bits, starting with a set bit, give the dash lengths
		int start = 15;
		while (((mStyle >> start) & 1) == 0)
			start--;
		float[] dash = new float[16];
		int n = 0;
		int run = 0;
		int bit = 1;
		for (int i = 0; i < 16; i++) {
			int b = (mStyle >> ((start - i + 16) % 16)) & 1;
			if (b != bit) {
				dash[n++] = run * mWidth;
				run = 0;
				bit = b;
			}
			run++;
		}
		dash[n++] = run * mWidth;
		if (n % 2 == 1)
			dash[n++] = 0;
		float[] d = new float[n];
		System.arraycopy(dash, 0, d, 0, n);
		return new BasicStroke(mWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, d, 0f);
	}
}
