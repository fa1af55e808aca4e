package com.m7.wide.mleditor.internal;

import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.css.TextAlignValue;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.ContentView;
import com.m7.wide.mleditor.InlineTagView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.TextView;
import com.m7.wide.mleditor.viewkit.AtomicTextView;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities to split a line of the model into a run of visual views.
 */
public class LineLayout {
	/**
	 * One visual piece of a line: a run of chars inside a single view, or exactly one control
	 * char. Widths are shorts, so a run wider than 32767 pixels does not fit.
	 */
	static class ViewData {
		int mViewIndex;  // index in ViewsManager
		int mViewOffset; // display offset of first char (or line feed)
		short mViewLen;  // 1 for a control char, length otherwise
		short mWidth;    // pixels, including tab positioning
		char mControlChar;

		@Override
		public String toString() {
			return "{mViewIndex=" + mViewIndex + ", mViewOffset=" + mViewOffset + ", mViewLen=" + mViewLen + ", mWidth=" + mWidth + ", mControlChar=" + (int) mControlChar + "}";
		}
	}

	public LineLayout(LineView lineView) {
		mLineView = lineView;
		mViews = new ArrayList(3);
		// Stays -1 until the first calcLayout call.
		mLineDisplayOffset = -1; // uninitialized
	}

	/**
	 * Draws this line into g.
	 * <p>lineNo line to format/measure.</p>
	 * <p>lineBox the screen location of the line.</p>
	 * <p>g the Graphics into which to draw and obtain fontmetrics.</p>
	 */
	public void draw(int lineNo, Rectangle lineBox, int lineAscent, Shape invalidShape, Graphics g) {
		// The layout is rebuilt with measured widths on every call, so one LineLayout can serve
		// any line number.
		calcLayout(lineNo, g);
		Rectangle rect = RectanglePool.borrow(lineBox);
		rect.x += mPixStart;

		CharacterContent chars = mLineView.getText();
		ViewsManager vm = mLineView.getViewsManager();

		int countViews = mViews.size();
		for (int i=0; i<countViews; ++i) {
			ViewData vd = (ViewData) mViews.get(i);
			// Control chars and zero-width entries are not painted, but their width still moves x
			// below, so a tab leaves a gap.
			if (vd.mControlChar == 0 && vd.mWidth != 0) {
				rect.width = vd.mWidth;
				ContentView view = vm.getView(vd.mViewIndex);
				// Anything that is not a TextView is cast to InlineTagView.
				if (view instanceof TextView) {
					((TextView) view).paint(chars, vd.mViewOffset, vd.mViewLen, rect, lineAscent, g);
				}
				else {
					((InlineTagView) view).paint(rect, lineAscent, g);
				}
			}
			rect.x += vd.mWidth;
		}

		RectanglePool.free(rect);
	}

	/**
	 * Finds the visual view containing the pixel, if any.
	 */
	public ContentView pixelToView(int lineNo, int pixelOffset, Graphics g) {
		calcLayout(lineNo, g);

		if (mViews.isEmpty()) {
			return null;
		}

		MutableInteger oPixelOffset = MutableIntegerPool.borrow(pixelOffset);
		ViewData vd = pixelToView(oPixelOffset);
		pixelOffset = oPixelOffset.value;
		MutableIntegerPool.free(oPixelOffset);

		ContentView view = mLineView.getViewsManager().getView(vd.mViewIndex);
		// Only a pixel strictly inside a view counts as a hit. A pixel on its left edge, right
		// edge or past the line end gives null.
		if ((pixelOffset == 0) || (pixelOffset >= vd.mWidth)) {
			view = null;
		}
		return view;
	}

