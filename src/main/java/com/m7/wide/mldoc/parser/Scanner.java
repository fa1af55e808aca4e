/*
 * Splits a markup text into a stream of tokens: whitespace, tags, entities, comments, text runs,
 * script blocks whose prefixes come from the document's scripting handlers, and an end-of-file
 * marker. Two position records bracket the token being built: the start record marks where it
 * began, and the end record is advanced by every character read and holds offset, line and column.
 * The handler methods snapshot and restore these records to backtrack when a construct turns out
 * not to match. peekNextToken caches one token of lookahead and getNextToken consumes it, while
 * the static scanTag helpers take a single tag token apart into type, prefix, name and positioned
 * attributes.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.ScanInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JFileChooser;

/**
 * A Scanner object is responsible for parsing a document.
 * It uses a SourceReader implementation to load the text document and to give
 * indexed access to that document: via public methods for the
 * SourceReader interface or via the substring(int, int) method of the 
 * SourceReader interface.
 */
public class Scanner {
	
	/**
	 * Buffer offset plus 1-based line and column, as the constructor is called with (0, 1, 1); the
	 * constructor takes the offset first, then the line, then the column, which is the order clone
	 * passes them in.
	 */
	static class PosInfo implements Cloneable {
		protected int pos; 
		protected int charPosInLine;
		protected int line;
		
		protected PosInfo(int bufferPos, int lineNo, int charInLine) {
			pos = bufferPos;
			line = lineNo;
			charPosInLine = charInLine;
		}
		
		@Override
		public Object clone() {
			return new PosInfo(pos, line, charPosInLine);
		}
		
		/**
		 * Overwrites this record in place, so the scanner's own fStartPos and fEndPos objects keep
		 * their identity when a saved state is restored.
		 */
		public void copyFrom(PosInfo source) {
			pos = source.pos;
			line = source.line;
			charPosInLine = source.charPosInLine;
		}

		/**
		 * Returns the pos.
		 * @return int
		 */
		public int getPos() {
			return pos;
		}
		
		public int getLine() {
			return line;
		}
		
		public int getCharPosInLine() {
			return charPosInLine;
		}
			
	}
	
	/**
	 * Deep-copies both records, so later advances of fEndPos cannot alter a saved snapshot.
	 */
	class ScannerState {
		protected PosInfo startPos;
		protected PosInfo endPos = null;
		
		protected ScannerState(PosInfo start, PosInfo end) {
			startPos = new PosInfo(start.pos, start.line, start.charPosInLine);
			endPos = new PosInfo(end.pos, end.line, end.charPosInLine);
		}	
	}
	
	
	/**
	 * Offset, line and column of the first character of the token being built.
	 */
	private PosInfo fStartPos = null;
	/**
	 * Position of the next character to read; every consumed character moves it forward.
	 */
	private PosInfo fEndPos = null;
	/**
	 * One-token lookahead cache; null means the next peek scans a new token starting at fEndPos.
	 */
	private Token fCurrentToken = null;
	private SourceReader fSourceReader = null;
	private Document fWideDoc;
	/**
	 * First character of each handler prefix, in handler order.
	 */
	private char[] fStartCharPatterns;
	/**
	 * Parallel to fStartCharPatterns: second prefix character, or 0 for one-character prefixes.
	 */
	private char[] fSecondCharPatterns;
	/**
	 * Maps each full prefix to its handler; a duplicate prefix keeps the later handler.
	 */
	private HashMap fStartPatternsMap;
	
	public static final TokenType WS = new TokenType(0, "WHITESPACE");
	public static final TokenType TAG = new TokenType(1, "TAG");
	public static final TokenType ENTITY = new TokenType(2, "ENTITY");
	public static final TokenType COMMENT = new TokenType(3, "COMMENT");
	public static final TokenType CDATA = new TokenType(4, "CDATA");
	public static final TokenType EOF = new TokenType(5, "EOF");
	public static final TokenType LANGUAGE_SCRIPT = new TokenType(1, "LANGUAGE_SCRIPT");
	/**
	 * Returned by peekNextChar once the end offset reaches the reader length.
	 */
	private final static int EOF_CHAR =-1;
	 
	public Scanner(String buffer, Document wideDoc) {
		this(new StringSourceReader(buffer), wideDoc);
	}

	public Scanner(SourceReader reader, Document wideDoc) {
		fSourceReader = reader;
		fStartPos = new PosInfo(0, 1, 1);
		fEndPos = new PosInfo(0, 1, 1);
		fWideDoc = wideDoc;
		init();
	}
	
