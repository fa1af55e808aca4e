/*
 * Pairs a parsed selector with the style it applies, plus an anonymous-class flag that callers
 * set.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.css.CssStyle;

import org.w3c.css.sac.Selector;

class SelectorStyleRule
{
	Selector mSelector;
	CssStyle mStyle;
	boolean mIsAnonymousClassRule;

	SelectorStyleRule(Selector selector, CssStyle style)
	{
		mSelector = selector;
		mStyle = style;
	}
}
