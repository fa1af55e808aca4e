/*
 * Edits a CharacterContent at its end, middle and start, including one edit larger than the text
 * replaced, and then reads the text back whole and character by character.
 */
package com.m7.wide.mldoc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterContentTest
{
	/**
	 * Edits away from the last edit move the gap, and edits larger than the free space grow the
	 * buffer; the text read across the gap must stay whole.
	 */
	@Test
	public void editsAtAnyPlaceKeepTheText()
	{
		CharacterContent cc = new CharacterContent(4);
		cc.append("<p>text</p>");
		// Inserting at 2, away from the end where the last edit was, moves the gap.
		cc.insert(2, " class=\"a\"");
		assertEquals("<p class=\"a\">text</p>", cc.toString());
		cc.remove(0, 1);
		cc.insert(0, "<");
		// Offset 10 is the a inside the quotes, because <p class=" takes 10 characters.
		cc.replace(10, 1, "b");
		assertEquals("<p class=\"b\">text</p>", cc.toString());
		// The 4 characters of text at 13 are replaced by 23 characters, so the buffer has to grow.
		cc.replace(13, 4, "longer text than before");
		assertEquals("<p class=\"b\">longer text than before</p>", cc.toString());
		assertEquals('l', cc.getChar(13));
		// getString takes an offset and a length, so 3,5 is the word class.
		assertEquals("class", cc.getString(3, 5));
		assertEquals(cc.toString().length(), cc.length());
	}
}