	/**
	 * With no handlers both arrays are empty and the map stays null, which is safe because
	 * handleScript and hasScriptPattern test the arrays before touching the map. For a prefix "<%"
	 * the arrays get '<' and '%'; for "$" they get '$' and 0.
	 */
	private void init() {
		DocumentScriptingHandler[] scriptHandlers = fWideDoc.getScriptingHandlers();
		
		int i, iStart = 0, iSecond = 0;
		
		if (scriptHandlers == null || scriptHandlers.length == 0) {
			fStartCharPatterns = new char[0];
			fSecondCharPatterns = new char[0];
			return;
		}

		//Handlers start pats    
		fStartCharPatterns = new char[scriptHandlers.length];
		
		//Handlers second char pats
		fSecondCharPatterns = new char[scriptHandlers.length];
		
		for (i = 0; i < scriptHandlers.length; i++) {
			String prefix = scriptHandlers[i].getScriptPrefix();
			
			// charAt(0) throws on an empty prefix, so every handler must return a non-empty
			// prefix.
			fStartCharPatterns[iStart++] = prefix.charAt(0);

			if (fStartPatternsMap == null)
				fStartPatternsMap = new HashMap(4);
			
			fStartPatternsMap.put(scriptHandlers[i].getScriptPrefix(), scriptHandlers[i]);
			
			if (prefix.length() > 1)
				fSecondCharPatterns[iSecond++] = prefix.charAt(1);
			else
				fSecondCharPatterns[iSecond++] = 0;

		}			    
	}

/**
 * Splices text into the buffer at the current end offset and returns that offset; positions are
 * unchanged, so the next token starts with the inserted text. For "abcd" with the end at 2,
 * including "XY" gives "abXYcd" and returns 2.
 */
public int include(String text) {
  assert fSourceReader instanceof StringSourceReader;
  int includeOffset = fEndPos.pos;
  StringBuffer buffer = new StringBuffer(fSourceReader.length()+text.length());
  buffer.append(fSourceReader.substring(0, includeOffset));
  buffer.append(text);
  buffer.append(fSourceReader.substring(includeOffset));
  fSourceReader = new StringSourceReader(buffer.toString());
  // reset fCurrentToken so the next token is rescanned from the new text
  fCurrentToken  = null;  
  return includeOffset;
}

	public String getText() {
		return fSourceReader.getText();
	}
		
	private void updatePosInfo(int ch) {
		fEndPos.pos++;
		
			if (ch == '\n') {
				fEndPos.charPosInLine = 1;
				fEndPos.line++;
			}
			else
				fEndPos.charPosInLine++;
	
	}


	/**
	 * Token text is the buffer slice from start offset up to, but not including, end offset.
	 */
	private Token buildToken(TokenType type, DocumentScriptingHandler handler) {
		Token t = new Token(type, 
				fSourceReader.substring(fStartPos.pos, fEndPos.pos), fStartPos, fEndPos);
		
		t.handler = handler;
		return t;
	}
	
	private Token buildToken(TokenType type) {
		return new Token(type, 
		fSourceReader.substring(fStartPos.pos, fEndPos.pos), fStartPos, fEndPos);
	}
	
	private ScannerState getScannerState() {
		return new ScannerState(fStartPos, fEndPos);
	}
	
	private void restoreState(ScannerState state) {		
		fStartPos.copyFrom(state.startPos);
		fEndPos.copyFrom(state.endPos);
	}
	
	
	/**
	 * Stops at the first character that is not a base-16 digit or at end of text, leaving that
	 * character unread.
	 */
	private void consumeHexaDigits() {
		int ch = peekNextChar();
		
		while (ch != EOF_CHAR && Character.digit((char) ch, 16) != -1) {
			consumeNextChar();
			ch = peekNextChar();
		}
	}
	
	private void consumeAsciiDigits() {
		int ch = peekNextChar();
		while ((ch != EOF_CHAR) && (Character.digit((char) ch, 10) != -1)) {
			consumeNextChar();
			ch = peekNextChar();
		}
	}


	/**
	 * Consumes an entity name: ASCII letters and digits, ':', '-' and '_',
	 * followed by an optional ';'.
	 */
	private void consumeEntityName() {
		int ch = peekNextChar();
		
		while (ch != EOF_CHAR &&
		  (ScannerUtils.isAsciiAlphaNum(ch) ||
		   (ch == ':') ||
		   (ch == '-') ||
		   (ch == '_')))
		{
			consumeNextChar();
			ch = peekNextChar();
		}
		
		if (ch != EOF_CHAR && ch == ';') { 
			consumeNextChar();
		} 
	}

	/**
	 * In: < is already consumed, current char is FSourceReader[fEnd.offset]
	 */
	private boolean handleComment() {
		// Returns false without consuming anything when the character after '<' is not '!'.
		int ch = peekNextChar();
		
		if (ch != '!')
			return false;
		
		consumeNextChar();
		ScannerState lastEndTagState = null;
		
		// The check covers the nine characters from the token start, '<' included, ignoring case,
		// and needs the text to run past them; a DOCTYPE is then scanned with tag rules, but
		// loadToken still labels it a comment.
		String docType = "<!DOCTYPE";
		int lengthDocTypePattern = docType.length();
		if (fSourceReader.length() > (fStartPos.pos + lengthDocTypePattern)) {
			String subStr = fSourceReader.substring(fStartPos.pos, fStartPos.pos + lengthDocTypePattern);
			if (subStr.equalsIgnoreCase(docType)) {
				return handleTag();
			}
		}
		
		// A CDATA section ends just past the first "]]>" after the token start; with no "]]>" the
		// method fails.
		String cDataSectionStart = "<![CDATA[";
		int lengthcDataSectionStart = docType.length();
		if (fSourceReader.length() > (fStartPos.pos + lengthcDataSectionStart)) {
			String subStr = fSourceReader.substring(fStartPos.pos, fStartPos.pos + lengthcDataSectionStart);
			if (subStr.equalsIgnoreCase(cDataSectionStart)) {
				int indexEnd = fSourceReader.indexOf("]]>", fStartPos.pos);
				if (indexEnd < 0) return false;
				while (fEndPos.pos != indexEnd + "]]>".length()) {
					ch = consumeNextChar();
				}
				return true;
			}
		}
		// Otherwise the comment ends at the first '>' preceded by '-' or '!', so in "<!-- a > b
		// -->" the first '>' is skipped. End of text ends the comment successfully.
		while (true) {
			ch = peekNextChar();
			while ((ch != '>') && (ch != EOF_CHAR)) {
				consumeNextChar();
				ch = peekNextChar();
			} 
			if (ch == EOF_CHAR) {
				return true;
			}
		
			if (fSourceReader.charAt(fEndPos.pos-1) == '-' || fSourceReader.charAt(fEndPos.pos-1) == '!') {
				// consume the '>'
				consumeNextChar();
				return true;
			}
	
			consumeNextChar();
			if (lastEndTagState == null)
				lastEndTagState = getScannerState();
		}
	}

