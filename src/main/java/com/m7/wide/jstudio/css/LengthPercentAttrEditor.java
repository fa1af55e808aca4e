package com.m7.wide.jstudio.css;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

/**
 * 
 * Length editor whose units also include a percent sign.
 * 
 */

public class LengthPercentAttrEditor extends LengthAttrEditor

{

	/**
	 * Sized one slot past LENGTHS so "%" can sit after every length unit.
	 */
	static String[] LENGTHS_PERCENT = 

			new String[LENGTHS.length+1];

	static

	{

		System.arraycopy(LENGTHS, 0, LENGTHS_PERCENT, 0, LENGTHS.length);

		// Placed last, so suffix matching in setEditorComponentValue tries "%" after all other
		// units.
		LENGTHS_PERCENT[LENGTHS.length] = "%";

	}

	public LengthPercentAttrEditor(DocumentElement elem,

			TagAttribute ta)

	{

		super(elem, ta);

	}

	/**
	 * Returns the length units plus percent
	 */

	protected String[] getUnits()

	{

		return LENGTHS_PERCENT;

	}

}
