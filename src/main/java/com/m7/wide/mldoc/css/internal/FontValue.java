/*
 * Parses a CSS font shorthand into style, weight, size and family parts. parseCss puts the single
 * value or the list items into one array and hands each item to the first part that is still unset
 * and whose property parser returns non-null for it. The parts are tried in the order style,
 * weight, size, family, and any part left unset gets a default-constructed value. The parsed parts
 * go into a fresh FontValue, so the receiver's own fields stay as they were; the getters and
 * setters read and replace those fields directly.
 */
package com.m7.wide.mldoc.css.internal;

import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.FontFamilyValue;
import com.m7.wide.mldoc.css.FontSizeValue;
import com.m7.wide.mldoc.css.FontStyleValue;
import com.m7.wide.mldoc.css.FontWeightValue;
import com.m7.wide.mldoc.css.GenericValue;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

public class FontValue extends GenericValue
{
	FontStyleValue mFontStyle;
	FontWeightValue mFontWeight;
	FontSizeValue mFontSize;
	FontFamilyValue mFontFamily;

	public FontStyleValue getFontStyle()
	{
		return mFontStyle;
	}

	public void setFontStyle(FontStyleValue fs)
	{
		mFontStyle = fs;
	}

	public FontWeightValue getFontWeight()
	{
		return mFontWeight;
	}

	public void setFontWeight(FontWeightValue fw)
	{
		mFontWeight = fw;
	}

	public FontSizeValue getFontSize()
	{
		return mFontSize;
	}

	public void setFontSize(FontSizeValue fs)
	{
		mFontSize = fs;
	}

	public FontFamilyValue getFontFamily()
	{
		return mFontFamily;
	}

	public void setFontSize(FontFamilyValue ff)
	{
		mFontFamily = ff;
	}

	public CssPropertyValue parseCss(org.w3c.dom.css.CSSValue parserValue,
			CssProperty property)
	{
		FontStyleValue fontStyle = null;
		FontWeightValue fontWeight = null;
		FontSizeValue fontSize = null;
		FontFamilyValue fontFamily = null;

		// A single value is wrapped in a one-element array so the loop below handles both forms
		// alike.
		CSSValue values[];
		if (parserValue.getCssValueType() == CSSValue.CSS_VALUE_LIST)
		{
			CSSValueList cssList = (CSSValueList)parserValue;
			int countValues = cssList.getLength();
			values = new CSSValue[countValues];
			for (int i = 0; i < countValues; i++)
				values[i] = cssList.item(i);
		}
		else
		{
			values = new CSSValue[1];
			values [0] = parserValue;
		}
		int countValues = values.length;
		// each value goes to the first still unset property that accepts it
		for (int i = 0; i < countValues; i++)
		{
			CSSValue listValue = values[i];
			if (fontStyle == null)
			{
				fontStyle = (FontStyleValue)CssProperty.FONT_STYLE.parseCss(listValue);
				if (fontStyle != null)
					continue;
			}
			if (fontWeight == null)
			{
				fontWeight = (FontWeightValue)CssProperty.FONT_WEIGHT.parseCss(listValue);
				if (fontWeight != null)
					continue;
			}
			if (fontSize == null)
			{
				fontSize = (FontSizeValue)CssProperty.FONT_SIZE.parseCss(listValue);
				if (fontSize != null)
					continue;
			}
			// Family is tried last, so an item that no parser accepts is dropped, and once family
			// is set any later unmatched item is dropped too. For the list italic, 12pt, serif:
			// italic fills style; if the weight parser returns null for 12pt, it goes to size;
			// serif then reaches family if weight rejects it.
			if (fontFamily == null)
				fontFamily = (FontFamilyValue)CssProperty.FONT_FAMILY.parseCss(listValue);
		}

		// These defaults keep all four parts of the result non-null, even when no item matched.
		if (fontStyle == null)
			fontStyle = new FontStyleValue();
		if (fontWeight == null)
			fontWeight = new FontWeightValue();
		if (fontSize == null)
			fontSize = new FontSizeValue();
		if (fontFamily == null)
			fontFamily = new FontFamilyValue();

		FontValue fv = new FontValue();
		fv.mFontStyle = fontStyle;
		fv.mFontWeight = fontWeight;
		fv.mFontSize = fontSize;
		fv.mFontFamily = fontFamily;
		return fv;
	}
}
