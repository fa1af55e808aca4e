/*
 * Parses style sheets and declarations with CssParseUtil into the W3C DOM CSS interfaces, and
 * checks SelectorMatcher's class test. The first test opens the sheet by a relative path under
 * data/, so it must run with the checkout as the working directory.
 */
package com.m7.wide.mldoc.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.mldoc.css.internal.SelectorMatcher;

import java.io.FileReader;
import java.io.Reader;

import org.junit.Test;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

public class CssParseUtilTest
{
	/**
	 * The default HTML style sheet that pages get parses into its rules.
	 */
	@Test
	public void parsesTheDefaultHtmlStyleSheet() throws Exception
	{
		Reader reader = new FileReader("data/webapps/generic/html.css");
		CSSStyleSheet sheet;
		try
		{
			sheet = CssParseUtil.parseStyleSheet(reader);
		}
		finally
		{
			reader.close();
		}
		// The sheet holds 30 rules, and the fifth, at index 4, is h1; both numbers change if
		// html.css is edited.
		assertEquals(30, sheet.getCssRules().getLength());
		CSSStyleRule h1 = (CSSStyleRule) sheet.getCssRules().item(4);
		assertEquals("h1", h1.getSelectorText());
		assertEquals("bold", h1.getStyle().getPropertyValue("font-weight"));
	}

	/**
	 * The declarations of a style attribute (or of a view's own rule), with or without braces.
	 */
	@Test
	public void parsesAStyleDeclaration() throws Exception
	{
		// Two declarations separated by a semicolon give a length of 2.
		assertEquals(2, CssParseUtil.parseStyleDeclaration("color: red; font-weight: bold").getLength());
		// Braces around the declarations are accepted.
		assertEquals("red", CssParseUtil.parseStyleDeclaration("{color: red}").getPropertyValue("color"));
	}

	/**
	 * A class selector matches an element whose class attribute lists several classes.
	 */
	@Test
	public void classSelectorMatchesOneOfSeveralClasses()
	{
		// A class listed second, after a space, still matches.
		assertTrue(SelectorMatcher.matchClassCondition("note big", "big"));
	}
}
