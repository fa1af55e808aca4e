/*
 * Turns the BODY element's link attribute into a document style sheet that colors anchors that
 * have an href. The sheet is built on adoption and rebuilt whenever the attributes change.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.StyleSheet;

/**
 * HTML BODY element.
 */
public class BodyElem extends TagElem {
	
	public BodyElem(Document doc) {
		super(doc);
	}
	
	/**
	 * The old sheet is removed first, so this element has at most one sheet registered. For
	 * example, link="red" yields "a[href] {color: red}". If parsing throws CssException, no sheet
	 * remains, because the old one is already gone.
	 */
	private void addStyleSheet() {
		Document doc = getDocument();
		if (mStyleSheet != null) {
			doc.removeStyleSheet(mStyleSheet);
			mStyleSheet = null;
		}
		String linkAttr = ElementUtil.getFixedAttrValue(this, LINK);
		if (linkAttr == null)
			return;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("a[href] {color: ");
		buffer.append(linkAttr);
		buffer.append("}");
		try {
			mStyleSheet = StyleSheet.getStyleSheet(buffer.toString(), this);
			getDocument().addStyleSheet(mStyleSheet);
		} catch (CssException ex) {
		}
	}

	protected void setAdopted(boolean isAdopted) {
		super.setAdopted(isAdopted);
		if (isAdopted)
			addStyleSheet();
	}

	/**
	 * The sheet is rebuilt before the superclass reacts to the change.
	 */
	protected void attributesChanged() {
		addStyleSheet();
		super.attributesChanged();
	}
	
	private StyleSheet mStyleSheet;
	private static final String LINK = "link";
}
