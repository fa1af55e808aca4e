/*
 * Scans a script element and checks that skipToEndTag returns the raw text up to </script>, with
 * an end place on the end tag's line.
 */
package com.m7.wide.mldoc.parser;

import static org.junit.Assert.assertEquals;

import com.m7.wide.TestWideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.webapp.WebAppFactory;

import org.junit.Test;

/**
 * The tokens of a page and their places (offset, line and column).
 */
public class ScannerTest {

	@Test
	public void skippedScriptContentEndsAtTheLineAndColumnOfItsEndTag() throws Exception {
		TestWideEnv.install();
		Document doc = DocumentFactory.createDocument("text/xml",
			WebAppFactory.createApp("com.m7.webapp.generic", null));
		Scanner scanner = new Scanner("<script>\nf();\n</script>", doc);
		assertEquals(Scanner.TAG, scanner.getNextToken().type);
		Token content = scanner.skipToEndTag("script");
		assertEquals("\nf();\n", content.value);
		assertEquals(3, content.end.getLine());
		assertEquals(1, content.end.getCharPosInLine());
	}
}