	/**
	 * Called with '&' already consumed; a false return leaves only the '&' consumed, and loadToken
	 * then makes it text.
	 */
	private boolean handleEntity() {
		int ch = peekNextChar();
		
		if (ch != '#' && !ScannerUtils.isAsciiAlpha(ch))
			return false;
		
		// "&#x1F;" needs at least one hex digit after the x, and "&#65;" at least one decimal
		// digit; the ';' is optional. Anything else after "&#" restores to just after '&' and
		// fails, so the '&' becomes text.
		if (ch == '#') {
			ScannerState initialState = getScannerState();
						
			consumeNextChar();
			ch = peekNextChar();
			
			if (ch == 'x' || ch == 'X') {
				consumeNextChar();
				ch = peekNextChar();
				
				if (! ScannerUtils.isHexaDigit(ch)) {
					restoreState(initialState);
					return false;
				}
				consumeHexaDigits();
				ch = peekNextChar();
				if (ch == ';')
					consumeNextChar();
					
			} else if (ScannerUtils.isAsciiDigit(ch)) {

				consumeAsciiDigits();
				ch = peekNextChar();
				if (ch == ';')
					consumeNextChar();
				
			} else {
				restoreState(initialState);
				return false;
			}
		} else {
			// A letter after '&' starts a named entity, so "&amp;" yields an entity token
			// including the ';'.
			consumeEntityName();
		}
		
		return true;
	}
	
	/**
	 * ch is already consumed. Characters at or below space, control characters included, form a
	 * whitespace run; any other character starts a text run that continues while
	 * ScannerUtils.isCDATA accepts the next character, given the script start characters.
	 */
	private Token handleOther(int ch) {
		if (ch <= ' ') {
			do {
			 	ch = peekNextChar();
					
			 	// EOF_CHAR is -1 and therefore below ' ', so it must be excluded explicitly or the
			 	// loop would never end.
			 	if (ch <=' ' && ch!= EOF_CHAR)
					consumeNextChar();
			 	else 
					return buildToken(WS);
			}
			while (true);
		} else {
			while (ScannerUtils.isCDATA(peekNextChar(), fStartCharPatterns, false)) {			
				consumeNextChar();
			}
			
			return buildToken(CDATA);
		}
	}
	
	/**
	 * Consumes all characters until the given string pattern is reached
	 * @param pattern to be encountered
	 */
	protected void consumeTill(String pattern) {
		//If no pattern, or no pattern content we return 		
		if (pattern == null || pattern.length() == 0)
			return;
		
		boolean result = false;		
		ScannerState initialState = getScannerState();		
		int patternIndex = 0;		
		int patternLastIndex = pattern.length() - 1;		
		int ch = peekNextChar();
		
		// Skips to the next occurrence of the pattern's first character, then matches the pattern
		// one character at a time. On a mismatch the matched part stays consumed and the search
		// resumes at the mismatching character: for "-->" over "-x-->", the first '-' matches, 'x'
		// fails, and the scan ends just past the final '>'. If the text ends first, the end
		// position is left at the end of text.
		do {  
			while ((ch !=-1) && (ch != pattern.charAt(0)))
			{   
				consumeNextChar();
				ch = peekNextChar();
			} 
			
			if (ch == -1) 
				return;
			
			
			for (patternIndex = 0; patternIndex <= patternLastIndex && ch != -1; patternIndex++) {
				if (ch == pattern.charAt(patternIndex)) {
					consumeNextChar();
					ch = peekNextChar();
				} else
					break;
			}

			result = (patternIndex == patternLastIndex + 1);
		} 
		while (!result && (ch != -1));
		
		return;
	}

