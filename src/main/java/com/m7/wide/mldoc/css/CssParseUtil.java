/*
 * Wraps the CSSOMParser behind static helpers that parse style sheets, selector lists, declaration
 * blocks and single property values, and reads text out of primitive values. Every parse borrows a
 * parser, turns any Throwable into a CssException, and hands the parser back in a finally block,
 * so the shared instance is released even on failure.
 */
package com.m7.wide.mldoc.css;

import com.steadystate.css.parser.CSSOMParser;

import java.io.Reader;
import java.io.StringReader;

import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.CSSValue;

/**
 * Mainly for handling parser interface, hiding and isolating parser from upper layer.
 */
public class CssParseUtil
{
	// The shared parser is lent to one caller at a time
	private static CSSOMParser mParser;
	/**
	 * Read and written only inside borrowParser and returnParser, which both hold the class lock.
	 */
	private static boolean mParserUsed;  //if the parser is in use
	
	
	public static String getPrimitiveStringValue (CSSValue parserValue)
	{
		if (parserValue.getCssValueType () != CSSValue.CSS_PRIMITIVE_VALUE)
		{ return null; }
		
		CSSPrimitiveValue pv = (CSSPrimitiveValue)parserValue;
		short valueType = pv.getPrimitiveType ();
		if (valueType == CSSPrimitiveValue.CSS_STRING)
		{ return pv.getStringValue (); }
		else if (valueType == CSSPrimitiveValue.CSS_IDENT)
		{
			// Identifiers come back as their CSS text, e.g. the keyword red, and strings come back
			// through getStringValue. Other types, such as numbers, yield null.
			return parserValue.getCssText ();
		}
		
		return null;
	}
	
	
	/** Parse a style sheet.
	 * Note, the reader is not closed inside.
	 */
	public static CSSStyleSheet parseStyleSheet (Reader reader) throws CssException
	{
		InputSource is = new InputSource (reader);
		CSSOMParser parser = borrowParser ();
		try
		{ return parser.parseStyleSheet (is, null, null); }
		catch (Throwable ex)
		{ throw new CssException (ex); }
		finally
		{ returnParser (parser); }
	}
	
	
	/** Parse selectors of rule, excluding '{'.
	 */
	public static SelectorList parseSelectors (String selectorsText) throws CssException
	{
		StringReader reader = new StringReader (selectorsText);
		InputSource is = new InputSource (reader);
		CSSOMParser parser = borrowParser ();
		try
		{ return parser.parseSelectors (is); }
		catch (Throwable ex)
		{ throw new CssException (ex); }
		finally
		{ returnParser (parser); }
	}
	
	
	/** Parse declaration(s) of rule.
	 */
	public static CSSStyleDeclaration parseStyleDeclaration (String declarationText) throws CssException
	{
		// The parser reads the declarations without the enclosing { }: strip them when given
		int len = declarationText.length ();
		// Only a matching pair is removed: "{color:red}" becomes "color:red", while "{color:red"
		// or a lone "{" is passed through unchanged.
		if (len >= 2 && declarationText.charAt (0) == '{' && declarationText.charAt (len - 1) == '}')
			declarationText = declarationText.substring (1, len - 1);
		
		StringReader reader = new StringReader (declarationText);
		InputSource is = new InputSource (reader);
		CSSOMParser parser = borrowParser ();
		try
		{ return parser.parseStyleDeclaration (is); }
		catch (Throwable ex)
		{ throw new CssException (ex); }
		finally
		{ returnParser (parser); }
	}
	
	
	public static CSSValue parsePropertyValue (String valueText) throws CssException
	{
		// A null value text gives null instead of a parse.
		if (valueText == null)
		{ return null; }
		
		StringReader reader = new StringReader (valueText);
		InputSource is = new InputSource (reader);
		CSSOMParser parser = borrowParser ();
		try
		{ return parser.parsePropertyValue (is); }
		catch (Throwable ex)
		{ throw new CssException (ex); }
		finally
		{ returnParser (parser); }
	}
	
	
	private synchronized static CSSOMParser borrowParser ()
	{
		// While the shared parser is out, a concurrent caller gets a throwaway parser instead of
		// waiting.
		if (mParserUsed)
		{ return new CSSOMParser (); }
		
		if (mParser == null)
		{ mParser = new CSSOMParser (); }
		mParserUsed = true;
		return mParser;
	}
	
	
	private synchronized static void returnParser (CSSOMParser parser)
	{
		// Throwaway parsers are simply dropped, and only the shared one clears the in-use flag.
		if (parser == mParser)
		{ mParserUsed = false; }
	}
	
}
