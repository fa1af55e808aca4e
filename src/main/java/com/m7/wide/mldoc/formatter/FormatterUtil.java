/*
 * Reports whether an element is whitespace containing a carriage return or line feed; any other
 * element type yields false.
 */
package com.m7.wide.mldoc.formatter;

import com.m7.wide.mldoc.DocumentElement;

class FormatterUtil {
	
	public static boolean hasLineSep(DocumentElement elem) {
		if (elem.getType() != DocumentElement.WHITE_ELEMENT)
			return false;
		String text = elem.getText();
		return text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0;
	}
}
