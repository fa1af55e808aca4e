/*
 * Parses a background-image CSS value into a holder for its URI. parseCss accepts only a single
 * primitive of URI or string type. It treats none and inherit, in any letter case, as no image. In
 * those cases and for every other input it returns null.
 */
package com.m7.wide.mldoc.css;

import com.m7.util.StringUtil;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public class BackgroundImageValue extends GenericValue
{
	private String mUri;

	public String getUri()
	{
		return mUri;
	}

	public void setUri(String uri)
	{
		mUri = uri;
	}
	
	@Override
	public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property)
	{
		if (parserValue.getCssValueType() != CSSValue.CSS_PRIMITIVE_VALUE)
			return null;

		String uri = null;
		CSSPrimitiveValue pv = (CSSPrimitiveValue) parserValue;
		short valueType = pv.getPrimitiveType();
		if (valueType == CSSPrimitiveValue.CSS_URI
				|| valueType == CSSPrimitiveValue.CSS_STRING)
		{
			uri = pv.getStringValue();
			// These keywords mean no image, so no value object is made for them.
			if (uri.equalsIgnoreCase("none")
					|| uri.equalsIgnoreCase("inherit"))
			{
				uri = null;
			}
		}
		
		if (uri != null)
		{
			BackgroundImageValue v = new BackgroundImageValue();
			v.mUri = uri;
			return v;
		}
		else
			return null;
	}
	
	@Override
	public CssPropertyValue parseValueText(String valueText,
			CssProperty property)
	{
		return super.parseValueText(StringUtil.quote(valueText, '\"'), property);
	}

}