	/**
	 * Below is a Heuristic for grok'ing tags, exclude everything between '<?' and '?>'
	 * Note: This could negatively impact grammars like xslt. Consider handling this
	 * through language specific code.
     * In: < is already consumed, current char is FSourceReader[fStartPos.offset+1]
	 */
	private boolean handleTag() {
		ScannerState initialState = getScannerState();
		ScannerState lastEndTagState = null;
		int delimiter = -1;
		int ch;

		while (true) {
			ch = peekNextChar();
			
			// A '?' right after '<' makes a processing instruction, which runs to just past the
			// first "?>" searched from the token start; without one the tag fails.
			if (ch == '?') {
				String endDelim = Character.toString((char) ch) + '>';
				// the '<' has already been consumed, so the search starts at the token start
				consumeNextChar();
				int indexEnd = fSourceReader.indexOf(endDelim, fStartPos.pos);
				if (indexEnd > 0) {
					while (fEndPos.pos != indexEnd + endDelim.length()) {
						ch = consumeNextChar();
					}
					return true;
				}
				
				return false;
			}

			// delimiterLevel counts open quotes of the current delimiter, and inQuotedTag marks a
			// '<' that directly follows '=', meaning a tag used as an attribute value.
			int delimiterLevel = 0;
			int lastNonSpaceChar = ch;
			int lastChar = 0;
			boolean inQuotedTag = false;
			
			while (((ch != '>') || delimiterLevel > 0) && (ch != EOF_CHAR)) {
				// Outside quotes, a registered script start such as "<%" inside a tag is consumed
				// as a complete script block that belongs to the tag; if no block completes, the
				// position goes back to before the start character.
				if (delimiterLevel==0 && hasScriptPattern(ch)) {
					ScannerState lstate = getScannerState();
					consumeNextChar();
					if (handleScript(ch) != null) {
						ch = peekNextChar();
						lastChar = 0;
						continue;
					}
					
					// No scripting pattern could be completed, so the state is restored.
					restoreState(lstate);
				}
				
				// this will end up consuming all comments correctly only if the
				// comments are appropriately handled by the scanner
				if (delimiterLevel == 0 && lastChar == '<') {
					consumeNextChar();
					// consumes inner tags without processing
					consumeInnerTag();
					lastChar = 0;
					ch = peekNextChar();
					continue;
				}
				
				if (inQuotedTag)
					inQuotedTag = (ch != '>');
				else
					inQuotedTag = (ch == '<') && (lastNonSpaceChar == '=');
				
				// don't ignore '>' inside of quotation
				if (ch == '\'' || ch == '"') {
					if (delimiter == ch) {
						if (inQuotedTag && lastNonSpaceChar == '=')
							delimiterLevel++;
						else
							delimiterLevel--;
						
						if (delimiterLevel == 0)
							delimiter = -1;						
					} else if (delimiter == -1) {
						delimiterLevel++;
						delimiter = ch;
					}
				}
				
				consumeNextChar();
				
				// The first '>' consumed anywhere is remembered as a fallback end.
				if (ch == '>' && lastEndTagState == null)  
					lastEndTagState = getScannerState();
				
				if (ch > ' ')
					lastNonSpaceChar = ch;
				
				lastChar = ch;
				ch = peekNextChar();
			} 

			if ((ch == EOF_CHAR)) {
				// EOF reached before the tag was terminated: fall back to the first '>' seen
				if (lastEndTagState != null) {
					restoreState(lastEndTagState);
					return true;
				}
				
				// With no '>' at all, the scan returns to just after '<' and fails, so loadToken
				// treats the '<' as text.
				restoreState(initialState);
				return false;
			}
		
			// Quotes are balanced, so the '>' that stopped the loop is consumed and ends the tag.
			if (delimiter == -1) {
				consumeNextChar();
				return true;
			}
			consumeNextChar();
			if (lastEndTagState == null)  
				lastEndTagState = getScannerState();
		}
	}


	/**
 	 * Called to handle a false tag closed. If this tag is embeded
 	 * then assume the parent tag has no closing.
 	 */
	private void consumeInnerTag() {
		int lastch = 0;
		int ch;
		boolean inQuote = false;
		int taglevel = 0;
		// Counts '<' and '>' outside double quotes; a quote preceded by a backslash does not close
		// a quoted run. Returns just past the '>' that closes at level 0, or at end of text.
		while (true) {
			ch = peekNextChar();
			if (ch == EOF_CHAR) {
				return;
			}
			
			if (inQuote == false && taglevel == 0 && ch == '>') {
				consumeNextChar();
				return;
			}
			
			if (inQuote) {
				inQuote = (ch != '\"' || lastch == '\\');
			} else {
				inQuote = (ch == '\"');
				if (ch == '<') {
					taglevel++;
				} else if (ch == '>') {
					taglevel--;
				}
			}
			consumeNextChar();
			lastch = ch;
		}
	}
	