	/**
	 * Finds the view offset nearest to the pixelOffset in the line.
	 */
	public Range pixelToRange(int lineNo, int pixelOffset, Graphics g) {
		calcLayout(lineNo, g);

		// The line must have at least one entry, because the private pixelToView falls back to the
		// last one.
		assert !mViews.isEmpty();

		MutableInteger oPixelOffset = MutableIntegerPool.borrow(pixelOffset);
		ViewData vd = pixelToView(oPixelOffset);
		pixelOffset = oPixelOffset.value;
		ViewsManager vm = mLineView.getViewsManager();

		Range result;
		ContentView view = vm.getView(vd.mViewIndex);
		// Atomic views hold no caret inside. The left edge gives the start with forward bias, the
		// right edge gives the end with backward bias, and an interior pixel selects the whole
		// element.
		if ((view instanceof InlineTagView) || (view instanceof AtomicTextView)) {
			DocumentElement elem = view.getDocElement();
			if (pixelOffset == 0) {
				result = new Range(elem.getModelOffset(), true);
			}
			else if (pixelOffset >= vd.mWidth) {
				result = new Range(elem.getModelOffset() + ElementUtil.getTotalElemLen(elem), false);
			}
			else {
				result = new Range(elem.getModelOffset(), ElementUtil.getTotalElemLen(elem));
			}
		}
		else {
			int displayOffset;
			boolean isForwardBias;
			if (vd.mControlChar != 0) {
				// A line feed always puts the caret before itself. A tab snaps to its nearer edge:
				// with width 40, pixel 25 lands after it.
				if (Utils.isLineFeed(vd.mControlChar) || (pixelOffset < vd.mWidth / 2)) {
					displayOffset = vd.mViewOffset;
				}
				else {
					displayOffset = vd.mViewOffset + vd.mViewLen;
				}
				isForwardBias = true;
			}
			else {
				TextView textView = (TextView) view;
				displayOffset = textView.pixelToCharOffset(mLineView.getText(), vd.mViewOffset, vd.mViewLen, pixelOffset, g);
				// Backward bias only at the end of the run, so the caret stays with the preceding
				// text.
				isForwardBias = displayOffset - vd.mViewOffset != vd.mViewLen;
			}
			int modelOffset = vm.displayToModelOffset(displayOffset, isForwardBias);
			assert modelOffset >= 0;

			result = new Range(modelOffset, isForwardBias);
		}

		MutableIntegerPool.free(oPixelOffset);

		return result;
	}

	/**
	 * Finds the rectangle corresponding to the range of char offsets.
	 * <p>If !wholeLine then lineModelOffset and lineModelEndOffset must be offsets in the underlying model within the scope of the whole line.</p>
	 *
	 * @param lineNo line to format/measure.
	 * @param lineModelOffset offset in the line.
	 * @param lineModelEndOffset end offset in the line.
	 * @param wholeLine if true, lineModelOffset and lineModelEndOffset should be ignored and lineBox set to the bounds to draw the whole line.
	 * @param lineBox the screen area already set to the origin of the line within the line's view's document bounds, and then set to the pixel area within lineBox for the range, or the whole line.
	 * @param g the Graphics to the format/measure with.
	 * @return true if the offsets worked for this line.
	 */
	public boolean rangeToRect(int lineNo, int lineModelOffset, int lineModelEndOffset, boolean wholeLine, Rectangle lineBox, Graphics g) {
		if (wholeLine) {
			// Widths are not forced here; the formatter's width is kept unless the length changed.
			calcLayout(lineNo, false, g);
			lineBox.x += mPixStart;
			int count = mViews.size();
			if (count != 0) {
				lineBox.width = mLineWidth;
				 char c = ((ViewData) mViews.get(count - 1)).mControlChar;
				 if (Utils.isLineFeed(c)) {
					 // The trailing line feed cell is added to the box.
					 lineBox.width += 10;
				 }
			}
			else {
				// An empty line still gets a 1-pixel box.
				lineBox.width = 1;
			}
		}
		else {
			ViewsManager vm = mLineView.getViewsManager();
			calcLayout(lineNo, true, g);
			// The start converts with forward bias and the end with backward bias, so each end
			// sticks to the chars inside the range. A negative result is reported as failure.
			int lineDisplayOffset = vm.modelToDisplayOffset(lineModelOffset, true, true);
			if (lineDisplayOffset < 0) {
				return false;
			}
			int x = charOffsetToPixel(lineDisplayOffset, true, g);
			lineBox.x += x;
			if (lineModelOffset != lineModelEndOffset) {
				int lineDisplayEndOffset = vm.modelToDisplayOffset(lineModelEndOffset, false, true);
				if (lineDisplayEndOffset < 0) {
					return false;
				}
				lineBox.width = charOffsetToPixel(lineDisplayEndOffset, false, g) - x;
			}
			else {
				// An empty range gives a 1-pixel caret box.
				lineBox.width = 1;
			}
		}
		return true;
	}

	private void calcLayout(int lineNo, Graphics g) {
		calcLayout(lineNo, true, g);
	}

