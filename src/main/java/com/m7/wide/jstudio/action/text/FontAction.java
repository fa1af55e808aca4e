/*
 * A font-face format action shown as a checkbox. Any id other than DEFAULT_FONT_ACTION_ID wraps
 * the selection in a font tag whose face is this action's name. The default id asks instead to
 * remove face attributes from font tags.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;

public class FontAction extends FormatAction {

	public FontAction(String id, String name) {
		super(id, name);
	}
	
	public boolean isAsCheckBox() {
		return true;
	}

	protected FormatActionRunInfo getActionRunInfo(EditorPane pane) {
		if (!getId().equals(DEFAULT_FONT_ACTION_ID)) {
			Document document = pane.getDocument();
			TagElem tag = (TagElem) document.createTagElement(
				3, null, "font");
			tag.setAttributeValue("face", new AttributeValue(getName()));
			return new FormatActionRunInfo(tag);
		} else {
			return new FormatActionRunInfo(
				"font", "face");
		}
	}
	
	
	/**
	 * FormatActionStateComputer checks the action with this id when no face is found on the common
	 * font tag.
	 */
	public static String DEFAULT_FONT_ACTION_ID = "m7.text.font.default";
}
