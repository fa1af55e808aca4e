/*
 * Contract for a property value: parsing from a parser object or from text, keeping the specified
 * text, inheriting from a parent value, and cloning from a prototype.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

public interface CssPropertyValue extends Cloneable {

	public String getSpecifiedString();
	public void setSpecifiedString(String specifiedString);

	public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property);

	public CssPropertyValue parseValueText(String valueText, CssProperty property);

	public CssPropertyValue inherit(CssPropertyValue parentPropertyValue);

	public Object clone();
}
