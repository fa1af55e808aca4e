/*
 * A font-size format action shown as a checkbox. Each numbered id maps to a font tag with size 1
 * to 7. The default id asks instead to remove size attributes from font tags.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;

public class SizeAction extends FormatAction {

	public SizeAction(String id, String name) {
		super(id, name);
	}

	public boolean isAsCheckBox() {
		return true;
	}
	
	protected FormatActionRunInfo getActionRunInfo(EditorPane pane) {
		String actionId = getId();
		// Example: m7.text.size.4 matches FOUR_ACTION_ID and gives a font tag with size 4.
		if (!actionId.equals(DEFAULT_SIZE_ACTION_ID)) {
			Document document = pane.getDocument();
			TagElem tag = (TagElem) document.createTagElement(
				3, null, "font");
			String sizeStr;
			if (actionId.equals(ONE_ACTION_ID)) {
				sizeStr = "1";
			} else if (actionId.equals(TWO_ACTION_ID)) {
				sizeStr = "2";
			} else if (actionId.equals(THREE_ACTION_ID)) {
				sizeStr = "3";
			} else if (actionId.equals(FOUR_ACTION_ID)) {
				sizeStr = "4";
			} else if (actionId.equals(FIVE_ACTION_ID)) {
				sizeStr = "5";
			} else if (actionId.equals(SIX_ACTION_ID)) {
				sizeStr = "6";
			} else {
				// Any id not matched above reaches this branch; with assertions disabled it is
				// treated as size 7.
				assert actionId.equals(SEVEN_ACTION_ID);
				sizeStr = "7";
			}				
			tag.setAttributeValue("size", new AttributeValue(sizeStr));
			return new FormatActionRunInfo(tag);
		} else {
			return new FormatActionRunInfo(
				"font", "size");
		}
	}
	
	
	/**
	 * FormatActionStateComputer checks the action with this id when the common font tag has no
	 * size.
	 */
	public static String DEFAULT_SIZE_ACTION_ID = "m7.text.size.default";
	
	/**
	 * Each id ends in the digit written to the size attribute, the same digit
	 * FormatActionStateComputer compares against.
	 */
	public static final String ONE_ACTION_ID = "m7.text.size.1";
	public static final String TWO_ACTION_ID = "m7.text.size.2";
	public static final String THREE_ACTION_ID = "m7.text.size.3";
	public static final String FOUR_ACTION_ID = "m7.text.size.4";
	public static final String FIVE_ACTION_ID = "m7.text.size.5";
	public static final String SIX_ACTION_ID = "m7.text.size.6";
	public static final String SEVEN_ACTION_ID = "m7.text.size.7";
}
