/*
 * Checks that StyleSheet.getStyleSheet returns the same sheet for a URL until FileChangeNotifier's
 * file listener reports a change to that file.
 */
package com.m7.wide;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.m7.wide.mldoc.css.StyleSheet;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.Test;

public class FileChangeNotifierTest
{
	/**
	 * A style sheet file is read once and kept; when the host reports that the file changed, the
	 * next request reads it again.
	 */
	@Test
	public void changedStyleSheetIsReadAgain() throws Exception
	{
		// This is a real temporary file, because the sheet is read from the URL.
		File css = File.createTempFile("style", ".css");
		css.deleteOnExit();
		FileWriter writer = new FileWriter(css);
		writer.write("p { color: red }");
		writer.close();
		// Every lookup uses this one URL, so all three calls go to the same cache entry.
		URL url = css.toURL();
		StyleSheet first = StyleSheet.getStyleSheet(url);
		assertSame(first, StyleSheet.getStyleSheet(url));
		// The event is passed through the listener that FileChangeNotifier hands out, which drops
		// the cached sheet, so the next request builds a new one.
		FileChangeNotifier.getFileListener().fileChanged(new FileEvent(css.getParentFile(), "p", css, 2, null));
		assertNotSame(first, StyleSheet.getStyleSheet(url));
	}
}
