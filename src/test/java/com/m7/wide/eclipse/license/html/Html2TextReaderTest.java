/*
 * Reads HTML through Html2TextReader into plain text while the reader fills a TextPresentation
 * with StyleRanges: bold for b, and an AnchorStyleRange carrying the href for each a. Each test
 * reads all the text before it looks at the presentation.
 */
package com.m7.wide.eclipse.license.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.junit.Test;

public class Html2TextReaderTest
{
	@Test
	public void anchorsKeepTheirHrefAndOffsets() throws Exception {
		String html = "<html><body><p>No  license.</p><p><b>Now</b>: <a href=\"RegisterTrial\">Register</a>"
				+ " &amp; <a href='TrialKeyOnlyRegister'>enter a key</a></p></body></html>";
		TextPresentation presentation = new TextPresentation();
		BufferedReader reader = new BufferedReader(new Html2TextReader(new StringReader(html), presentation, null));
		StringBuffer text = new StringBuffer();
		for (int c; (c = reader.read()) != -1;) {
			text.append((char) c);
		}
		// In the expected text the double space collapses to one, the paragraph break becomes a
		// blank line, the tags vanish and &amp; becomes &.
		assertEquals("No license.\n\nNow: Register & enter a key", text.toString());
		
		List ranges = new ArrayList();
		for (Iterator iter = presentation.getAllStyleRangeIterator(); iter.hasNext();) {
			StyleRange range = (StyleRange) iter.next();
			// Each range is checked by the text it covers, so a wrong start or length shows up as
			// wrong words.
			String covered = text.substring(range.start, range.start + range.length);
			// Both href quoting styles, double and single, must give the bare value.
			ranges.add(covered + (range instanceof AnchorStyleRange ? " -> " + ((AnchorStyleRange) range).getHref() : "")
					+ (range.fontStyle == SWT.BOLD ? " (bold)" : ""));
		}
		assertEquals("[Now (bold), Register -> RegisterTrial, enter a key -> TrialKeyOnlyRegister]", ranges.toString());
	}

	@Test
	public void aBoldRunEndingInASpaceEndsWithinTheText() throws Exception {
		TextPresentation presentation = new TextPresentation();
		BufferedReader reader = new BufferedReader(new Html2TextReader(new StringReader("<p>See <b>the notes </b></p>"), presentation, null));
		int length = 0;
		while (reader.read() != -1) {
			length++;
		}
		StyleRange range = (StyleRange) presentation.getAllStyleRangeIterator().next();
		// The space at the end of the bold run must not push the range past the last character
		// read.
		assertTrue(range.start + range.length <= length);
	}
}
