/*
 * A form field for a button. Its label comes from the value attribute, and its kind comes from the
 * type attribute, matched without regard to case.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.ButtonElem;

/**
 * This class represents an HTML button input element.
 */
public class HtmlButtonElem extends HtmlFormFieldElem implements ButtonElem {
	
	public HtmlButtonElem(Document doc) {
		super(doc);
	}

	public String getLabel() {
		return AttrValueUtil.getAttrValueText(getAttributeValue("value"), this);
	}

	/**
	 * "submit" maps to 2 and "reset" to 3. "button", a missing attribute or any other value maps
	 * to 1.
	 */
	public int getButtonType() {
		String inputType = ElementUtil.getFixedAttrValue(this, "type");
		if ("submit".equalsIgnoreCase(inputType))
			return 2;
		else if ("button".equalsIgnoreCase(inputType))
			return 1;
		else if ("reset".equalsIgnoreCase(inputType))
			return 3;
		else
			return 1;
	}

}
