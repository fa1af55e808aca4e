/*
 * Loads a style sheet for syntax highlighting from syntax/syntax.css under the environment's data
 * folder and hands out styles by the selector names declared here. getStyle caches the sheet in a
 * static field on first use. getStyleSheet loads the sheet when the cache is empty but does not
 * store it. A load failure prints the stack trace and yields null.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.StyleSheet;

import java.io.File;

/**
 * Utility class for syntax hilite section styles.
 * 
 */
public class SyntaxHiliteStyles
{

	/**
	 * Cached sheet; null until getStyle has loaded it.
	 */
	private static StyleSheet sStyles;

	/**
	 * Folder name relative to the environment's data folder.
	 */
	public static final String SYNTAX_PATH = "syntax/";

	private static final String SYNTAX_CSS_FILE = "syntax.css";

	/*
	 * All CSS selectors here are hard-coded no-id selectors. That is, simple
	 * tag value without #id or .classes to identify them through the CSS
	 * selector engine.
	 */

	public static final String TAG_NAME_STYLE = "tagName";

	public static final String TAG_PREFIX_STYLE = "tagPrefix";

	public static final String TAG_ATTR_STYLE = "tagAttribute";

	public static final String TAG_ATTR_VALUE_STYLE = "tagAttrValue";

	public static final String DEFAULT_STYLE = "defaultText";

	public static final String COMMENT_STYLE = "comment";
	
	public static final String MARKUP_STYLE = "markup";
	
	public static final String JS_COMMENT = "jsComment";
	
	public static final String JS_RESERVED = "jsReserved";
	
	public static final String JS_KEYWORD = "jsKeyword";
	
	public static final String CSS_RESERVED = "cssReserved";
	
	public static final String CSS_VALUES = "cssValues";
	
	public static final String CSS_UNITS = "cssUnits";
	
	public static final String CSS_SELECTOR = "cssSelector";
	
	public static final String CSS_COMMENT = "cssComment";
	
	public static final String SPECIAL_TAGS = "specialTags";
	
	public static final String SERVERSCRIPT_COMMENT = "serverScriptComment";
	
	public static final String LANGSCRIPT = "languageScript";
	
	public static final String SQLTYPE = "sqltype";
	
	public static final String SQLSTRING = "sqlstring";

	public static final String SQLKEYWORD = "sqlkeword";
	
	public static final String SQLCOMMENT = "sqlcomment";

	/**
	 * Before getStyle has cached the sheet, each call reads the file again.
	 */
	public static StyleSheet getStyleSheet()
	{
		if (sStyles == null)
		{
			return loadStyles();
		}
		return sStyles;
	}
	
	public static CssStyle getStyle(String styleName)
	{
		if (sStyles == null)
		{
			// On success the sheet is cached, so later calls skip the file load.
			sStyles = getStyleSheet();
		}
		return (sStyles.getSelectorStyle(styleName));
	}

	/**
	 * Loads the syntax hilite styles for all ML-documents.
	 *  
	 */
	private static StyleSheet loadStyles()
	{
		// The file read is <data folder>/syntax/syntax.css.
		File syntaxFolder = new File(WideEnv.getEnv().getDataFolder(), SYNTAX_PATH);
		File cssFile = new File(syntaxFolder, SYNTAX_CSS_FILE);
		try
		{
			// Any exception while converting the path or parsing the sheet falls to the catch
			// below and produces null.
			return StyleSheet.getStyleSheet(cssFile.toURL());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