	/**
	 * A valid tag has at least three characters, starts with '<', and continues with '/', '?', '!'
	 * or an ASCII letter, and a '/' must be followed by a letter: "<a>" passes, while "<1>" and
	 * "</>" fail.
	 */
	public boolean isValidTag(String tag) {
		if (tag.length() <= 2)
			return false;
		
		if (tag.charAt(0)!='<')
			return false;
			
		int firstChar = tag.charAt(1);
		if (firstChar =='/' || firstChar == '?' || firstChar =='!' || ScannerUtils.isAsciiAlpha(firstChar)) {
				
			if (firstChar == '/' && ! ScannerUtils.isAsciiAlpha(tag.charAt(2)) )
				return false;
		} else  {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tokens that are neither tags nor scripts yield an UNKNOWN info, and tag text of two
	 * characters or fewer yields null. Name and attribute indexes are offsets within the tag text,
	 * while the info's offset and length come from the token's buffer positions.
	 */
	protected static ScannerTagInfo scanTag(Token tag, Document doc) {
		ScannerTagInfo info = new ScannerTagInfo();
		info.setTagType(ScannerTagInfo.UNKNOWN);
			
		if (tag.type != Scanner.TAG && tag.type != Scanner.LANGUAGE_SCRIPT)
			return info;
		
		String tagStr = tag.value;
		if ((tagStr == null) || (tagStr.length() <= 2)) 
			return null;
		SortedMap attrMap = null;
		info.setOffset(tag.start.pos);					
		info.setLength(tag.end.pos - tag.start.pos);
		// Defaults to empty; only start tags reset it to false below.
		info.setIsEmpty(true);
		
		boolean parseTag = false; 
		int index = 1;
		int strLen = tagStr.length();
		int firstChar = tagStr.charAt(1);
		
		// For a script token, the handler's ScanInfo decides whether it is parsed like a tag and
		// where its name starts.
		if (tag.type == Scanner.LANGUAGE_SCRIPT) {
			info.setTagType(ScannerTagInfo.LANGUAGE_SCRIPT);
			DocumentScriptingHandler handler = tag.handler;
			
			info.setScriptHandler(handler);
			
			ScanInfo hInfo = (handler).getScanInfo(tagStr);
			if (hInfo != null) {
				parseTag = hInfo.isTag();
			
				if (parseTag) {
					int tagNameOffset = hInfo.getTagNameOffset();
					index = ScannerUtils.SkipWhiteSpaces(tagStr, tagNameOffset);
				}
			}						
		} else if (firstChar == '?') {
			info.setTagType(ScannerTagInfo.XML_PROCESSING_TAG);

		} else if (firstChar == '!') {
			info.setTagType(ScannerTagInfo.COMMENT_TAG);			
		} else if ((firstChar == '/') || ScannerUtils.isIdentifierChar(firstChar)) {
			info.setIsEmpty(false);
			
			if (firstChar == '/') {
				info.setIsEmpty(true);
				info.setTagType(ScannerTagInfo.END_TAG);
				index++;
			} else
				info.setTagType(ScannerTagInfo.START_TAG);

			parseTag = true;
		}
		
		info.setIsParsable(parseTag);

		if (!parseTag)
			return info;
					
		int startIndex = index;
		
		for (; (index < strLen && ScannerUtils.isIdentifierChar(tagStr.charAt(index))); index++)
			;
		
		if (startIndex < index) {

			//Check for prefix scheme
			String fullTag = tagStr.substring(startIndex, index);
			int colonIndex = fullTag.indexOf(':');
						
			// A colon inside the name splits it: "<xsl:template>" gives prefix "xsl" at 1 and name
			// "template" at 5.
			if ((colonIndex >= 0) && (colonIndex != index - 1)) {
				info.setPrefix(fullTag.substring(0, colonIndex), startIndex);
				info.setName(fullTag.substring(colonIndex + 1), startIndex + colonIndex + 1);
			} else {
				info.setName(fullTag, startIndex);
			}
		
			// Below, this might be an HTML way to write xml
			if (info.getTagType() == ScannerTagInfo.START_TAG && tagStr.charAt(tagStr.length() - 2) == '/')
				info.setIsEmpty(true);	
			
			int lastSlashIndex = -1;
			int lastIndex = tagStr.length() - 1;
			// skip to where the actual attribute list starts
			// e.g. <xxx:tag id="ZZZ" avalue = "ZZZF"> 
			//          ^ attr list starts
			
			while (info.getTagType() != ScannerTagInfo.END_TAG && index < lastIndex) {
				// consume whitespace
				index = ScannerUtils.SkipWhiteSpaces(tagStr, index);
				
				if (index >= lastIndex)
					break;
				
				if (tagStr.charAt(index) == '/')
					lastSlashIndex = index;
				
				if (tagStr.charAt(index) == '>')
					break;

				int startAttrValueIndex = -1;
				int endAttrValueIndex = -1;
				int startAttrIndex = index;
				int endAttrIndex = ScannerUtils.SkipAttributeName(tagStr, startAttrIndex, doc);
									
				//If no name then we stop 
				if (startAttrIndex == endAttrIndex)
					break;							

				String name = tagStr.substring(startAttrIndex, endAttrIndex);
				String value = null;

				// An attribute without '=' gets a null value, and "=" followed by an empty value
				// gets "".
				if (endAttrIndex < lastIndex) {
					index = ScannerUtils.SkipWhiteSpaces(tagStr, endAttrIndex);

					if (index > lastIndex)
						break;
					
					if (tagStr.charAt(index) == '=') {
						index++;
						index = ScannerUtils.SkipWhiteSpaces(tagStr, index);
						startAttrValueIndex = index;
						endAttrValueIndex = ScannerUtils.SkipAttributeValue(tagStr, startAttrValueIndex,doc);
																		
						if (startAttrValueIndex == endAttrValueIndex) 
							value = "";
						else 
						 if (startAttrValueIndex < endAttrValueIndex)
							value = tagStr.substring(startAttrValueIndex, endAttrValueIndex);												
						
						index = endAttrValueIndex;
					} 
					
					if (index < lastIndex && tagStr.charAt(index) == '/')
						lastSlashIndex = index;
				} else
					index = endAttrIndex;
				
				//From now on, this is a tag that can be parsed 
				if (attrMap == null) 
					attrMap = new TreeMap(new StringPos.StringPosComparator());
				
				StringPos attrPos = new StringPos(name, startAttrIndex, endAttrIndex);
				StringPos valuePos = null;
				
				if (value!= null)
					valuePos = new StringPos(value, startAttrValueIndex, endAttrValueIndex);

				attrMap.put(attrPos, valuePos);

				if (lastSlashIndex != -1) {
					int i = ScannerUtils.SkipWhiteSpaces(tagStr, lastSlashIndex + 1);
					
					if (i > lastSlashIndex && i < lastIndex && tagStr.charAt(i) == '/')
						info.setIsEmpty(true);
					}
			} // While
		
			info.setPosAttributes(attrMap);
		} else
			info.setName("", index);

		return info;
	}

	/**
	 * Only the first token of the reader is examined; a comment token is retyped as a tag so that
	 * scanTag gives it a COMMENT_TAG info instead of UNKNOWN. The length is then overwritten with
	 * the token's text length.
	 */
	public static ScannerTagInfo scanTag(SourceReader reader, Document doc) {
		Scanner scanner = new Scanner(reader, doc);
		Token t = scanner.getNextToken();
		
		if (t.type == TAG || t.type == COMMENT)	
			t.type = TAG;

		int length = t.getTextLength();
		ScannerTagInfo info = scanTag(t, doc);
		
		assert info != null;
		info.setLength(length);
		
		return info;
	}
	
	/**
	 * Returns the handler attached to the first token, which loadToken sets only for script
	 * tokens.
	 */
	public static DocumentScriptingHandler getScriptHandler(SourceReader reader, Document doc) {
		Scanner scanner = new Scanner(reader, doc);
		Token t = scanner.getNextToken();
		return t.handler;
	}
	
	public static DocumentScriptingHandler getScriptHandler(String script, Document doc) {
		Scanner scanner = new Scanner(script, doc);
		Token t = scanner.getNextToken();
		return t.handler;
	}
		
	public static ScannerTagInfo scanTag(String str, Document doc) {
		assert doc != null;
		assert str != null && str.length() != 0;
		
		Scanner scanner = new Scanner(str, doc);
		Token t = scanner.getNextToken();

		if (t.type == TAG || t.type == COMMENT)	
			t.type = TAG;

		int length = t.getTextLength();
		ScannerTagInfo info = scanTag(t, doc);
		assert info != null;
		
		info.setLength(length);	
		return info;
	}

	/**
	 * Matches "<!doctype" in any case followed by a space: "<!DOCTYPE html>" is true, while
	 * "<!DOCTYPE>" is false.
	 */
	public static boolean isDocTypeTag(String tag) {
		
		final String DocType = "doctype";
		
		if (tag.length() >= 3 && tag.charAt(0) == '<' && tag.charAt(1) == '!') {
			String subStr = tag.substring(2);
			if (subStr.toLowerCase().startsWith(DocType)) {
				return subStr.length() > DocType.length() && subStr.charAt(DocType.length()) == ' ';
			}
		}
		return false;
	}
	

	public static boolean isCData(String text) {
		String cdataStart = "<![CDATA[";
		String cdataEnd = "]]>";

		return (text != null &&
				text.startsWith(cdataStart) &&
				text.endsWith(cdataEnd));
	}

	/**
	 * The third space-separated word decides the form. For <!DOCTYPE root SYSTEM "root.dtd"> the
	 * first quoted string, "root.dtd", is returned; for <!DOCTYPE root PUBLIC "pub-id" "root.dtd">
	 * the first quoted string is skipped and the second is returned. Fewer than three words throws
	 * inside the try, and the exception is logged before null is returned.
	 */
	public static String getDocTypeUri(String tag) {
		try {
			StringTokenizer tok = new StringTokenizer(tag, " ", false);
			// then get the DOCTYPE keyword
			String str = tok.nextToken();
			// now get the type keyword
			str = tok.nextToken();
			// now see if it's SYSTEM or PUBLIC
			str = tok.nextToken();
			boolean isSystem = str.equalsIgnoreCase("SYSTEM");
			assert isDocTypeTag(tag);
					
			char quote = '"';
			int indexQuote = tag.indexOf(quote);
			if (tag.indexOf('\'') > indexQuote) {
				quote = '\'';
				indexQuote = tag.indexOf(quote);
			}
						
			int index = indexQuote;
			
			if (indexQuote > 0) { 
				do {
					index++;
				
					if (index == 0)
						break;
				} while (tag.charAt(index) != quote);
	
				if (isSystem) {
					return tag.substring(indexQuote + 1, index);
				}

				index++;
			}
	
			indexQuote = tag.indexOf(quote, index);	
			
			if (tag.indexOf('\'', index) > indexQuote) {
				quote = '\'';
				indexQuote = tag.indexOf(quote, index);
			}
				
			index = indexQuote;
								
			if (indexQuote > 0) {
				do {
					index++;	
					if (index == 0)
						break;
	
				} while (tag.charAt(index) != quote);
	
				return tag.substring(indexQuote + 1, index);
			}
		} catch (Throwable e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}

		return null;
	}
	
/**
 * Finds the content that runs up to the closing tag of the given name and returns it as a single
 * CDATA token, or null with the scanner state and cached token put back. It first checks for
 * whitespace followed by a comment, then skips comments, whitespace and text; if the next tag has
 * the requested name, ignoring case, the token runs from where the skipping began to that tag's
 * start.
 */
public Token skipToEndTag(String tag) {
	ScannerState state = getScannerState();
	Token saveCurrent = (fCurrentToken == null) ? null: (Token) fCurrentToken.clone();	// preserve current Token before scan

	Token ws = peekNextToken();
	PosInfo initialStartPos = (PosInfo) fStartPos.clone();

	while (ws.type == WS) {
		 getNextToken();
		 ws = peekNextToken();
	}

	Token comment = peekNextToken();
	if (comment.type == COMMENT) {
		getNextToken();

		Token t = peekNextToken();
		while ((t.type == WS || t.type == COMMENT || t.type == CDATA) && t.type != EOF) {
			getNextToken();
			t = peekNextToken();
		}

		if (t.type == TAG) { 
			ScannerTagInfo info = scanTag(t, fWideDoc);
			
			if (info != null && info.getName() != null && info.getName().equalsIgnoreCase(tag)) {
				// bang we have a dirty CDATA section
				// double CDATA
				fCurrentToken = null;

				// restore starting point
				fStartPos = initialStartPos;
				fEndPos = (PosInfo) t.start.clone();
				
				Token token = buildToken(CDATA);
				return token;
			}
		}
	}

	// Positions are restored, but the cache may hold a token peeked above. getNextToken empties
	// the cache, and the following peek copies the restored end into fStartPos, so the search
	// begins at the end position saved on entry.
	restoreState(state);

	// The end tag is located with plain string searches instead of the
	// Scanner grammar.
	getNextToken();
	peekNextToken();
	
	// lowercase the document so we are not case sensitive
	int pos = fStartPos.pos;
	while (true)
	{
		String pattern = "</" + tag.toLowerCase();
		String remain = fSourceReader.substring(pos).toLowerCase();
		int foundAt = remain.indexOf(pattern);
		if (foundAt >= 0)
		{
			int startEndTag = pos + foundAt;
			pos += foundAt + pattern.length();
			// Whitespace may precede the '>', so "</Script >" matches, while "</scripts>" fails
			// the '>' test and the search moves on.
			while (pos < fSourceReader.length() && fSourceReader.charAt(pos) <= ' ')
				pos++;

			// A candidate that runs to the end of the text counts as not found.
			if (pos > (fSourceReader.length() - 1))
				break;
			
			if (fSourceReader.charAt(pos) == '>') {
				// Moves the end to the "</", so the returned token covers the text from fStartPos
				// up to the closing tag, which is scanned next.
				reSynch(startEndTag);
				fCurrentToken = null;
				
				Token token = buildToken(CDATA);
				return token;
			} else {
				pos++;
				continue;
			}
		} else {
			// could not find the end tag
			break;
		}
	}

	fCurrentToken = saveCurrent;
	restoreState(state);
	return null;
	}
	

	/**
	 * Walks forward from the token start one character at a time, so line and column stay correct
	 * at the new offset.
	 */
	private void reSynch(int newPos) {
		assert newPos <= fSourceReader.length();
		if (newPos > fSourceReader.length())
			return;
		int pos = fStartPos.pos;
		fEndPos = (PosInfo) fStartPos.clone();
		while (pos < newPos)	{
			pos++;
			updatePosInfo(fSourceReader.charAt(pos - 1));
		}
	}



	/**
	 * At end of text the position does not move and -1 is returned.
	 */
	private int consumeNextChar() {
		int ch = peekNextChar();
	
		if (ch!= EOF_CHAR)
			updatePosInfo(ch);
	
		return ch;
	}

	private int peekNextChar() {
		
		int index = fEndPos.pos;
		if (fSourceReader.length() <= index)
			return EOF_CHAR;
		return fSourceReader.charAt(index);
	}

	/**
	 * Tries, in order: end of text, a script block, an entity after '&', then after '<' a comment,
	 * DOCTYPE or CDATA, then a tag, and otherwise text. A tag that fails isValidTag is rewound to
	 * just after '<', and the '<' starts a text run.
	 */
	private Token loadToken() {
		int ch = consumeNextChar();
		
		if (ch == EOF_CHAR)
			return new Token(EOF, fStartPos, fEndPos);
				
		DocumentScriptingHandler handler = handleScript(ch);
		
		if (handler != null) {
			return buildToken(LANGUAGE_SCRIPT, handler);
		}
		
		switch(ch) {
			case '&' :
				if (handleEntity())
					return buildToken(ENTITY);
				
				break;
			case '<':
				ScannerState state = getScannerState();
				
				if (handleComment()) {
					return buildToken(COMMENT);
				} else {
					if (handleTag()) {
						Token tag = buildToken(TAG);
						
						if (isValidTag(tag.value))
							return tag;
						
						restoreState(state);
						return handleOther(ch);
						
					} else {
						return handleOther(ch);
					}
				}
		}
		
		return handleOther(ch);
	}

	/**
	 * Looks ahead without consuming anything and is true only when ch is '<' and the character
	 * after it is a registered second prefix character.
	 */
	private boolean hasScriptPattern(int ch) {
		ScannerState state = getScannerState();
		
		if (fStartCharPatterns != null && fStartCharPatterns.length != 0 && ScannerUtils.charInArray(ch, fStartCharPatterns)) {
			String prefix = "" + (char) ch;
			
			if (ch == '<') {
				consumeNextChar();
				ch = peekNextChar();
				
				restoreState(state);
				if (fSecondCharPatterns != null &&
				fSecondCharPatterns.length != 0 && ScannerUtils.charInArray(ch, fSecondCharPatterns)) {
					restoreState(state);
					return true;
				}

				return false;
			}
			restoreState(state);
			return false;
		}
		return false;
	}
	
	/**
	 * ch is already consumed. The prefix grows one character at a time while some registered
	 * prefix starts with it, and each exact match is pushed together with the position just after
	 * it. With handlers "<%" and "<%=" on "<%= x %>", both are pushed. Candidates are then tried
	 * longest first, each resuming after its own prefix; the first one whose suffix is found wins,
	 * with the end just past the suffix.
	 */
	private DocumentScriptingHandler handleScript(int ch) {

		if (fStartCharPatterns == null || fStartCharPatterns.length == 0 || !ScannerUtils.charInArray(ch, fStartCharPatterns)) {
			return null;
		}

		String prefix = "" + (char) ch;	
		
		if (ch == '<') {
			ch = peekNextChar();
			
			// A '<' not followed by a registered second character is not a script; returns with
			// nothing further consumed.
			if ((fSecondCharPatterns == null) || 
				(fSecondCharPatterns.length == 0) 
				|| !ScannerUtils.charInArray(ch, fSecondCharPatterns)){
				return null;
			}
		}	

		//TBD: Doc handlers like java server pages ones should override getScriptPrefix and have a better handling
		//of the prefix
		
		//Note : This code can maybe be moved to a private method for consuming/peeking until 
		//canBePatternAndContains(fStartPatternsMap, prefix) or the other way around
		List stackHandlers = new ArrayList();
		List stackStates = new ArrayList();
		ScannerState state = getScannerState();
		ScannerState localState = null;
		DocumentScriptingHandler p = null;

		while (ch != EOF_CHAR) {
			DocumentScriptingHandler current = (DocumentScriptingHandler)fStartPatternsMap.get(prefix);
			
			if (current != null && current != p) {
				stackHandlers.add(current);
				stackStates.add(getScannerState());
				p = current;
			}
			
			if (!canBePattern(fStartPatternsMap, prefix))
				break;
			
			ch = consumeNextChar();
			prefix = prefix + (char) ch;
		}
		
		if (p == null) {
			restoreState(state);
			return null;
		} 
		
		for (int i = stackHandlers.size() - 1; i >= 0; i--) {	
			restoreState((ScannerState) stackStates.get(i));
			p = (DocumentScriptingHandler)stackHandlers.get(i);
			
			String suffix = p.getScriptSuffix();
			String delimiters = p.getLiteralDelimiters();
			int escChar = p.getLiteralEscapeChar();
					
			if (skipToEndOfScript(suffix, delimiters, escChar, fEndPos.pos)) {
				consumeNextChar();
				return p;
			}
		}
		
		restoreState(state);
		return null;
	}
	
	/**
	 * Linear scan over all registered prefixes for one that extends the text read so far.
	 */
	private boolean canBePattern(HashMap startPatternsMap, String prefix) {
		Iterator iter = startPatternsMap.keySet().iterator();
		String s;
		
		while(iter.hasNext()) {
			s = (String)iter.next();
			if (s.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Without delimiters it is a plain search for the suffix. With delimiters, characters inside
	 * quoted literals are ignored, so for suffix "%>" the text "a%>" %> ends at the second "%>";
	 * the escape character keeps a literal open across the quote that follows it. On success the
	 * end sits on the last suffix character, which the caller then consumes.
	 */
	private boolean skipToEndOfScript(String suffix, String delimiters, int escChar, int startPos) {
	//TBD: Not optimized yet! 
	if (delimiters == null || delimiters.length() == 0) { 
		int pos = startPos;
		String remain = fSourceReader.substring(pos);
		int index = remain.indexOf(suffix);
		if (index < 0)
			return false;
		
		// The minus one leaves the final suffix character for handleScript's consumeNextChar: if
		// "%>" starts 10 characters after startPos, the end moves to startPos+11.
		reSynch(startPos + index + suffix.length() - 1);
		return true;
	}
	
	int suffixLength = suffix.length();
	int ch = peekNextChar();
	char quote = 0;
	boolean lastIsEscape = false;
	StringBuffer b = new StringBuffer();
	
	//TBD: JS quote patterns: " ", ' '
	while (ch != EOF_CHAR) {   
		b.append((char) ch);
	
		if (quote != 0) {
		
			if  (ch == quote && !lastIsEscape) {
				quote = 0;
			}
			
			lastIsEscape = ch == escChar;
		} else {
			lastIsEscape = false;
			if (delimiters != null && delimiters.indexOf((char) ch) >= 0) {
				quote = (char)ch;
			} else {
				int index = b.lastIndexOf(suffix);
				if (! (index < 0 || index != b.length() - suffixLength) ) {
					return true;
				}
			}
		}
		
		consumeNextChar();
		ch = peekNextChar();
	}
	
	return false;
	}
	
	/**
	 * A new token starts exactly where the previous one ended.
	 */
	public Token peekNextToken() {
		if (fCurrentToken != null)
			return fCurrentToken;
	
		fStartPos.copyFrom(fEndPos);
		fCurrentToken = loadToken();
	
		return fCurrentToken;
	}
	

	/**
	 * Return tokens as long as there are some, and then
	 * return an EOF token. A null token is not used since this might generate
	 * NPE deep in the plumbing.
	 */
	public Token getNextToken() {
		Token token = peekNextToken();
		fCurrentToken = null;
		return token;
	}
	
	/**
	 * Reads a chosen file into a string using the platform default charset, scans it to the end
	 * and prints the tag info of every tag token.
	 */
	public static void main(String[] args) {
		
		FileInputStream stream = null;
		
		try {
			JFileChooser chooser = new JFileChooser();

			int returnVal = chooser.showOpenDialog(null);
			
			if(returnVal != JFileChooser.APPROVE_OPTION)
				return;

			File file = chooser.getSelectedFile();
			stream = new FileInputStream(file);
			byte[] ba = new byte[(int)file.length()];
			stream.read(ba);
			String s = new String(ba);


			Scanner scanner = new Scanner(s,null);
			Token token = null;
			
			do {
				token = scanner.getNextToken();
				
				if (token.type == TAG) {
					ScannerTagInfo info = scanTag(token, null);
					System.out.println(info);
				}
				
			}while (token.type != EOF);
			System.out.println("done");
			
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		finally {
			try { if (stream != null) stream.close(); }
			catch (Exception x) {}
		}

	}
}