	/**
	 * Composes and measures this line to render.
	 */
	private void calcLayout(int lineNo, boolean needsWidths, Graphics g) {
		Formatter formatter = mLineView.getFormatter();
		assert lineNo >= 0 && lineNo < formatter.getCountLines();
		int offset = formatter.getLineOffset(lineNo);
		int lineLen = formatter.getLineLength(lineNo);
		Formatter.LineInfo lineInfo = formatter.getLineInfo(lineNo);
		mLineWidth = lineInfo.width;
		mPixStart = 0;
		// The line length is cut to a short, so only lengths up to 32767 keep their value.
		mLen = (short) lineLen;
		mRealLen = mLen;
		mLineDisplayOffset = offset;
		mViews.clear();
		if (mLen != 0) {
			computeViewsData();
		}
		excludeWhites();
		if (needsWidths || (mRealLen != lineLen)) {
			mLineWidth = measure(g);
		}

		ViewData vd;
		ContentView view;
		TextAlignValue alignValue = null;
		if (mViews.size() != 0) {
			vd = (ViewData) mViews.get(0);
			view = mLineView.getViewsManager().getView(vd.mViewIndex);
			// Alignment comes from the CSS style of the first view's element.
			alignValue = view.getElement().getCssStyle().getTextAlign();
		}
		// alignment types: 1 = no shift, 2 = shift by the whole extra width, 4 = treated as 1, others = centered
		int align = 1;
		if (alignValue != null) {
			align = alignValue.getType();
			if (align == 4) {
				align = 1;
			}
		}
		if (align != 1) {
			BlockView blockView = (BlockView) mLineView.getParent();
			Rectangle r = blockView.getActualContentBox();
			int extraWidth = r.width - mLineWidth;
			if (extraWidth > 0) {
				if (align == 2) {
					mPixStart += extraWidth;
				}
				else {
					mPixStart += (extraWidth / 2);
				}
			}
		}
	}

	/**
	 * Computes the ViewData entries for the line, from left to right; each control char gets an entry of its own.
	 */
	private void computeViewsData() {
		// Walks views and the shared control-char iterator together. Each control char splits a
		// run. Example: "ab\tcd" gives entries of length 2, 1 (tab) and 2.
		int len = mLen;
		assert len != 0;

		// The iterator is a static shared instance, so lookup resets its position to this line's
		// span.
		ControlCharIterator.mShared.lookup(mLineView.getText(), mLineDisplayOffset, mLineDisplayOffset + len);
		ViewIterator iter = new ViewIterator(mLineView.getViewsManager(), mLineDisplayOffset);

		ViewData vd;
		int offset, controlCharOffset, lenRemain, viewLen;

		while (iter.getView() != null) {
			viewLen = iter.getViewLen();
			// The last view may run past the line end, so it is clipped to the chars left.
			if (viewLen > len) {
				viewLen = len;
			}
			lenRemain = viewLen;
			offset = iter.getViewOffset();

			while (lenRemain != 0) {
				// 0 means the char at offset is the control char. Negative, or beyond the chars
				// left, means the rest of the run is plain text.
				controlCharOffset = ControlCharIterator.mShared.getOffset() - offset;
				vd = new ViewData();
				mViews.add(vd);
				vd.mViewIndex = iter.getViewIndex();
				vd.mViewOffset = offset;
				vd.mWidth = 0;
				if (controlCharOffset == 0) {
					vd.mViewLen = 1;
					vd.mControlChar = ControlCharIterator.mShared.getChar();
					// Line feeds get a fixed width now. Tab width depends on position, so measure
					// sets it.
					if (vd.mControlChar != '\t' && Utils.isLineFeed(vd.mControlChar)) {
						vd.mWidth = 10;
					}
					ControlCharIterator.mShared.next();
				}
				else {
					if (controlCharOffset > 0 && (lenRemain > controlCharOffset)) {
						vd.mViewLen = (short) controlCharOffset;
					}
					else {
						vd.mViewLen = (short) lenRemain;
					}
					vd.mControlChar = 0;
				}
				offset += vd.mViewLen;
				lenRemain -= vd.mViewLen;
			}
			len -= viewLen;
			// Stop before next() so the iterator never moves past the line's last view.
			if (len == 0) {
				break;
			}
			iter.next();
		}
	}

	private void excludeWhites() {
	}

	/**
	 * Computes the pixel widths of the views.
	 */
	private short measure(Graphics g) {
		int countViews = mViews.size();
		int lastViewIndex = countViews - 1;
		if (lastViewIndex < 0) {
			return 0;
		}
		ViewData vd = (ViewData) mViews.get(0);
		// A single full-length entry reuses the formatter's width instead of measuring. A lone
		// line feed keeps its own width.
		if ((lastViewIndex == 0) && (mRealLen == mLen)) {
			if (vd.mControlChar == 0 || vd.mControlChar == '\t') {
				vd.mWidth = mLineWidth;
			}
			return mLineWidth;
		}
		short width = 0;

		CharacterContent chars = mLineView.getText();

		ViewsManager vm = mLineView.getViewsManager();
		for (int i=0; i<=lastViewIndex; ++i) {
			vd = (ViewData) mViews.get(i);
			if (vd.mControlChar != 0) {
				if (vd.mControlChar == '\t') {
					// Tab width depends on the pixels already used, so entries must be measured
					// left to right.
					vd.mWidth = (short) Utils.getTabWidth(width);
				}
				else {
					// Line feeds keep their fixed width but are not added to the total.
					continue;
				}
			}
			else {
				ContentView view = vm.getView(vd.mViewIndex);
				if (view instanceof TextView) {
					vd.mWidth = (short) ((TextView) view).measureWidth(chars, vd.mViewOffset, vd.mViewLen, g);
				}
				else {
					vd.mWidth = (short) ((InlineTagView) view).getWidth();
				}
			}
			width += vd.mWidth;
		}
		return width;
	}

