// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a text object.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A text in one font and colour. While auto-resize is on (the default) its size follows the text;
 * otherwise it keeps the size it has and the text is aligned within it.
 */
public class JGoText extends JGoObject {
	/** Alignments */
	static final int AlignLeft = 1;
	static final int AlignCenter = 2;
	static final int AlignRight = 3;

	private static final Graphics2D sMeasure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	private String mText = "";
	private String mFaceName = "SansSerif";
	private int mFontSize = 10;
	private Color mTextColor = Color.BLACK;
	private Color mBackgroundColor = Color.WHITE;
	private int mAlignment = AlignLeft;
	private boolean mTransparent;
	private boolean mMultiline;
	private boolean mEditable = true;
	private boolean mAutoResize = true;

	public JGoText() {
		resize();
	}

	public void setText(String text) {
		mText = (text == null) ? "" : text;
		resize();
		update(ChangedAppearance, 0, null);
	}

	public void setFaceName(String name) {
		mFaceName = (name == null) ? "SansSerif" : name;
		resize();
	}

	public void setFontSize(int size) {
		mFontSize = size;
		resize();
	}

	public void setTextColor(Color c) {
		mTextColor = c;
		update(ChangedAppearance, 0, null);
	}

	public void setAlignment(int alignment) {
		mAlignment = alignment;
	}

	/** A transparent text paints no background. */
	public void setTransparent(boolean b) {
		mTransparent = b;
	}

	public void setMultiline(boolean b) {
		mMultiline = b;
		resize();
	}

	/** Whether the user may edit the text in place. */
	public void setEditable(boolean b) {
		// This flag is stored and never read, because this stub has no in-place text editor; in
		// JGo the user can edit an editable text in the view.
		mEditable = b;
	}

	public void setAutoResize(boolean b) {
		mAutoResize = b;
		resize();
	}

	Font getFont() {
		return new Font(mFaceName, Font.PLAIN, Math.max(1, mFontSize));
	}

	private String[] lines() {
		return mMultiline ? mText.split("\n", -1) : new String[] { mText.replace('\n', ' ') };
	}

	private void resize() {
		if (!mAutoResize)
			return;
		FontMetrics fm = sMeasure.getFontMetrics(getFont());
		String[] lines = lines();
		int w = 0;
		for (int i = 0; i < lines.length; i++)
			w = Math.max(w, fm.stringWidth(lines[i]));
		setSize(w, fm.getHeight() * lines.length);
	}

	public void paint(Graphics2D g, JGoView view) {
		Rectangle r = getBoundingRect();
		if (!mTransparent) {
			g.setColor(mBackgroundColor);
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		Font font = getFont();
		g.setFont(font);
		g.setColor(mTextColor);
		FontMetrics fm = g.getFontMetrics(font);
		String[] lines = lines();
		for (int i = 0; i < lines.length; i++) {
			int w = fm.stringWidth(lines[i]);
			int x = r.x;
			if (mAlignment == AlignCenter)
				x += (r.width - w) / 2;
			else if (mAlignment == AlignRight)
				x += r.width - w;
			g.drawString(lines[i], x, r.y + fm.getAscent() + i * fm.getHeight());
		}
	}
}
