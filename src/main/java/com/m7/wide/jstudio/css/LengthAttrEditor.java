/*
 * Supplies the CSS length units to UnitAttrEditor, which edits a numeric attribute value with a
 * unit. getUnits returns the shared LENGTHS array itself, not a copy.
 */
package com.m7.wide.jstudio.css;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

/**
 * Editor for a CSS length: a number plus one of the CSS length units.
 */
public class LengthAttrEditor extends UnitAttrEditor

{

	/**
	 * The CSS length units, absolute then relative.
	 */
	static final String[] LENGTHS = { "px", "pt", "pc", "in", "cm", "mm", "em", "ex" };

	public LengthAttrEditor(DocumentElement elem,

			TagAttribute ta)

	{

		super(elem, ta);

	}

	protected String[] getUnits()

	{

		return LENGTHS;

	}

}