	/**
	 * Returns the view at the location pixelOffset pixels from the start of the line.
	 *
	 * @param oPixelOffset in/out-- pixel offset from the start of the line; set to the offset within the returned view, or to the width of the last view if the location is past the end of the line.
	 * @return the view containing the location pixelOffset from the start of the line (else last view).
	 */
	private ViewData pixelToView(MutableInteger oPixelOffset) {
		// The offset is taken relative to the aligned start. Pixels left of it clamp to 0.
		int pixelOffset = oPixelOffset.value - mPixStart;
		if (pixelOffset < 0) {
			pixelOffset = 0;
		}
		int count = mViews.size();
		int width = 0;
		for (int i=0; i<count; ++i) {
			ViewData vd = (ViewData) mViews.get(i);
			width = vd.mWidth;
			if (width == 0) {
				continue;
			}
			// A boundary pixel belongs to the left entry. With widths 30 and 20, pixel 30 gives
			// the first entry at 30, and pixel 31 gives the second at 1.
			if (pixelOffset <= width) {
				oPixelOffset.value = pixelOffset;
				return vd;
			}
			pixelOffset -= width;
		}
		// Past the end, the offset becomes the last entry's width.
		oPixelOffset.value = width;
		return (ViewData) mViews.get(count - 1);
	}

	/**
	 * @param displayOffset display offset within the document.
	 * @param isForwardBias of displayOffset.
	 * @param g the Graphics to format/measure display offsets.
	 * @return the pixel offset within the line of the char offset.
	 */
	private int charOffsetToPixel(int displayOffset, boolean isForwardBias, Graphics g) {
		if (mViews.size() == 0) {
			// An empty line puts the caret at the aligned start.
			return mPixStart;
		}

		MutableInteger viewPixStart = MutableIntegerPool.borrow();
		ViewData vd = charOffsetToView(displayOffset, isForwardBias, viewPixStart);
		int offset = displayOffset - vd.mViewOffset;

		assert offset >= 0;

		int pix;
		if (offset == 0) {
			pix = 0;
		}
		else if (offset == vd.mViewLen) {
			pix = vd.mWidth;
		}
		else {
			ContentView view = mLineView.getViewsManager().getView(vd.mViewIndex);
			// Control chars and inline tags are indivisible, so an interior offset maps to their
			// right edge.
			if (vd.mControlChar != 0 || (view instanceof InlineTagView)) {
				pix = (offset != 0) ? vd.mWidth : 0;
			}
			else {
				TextView tv = (TextView) view;
				pix = tv.measureWidth(mLineView.getText(), vd.mViewOffset, displayOffset - vd.mViewOffset, g);
			}
		}
		int result = viewPixStart.value + pix;
		MutableIntegerPool.free(viewPixStart);

		return result;
	}

	/**
	 * @param displayOffset display offset within the document.
	 * @param isForwardBias of displayOffset.
	 * @param viewPixStart out-- pixels from the start of the line to the beginning of the returned view.
	 */
	private ViewData charOffsetToView(int displayOffset, boolean isForwardBias, MutableInteger viewPixStart) {
		assert !mViews.isEmpty();
		displayOffset -= mLineDisplayOffset;
		viewPixStart.value = mPixStart;
		// Backward bias looks at the char before the offset. With entries [0,3) and [3,5), offset
		// 3 picks the first entry backward and the second forward.
		if (!isForwardBias && displayOffset != 0) {
			--displayOffset;
		}
		// Clamped to the last char, so an end-of-line offset finds the last entry.
		displayOffset = Math.min(displayOffset, mRealLen - 1);

		displayOffset += mLineDisplayOffset;

		int count = mViews.size();
		for (int i=0; i<count; ++i) {
			ViewData vd = (ViewData) mViews.get(i);
			if (displayOffset >= vd.mViewOffset && displayOffset < (vd.mViewOffset + vd.mViewLen)) {
				return vd;
			}
			viewPixStart.value += vd.mWidth;
		}
		return (ViewData) mViews.get(count - 1);
	}

	private static final int CARET_WIDTH = 1;
	private static final int LINE_FEED_WIDTH = 10;

	private LineView mLineView;
	private List mViews;
	private int mLineDisplayOffset; // offset within the whole document.
	private short mPixStart;   // pixels to the start of text; non-zero for end/center alignment.
	private short mLen;        // chars
	private short mRealLen;    // chars
	private short mLineWidth;  // width in pixels of the line content
}
