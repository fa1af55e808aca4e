/*
 * Character tests and skip routines that the scanner uses to read tag text. The classifiers cover
 * ASCII letters, digits, hex digits, name characters and text runs; the skip methods move an index
 * past white space, an attribute name or an attribute value. Both attribute skippers first ask
 * skipScript whether a script of one of the document's scripting handlers starts at the index, so
 * that a script holding quotes, '=' or '>' is passed over as one unit. All methods are static and
 * keep no state, and each skip result is an index into the string passed that never goes past its
 * length.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

/**
 * Character helpers of the Scanner. Offsets are indices in the string passed; the Skip methods
 * return the index of the first character after what they skipped.
 */
public class ScannerUtils {

	public static boolean isAsciiAlpha(int ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
	}

	public static boolean isAsciiDigit(int ch) {
		return ch >= '0' && ch <= '9';
	}

	public static boolean isAsciiAlphaNum(int ch) {
		return isAsciiAlpha(ch) || isAsciiDigit(ch);
	}

	public static boolean isHexaDigit(int ch) {
		return isAsciiDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}

	/**
	 * Characters of tag and attribute names: letters, digits, '_', '-', '.' and ':'.
	 */
	public static boolean isIdentifierChar(int ch) {
		// The ch >= 0 test turns away negative values, such as an end-of-text marker, before the
		// cast to char would wrap them into a character.
		return ch >= 0 && (Character.isLetterOrDigit((char) ch) || ch == '_' || ch == '-' || ch == '.' || ch == ':');
	}

	public static boolean charInArray(int ch, char[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == ch)
				return true;
		}
		return false;
	}

	/**
	 * True if ch continues a text run: not the end of the text, not markup ('<', '&'), not the
	 * first character of a script prefix, and no white space unless acceptSpaces.
	 */
	public static boolean isCDATA(int ch, char[] startCharPatterns, boolean acceptSpaces) {
		if (ch < 0 || ch == '<' || ch == '&')
			return false;
		// Every control character and the space count as white space here (ch <= ' '), not only
		// those that Character.isWhitespace accepts.
		if (ch <= ' ' && !acceptSpaces)
			return false;
		// A null pattern array means that no script prefix can break the run.
		return startCharPatterns == null || !charInArray(ch, startCharPatterns);
	}

	public static int SkipWhiteSpaces(String str, int index) {
		int len = str.length();
		while (index < len && Character.isWhitespace(str.charAt(index)))
			index++;
		return index;
	}

	/**
	 * Skips an attribute name, or a script of the document (such as "<%= x %>") written where
	 * an attribute name stands.
	 */
	public static int SkipAttributeName(String str, int index, Document doc) {
		// A script at index wins over name characters; with a handler whose prefix is "<%" and
		// suffix "%>", reading "<%= x %> a" from 0 returns 8, just past the "%>".
		int end = skipScript(str, index, doc);
		if (end > index)
			return end;
		int len = str.length();
		while (index < len) {
			char ch = str.charAt(index);
			// The name stops at a control character, a space, '=', '>', '/', a quote or '<', and
			// it is empty when index already stands on one of these.
			if (ch <= ' ' || ch == '=' || ch == '>' || ch == '/' || ch == '"' || ch == '\'' || ch == '<')
				break;
			index++;
		}
		return index;
	}

	/**
	 * Skips an attribute value: a quoted string (scripts inside it may hold the same quote), a
	 * script, or a run of characters up to white space or the end of the tag.
	 */
	public static int SkipAttributeValue(String str, int index, Document doc) {
		int len = str.length();
		if (index >= len)
			return index;
		char quote = str.charAt(index);
		if (quote == '"' || quote == '\'') {
			// Inside quotes, scanning resumes after any script it meets, so a quote within the
			// script does not end the value: with handler "<%"/"%>", the value '<%= f('x') %>'
			// ends at its last quote.
			int i = index + 1;
			while (i < len) {
				int end = skipScript(str, i, doc);
				if (end > i) {
					i = end;
					continue;
				}
				if (str.charAt(i) == quote)
					return i + 1;
				i++;
			}
			// unterminated: the value runs to the tag's closing '>'
			return str.endsWith(">") ? Math.max(index, len - 1) : len;
		}
		int end = skipScript(str, index, doc);
		if (end > index)
			return end;
		int i = index;
		while (i < len) {
			char ch = str.charAt(i);
			// An unquoted value ends at white space, at '>' or at "/>", while a lone '/' stays in
			// it: "a/b" is read whole, and "a/>" stops at the '/'.
			if (ch <= ' ' || ch == '>' || (ch == '/' && i + 1 < len && str.charAt(i + 1) == '>'))
				break;
			i++;
		}
		return i;
	}

	/**
	 * If a script of one of the document's handlers starts at index, returns the index after its
	 * suffix; otherwise index.
	 */
	private static int skipScript(String str, int index, Document doc) {
		if (doc == null)
			return index;
		DocumentScriptingHandler[] handlers = doc.getScriptingHandlers();
		if (handlers == null)
			return index;
		// When several handlers' prefixes match, the farthest end wins; a prefix that is never
		// followed by its suffix skips nothing.
		int best = index;
		for (int i = 0; i < handlers.length; i++) {
			String prefix = handlers[i].getScriptPrefix();
			String suffix = handlers[i].getScriptSuffix();
			// A handler with an empty or null prefix, or a null suffix, is ignored.
			if (prefix == null || prefix.length() == 0 || suffix == null || !str.startsWith(prefix, index))
				continue;
			int end = str.indexOf(suffix, index + prefix.length());
			if (end >= 0 && end + suffix.length() > best)
				best = end + suffix.length();
		}
		return best;
	}

	/**
	 * Strips one pair of matching quotes (' or ").
	 */
	public static String unQuote(String str) {
		// Null, strings shorter than 2 and strings whose quotes do not match come back unchanged:
		// "\"a\"" gives a, while "'a\"" stays as it is.
		if (str != null && str.length() >= 2) {
			char q = str.charAt(0);
			if ((q == '"' || q == '\'') && str.charAt(str.length() - 1) == q)
				return str.substring(1, str.length() - 1);
		}
		return str;
	}
}
