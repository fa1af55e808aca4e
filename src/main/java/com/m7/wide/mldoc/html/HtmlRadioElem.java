/*
 * Radio button field that takes all its behaviour from HtmlFormFieldElem and adds only the
 * RadioElem type.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.elemkit.RadioElem;

public class HtmlRadioElem extends HtmlFormFieldElem implements RadioElem {
	public HtmlRadioElem(Document doc) {
		super(doc);
	}
}
