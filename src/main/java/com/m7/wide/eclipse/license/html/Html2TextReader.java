/*
 * Converts an HTML message once, on the first read, into plain text plus style ranges added to the
 * given presentation, then serves that text like any reader. convert walks the markup one
 * character at a time: appendText collapses white space, handleTag keeps bold and italic nesting
 * counts and the open anchor, newLine turns block tags into line breaks. flushRun closes a styled
 * run at each style change, so every range matches offsets in the returned text. The ranges are
 * only complete once the reader has been read.
 */
package com.m7.wide.eclipse.license.html;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * Reader that gives the text of an HTML message and adds its styles to a presentation: bold and
 * italic runs, and anchors as AnchorStyleRanges carrying their href. Paragraphs, line breaks and
 * list items become line breaks; other tags are dropped and white space is collapsed.
 */
public class Html2TextReader extends Reader {
	private Reader mHtml;
	private TextPresentation mPresentation;
	private Color mAnchorForeground;
	
	// the converted text, made on the first read
	private String mText;
	private int mPos;
	
	private StringBuffer mBuf;
	private int mBold;
	private int mItalic;
	private int mRunStart;
	private int mAnchorStart = -1;
	private String mHref;
	private int mStyleEnd;
	
	public Html2TextReader(Reader html, TextPresentation presentation, Color anchorForeground) {
		mHtml = html;
		mPresentation = presentation;
		mAnchorForeground = anchorForeground;
	}
	
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (mText == null) {
			// The whole input is read and converted before the first char is returned, so styles
			// are added to the presentation by the first read call, not at construction.
			mText = convert(readAll());
		}
		if (mPos >= mText.length()) {
			return -1;
		}
		int n = Math.min(len, mText.length() - mPos);
		mText.getChars(mPos, mPos + n, cbuf, off);
		mPos += n;
		return n;
	}
	
	public void close() throws IOException {
		mHtml.close();
	}
	
	private String readAll() throws IOException {
		StringBuffer buf = new StringBuffer();
		char[] cbuf = new char[1024];
		// Reads until end of input; the HTML is never parsed piece by piece.
		for (int n; (n = mHtml.read(cbuf)) != -1;) {
			buf.append(cbuf, 0, n);
		}
		return buf.toString();
	}
	
	private String convert(String html) {
		mBuf = new StringBuffer();
		int i = 0;
		int n = html.length();
		while (i < n) {
			char c = html.charAt(i);
			if (c == '<') {
				// A '<' with no closing '>' takes the rest of the input as the tag.
				int end = html.indexOf('>', i);
				if (end < 0) {
					end = n;
				}
				handleTag(html.substring(i + 1, end).trim());
				i = end + 1;
			}
			else if (c == '&') {
				int end = html.indexOf(';', i);
				// An entity is tried only when a ';' follows within 8 characters: "&amp;" becomes
				// '&', while "a & b" with no ';' keeps a literal '&'.
				String entity = (end > i && end - i <= 8) ? html.substring(i + 1, end) : null;
				char ch = (entity == null) ? 0 : decodeEntity(entity);
				// A 0 result means the entity was not recognised, so only the '&' is emitted and
				// the following characters are read as text.
				if (ch == 0) {
					appendText('&');
					i++;
				}
				else {
					appendText(ch);
					i = end + 1;
				}
			}
			else {
				appendText(c);
				i++;
			}
		}
		flushRun();
		// trailing line breaks and spaces after the last styled range are dropped
		int len = mBuf.length();
		// Trailing white space is cut but never below mStyleEnd, so no style range reaches past
		// the returned text.
		while (len > mStyleEnd && Character.isWhitespace(mBuf.charAt(len - 1))) {
			len--;
		}
		return mBuf.substring(0, len);
	}
	
	private void appendText(char c) {
		// A non-breaking space is kept as a space and is not collapsed with its neighbours.
		if (c == '\u00a0') {
			mBuf.append(' ');
			return;
		}
		if (Character.isWhitespace(c)) {
			// one space, and none at the start of a line
			int len = mBuf.length();
			// Example: "a \n  b" becomes "a b"; white space at the start of the text or of a line
			// is dropped.
			if (len == 0 || mBuf.charAt(len - 1) == ' ' || mBuf.charAt(len - 1) == '\n') {
				return;
			}
			c = ' ';
		}
		mBuf.append(c);
	}
	
	private void newLine(boolean blankLine) {
		int len = mBuf.length();
		// Spaces before the break are removed so that lines do not end in blanks.
		while (len > 0 && mBuf.charAt(len - 1) == ' ') {
			len--;
		}
		mBuf.setLength(len);
		// No breaks at the start of the text, so leading paragraph tags leave no empty lines.
		if (len == 0) {
			return;
		}
		if (mBuf.charAt(len - 1) != '\n') {
			mBuf.append('\n');
		}
		// A blank line is added only if one is not already there: "Hello " then <p> gives
		// "Hello\n\n", and a second <p> adds nothing.
		if (blankLine && (mBuf.length() < 2 || mBuf.charAt(mBuf.length() - 2) != '\n')) {
			mBuf.append('\n');
		}
	}
	
	private void handleTag(String tag) {
		boolean closing = tag.startsWith("/");
		String body = closing ? tag.substring(1) : tag;
		int nameEnd = 0;
		// The name ends at the first character that is not a letter or digit, so "br/" and "a
		// href=..." give "br" and "a".
		while (nameEnd < body.length() && Character.isLetterOrDigit(body.charAt(nameEnd))) {
			nameEnd++;
		}
		String name = body.substring(0, nameEnd).toLowerCase();
		
		if (name.equals("b") || name.equals("strong")) {
			flushRun();
			// Counts nested tags; a stray closing tag never drives the count below zero.
			mBold += closing ? (mBold > 0 ? -1 : 0) : 1;
		}
		else if (name.equals("i") || name.equals("em")) {
			flushRun();
			mItalic += closing ? (mItalic > 0 ? -1 : 0) : 1;
		}
		else if (name.equals("a")) {
			if (!closing) {
				flushRun();
				mAnchorStart = mBuf.length();
				mHref = getAttribute(body, "href");
			}
			else if (mAnchorStart >= 0) {
				if (mBuf.length() > mAnchorStart) {
					// The anchor's range takes the bold and italic state at the closing tag and is
					// added only if the anchor enclosed text.
					AnchorStyleRange range = new AnchorStyleRange(mAnchorStart, mBuf.length() - mAnchorStart,
							mAnchorForeground, null, getFontStyle());
					range.underline = true;
					range.setHref(mHref);
					mPresentation.addStyleRange(range);
					mStyleEnd = mBuf.length();
				}
				mAnchorStart = -1;
				// Text after the anchor starts a new run, since flushRun skipped everything inside
				// the anchor.
				mRunStart = mBuf.length();
			}
		}
		else if (name.equals("p") || name.matches("h[1-6]")) {
			flushRun();
			newLine(true);
			mRunStart = mBuf.length();
		}
		else if (name.equals("br") || name.equals("li") || name.equals("ul") || name.equals("ol")
				|| name.equals("div") || name.equals("tr")) {
			flushRun();
			newLine(false);
			if (name.equals("li") && !closing) {
				// A list item starts its line with a bullet; closing list tags only break the
				// line.
				mBuf.append("\u2022 ");
			}
			mRunStart = mBuf.length();
		}
	}
	
	private int getFontStyle() {
		// Example: inside <b><i> this is BOLD | ITALIC; with neither open it is NORMAL, which
		// flushRun treats as plain.
		return (mBold > 0 ? SWT.BOLD : SWT.NORMAL) | (mItalic > 0 ? SWT.ITALIC : SWT.NORMAL);
	}
	
	/**
	 * Adds the text since the last style change as one range, unless it is plain or inside an
	 * anchor (the anchor's range covers it).
	 */
	private void flushRun() {
		if (mAnchorStart >= 0) {
			return;
		}
		int len = mBuf.length() - mRunStart;
		// Example: "<b>Hi</b> there" adds one bold range at offset 0 of length 2, and the plain "
		// there" gets no range.
		if (len > 0 && getFontStyle() != SWT.NORMAL) {
			mPresentation.addStyleRange(new StyleRange(mRunStart, len, null, null, getFontStyle()));
			mStyleEnd = mRunStart + len;
		}
		mRunStart = mBuf.length();
	}
	
	/**
	 * The value of a quoted or bare attribute of a tag, or null.
	 */
	private static String getAttribute(String tag, String attr) {
		String lower = tag.toLowerCase();
		// The name is matched case-insensitively, but the value is cut from the tag as written,
		// keeping its case.
		int i = lower.indexOf(attr + "=");
		if (i < 0) {
			return null;
		}
		i += attr.length() + 1;
		if (i < tag.length() && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
			// A quoted value runs to the matching quote, or to the end of the tag if that quote is
			// missing; a bare value runs to the next white space.
			int end = tag.indexOf(tag.charAt(i), i + 1);
			return tag.substring(i + 1, end < 0 ? tag.length() : end);
		}
		int end = i;
		while (end < tag.length() && !Character.isWhitespace(tag.charAt(end))) {
			end++;
		}
		return tag.substring(i, end);
	}
	
	private static char decodeEntity(String entity) {
		if (entity.equals("amp")) return '&';
		if (entity.equals("lt")) return '<';
		if (entity.equals("gt")) return '>';
		if (entity.equals("quot")) return '"';
		if (entity.equals("apos")) return '\'';
		if (entity.equals("nbsp")) return '\u00a0';
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				// Numeric references are parsed as hex or decimal, and the value is cast to char.
				return (char) Integer.parseInt(entity.substring(2), 16);
			}
			if (entity.startsWith("#")) {
				return (char) Integer.parseInt(entity.substring(1));
			}
		}
		catch (NumberFormatException e) {
		}
		// Unknown names and numbers that do not parse give 0, which convert takes as not decoded.
		return 0;
	}
}
