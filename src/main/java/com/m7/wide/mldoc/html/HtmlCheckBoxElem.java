package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.elemkit.CheckBoxElem;

/**
 * This class represents an HTML 'input' element of type 'checkbox'.
 */
public class HtmlCheckBoxElem extends HtmlFormFieldElem implements CheckBoxElem {

	/**
	 * Adds nothing to HtmlFormFieldElem; only marks the element as a CheckBoxElem.
	 */
	public HtmlCheckBoxElem(Document doc) {
		super(doc);
	}
}
