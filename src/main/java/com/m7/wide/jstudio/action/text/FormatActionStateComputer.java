/*
 * Sets the checked state of the text style, font face and font size actions from the format tags
 * common to the selection. computeActionStates computes those tags once and turns them into a set
 * of style tag names for the style toggles. It passes the first font tag found to both the face
 * and size updates. Actions are looked up by fixed ids and used without null checks; the face
 * actions come from FontMenuBuilder's shared list.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.util.StringUtil;
import com.m7.wide.action.ActionManager;
import com.m7.wide.action.ActionStateComputer;
import com.m7.wide.action.WideAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.format.CommonFormatTagsComputer;
import com.m7.wide.mldoc.html.format.HtmlFormatUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FormatActionStateComputer implements ActionStateComputer
{
	/**
	 * Matches the tag definition name case-insensitively and returns the first match, or null when
	 * there is none.
	 */
	protected static TagElem findCommonTag(String tagName, List commonFormatTags) {
		int count = commonFormatTags.size();
		for (int i = 0; i < count; ++i) {
			TagElem elem = (TagElem) commonFormatTags.get(i);
			if (elem.getTagDefinition().getName().equalsIgnoreCase(tagName)) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Each of the fifteen style actions is checked exactly when its lowercase tag name is in the
	 * collection. Example: {b, i} checks bold and italic and unchecks the other thirteen.
	 */
	private void computeStyleStates(Collection commonStyleTagNames, ActionManager actionManager)
	{
		actionManager.getAction("m7.text.style.bold").setChecked(
			commonStyleTagNames.contains("b"));
		actionManager.getAction("m7.text.style.italic").setChecked(
			commonStyleTagNames.contains("i"));
		actionManager.getAction("m7.text.style.underline").setChecked(
			commonStyleTagNames.contains("u"));
		actionManager.getAction("m7.text.style.strike").setChecked(
			commonStyleTagNames.contains("s"));
		actionManager.getAction("m7.text.style.teletype").setChecked(
			commonStyleTagNames.contains("tt"));
		actionManager.getAction("m7.text.style.emphasis").setChecked(
			commonStyleTagNames.contains("em"));
		actionManager.getAction("m7.text.style.strong").setChecked(
			commonStyleTagNames.contains("strong"));
		actionManager.getAction("m7.text.style.code").setChecked(
			commonStyleTagNames.contains("code"));
		actionManager.getAction("m7.text.style.variable").setChecked(
			commonStyleTagNames.contains("var"));
		actionManager.getAction("m7.text.style.sample").setChecked(
			commonStyleTagNames.contains("samp"));
		actionManager.getAction("m7.text.style.keyboard").setChecked(
			commonStyleTagNames.contains("kbd"));
		actionManager.getAction("m7.text.style.citation").setChecked(
			commonStyleTagNames.contains("cite"));
		actionManager.getAction("m7.text.style.definition").setChecked(
			commonStyleTagNames.contains("dfn"));
		actionManager.getAction("m7.text.style.deleted").setChecked(
			commonStyleTagNames.contains("del"));
		actionManager.getAction("m7.text.style.inserted").setChecked(
			commonStyleTagNames.contains("ins"));
	}
	
	/**
	 * Uses only the first name in the face attribute. The default action is checked only when no
	 * name is found.
	 */
	private void computeFontStates(TagElem fontTag, ActionManager actionManager)
	{
		String fontName = null;
		if (fontTag != null) {
			String fontNamesStr = 
				ElementUtil.getFixedAttrValue(fontTag, "face");
			if (fontNamesStr != null) {
				// Example: a face of Arial,Helvetica makes Arial the name that checks its action.
				List fontNames = StringUtil.strToList(fontNamesStr, ',', true);
				if (fontNames != null) {
				fontName = (String) fontNames.get(0);
				}
			}
		}
		
		// Set before the loop, which clears fontName after its first match.
		actionManager.getAction(FontAction.DEFAULT_FONT_ACTION_ID).setChecked(fontName == null);
		List fontActions = FontMenuBuilder.getFontActions();
		int count = fontActions.size();
		for (int i = 0; i < count; ++i) {
			WideAction action = (WideAction) fontActions.get(i);
			boolean checked = false;
			if (fontName != null) {
				checked = action.getName().equals(fontName);
				if (checked) {	// set font to null, 
					fontName = null; // because only first font must be checked
				}
			}
			action.setChecked(checked);
		}
	}
	
	/**
	 * A missing size attribute checks the default action. Otherwise a numbered action is checked
	 * only when the value equals its digit exactly, so a value like +1 or 03 checks none of them.
	 */
	private void computeSizeStates(TagElem fontTag, ActionManager actionManager)
	{
		String sizeStr = null;
		if (fontTag != null) {
			sizeStr = ElementUtil.getFixedAttrValue(fontTag, "size");
		}
		
		if (sizeStr == null) {
			// The empty string keeps the equals calls below from failing on null and matches none
			// of the digits.
			sizeStr = "";
			actionManager.getAction(SizeAction.DEFAULT_SIZE_ACTION_ID).setChecked(true);
		} else {
			actionManager.getAction(SizeAction.DEFAULT_SIZE_ACTION_ID).setChecked(false);
		}
		actionManager.getAction(SizeAction.ONE_ACTION_ID).setChecked(sizeStr.equals("1"));
		actionManager.getAction(SizeAction.TWO_ACTION_ID).setChecked(sizeStr.equals("2"));
		actionManager.getAction(SizeAction.THREE_ACTION_ID).setChecked(sizeStr.equals("3"));
		actionManager.getAction(SizeAction.FOUR_ACTION_ID).setChecked(sizeStr.equals("4"));
		actionManager.getAction(SizeAction.FIVE_ACTION_ID).setChecked(sizeStr.equals("5"));
		actionManager.getAction(SizeAction.SIX_ACTION_ID).setChecked(sizeStr.equals("6"));
		actionManager.getAction(SizeAction.SEVEN_ACTION_ID).setChecked(sizeStr.equals("7"));
	}


	/**
	 * Keeps the lowercased names of common tags that HtmlFormatUtil lists as style tags; repeated
	 * names collapse in the set.
	 */
	private Collection getCommonStyleTagNames(List commonFormatTags)
	{
		int count = commonFormatTags.size();
		if (count == 0) {
			// Empty input returns the shared empty list, which answers false to every contains
			// call, just as an empty set would.
			return Collections.EMPTY_LIST;
		}
		HashSet names = new HashSet(count);
		for (int i = 0; i < count; ++i) {
			TagElem elem = (TagElem) commonFormatTags.get(i);
			String tagName = elem.getTagDefinition().getName().toLowerCase();
			if (HtmlFormatUtil.getStyleTagNames().contains(tagName)) {
				names.add(tagName);
			}
		}
		return names;
	}


	/**
	 * contextObj must be an EditorPane, since the cast fails for anything else.
	 */
	public void computeActionStates(Object contextObj, ActionManager actionManager)
	{
		EditorPane pane = (EditorPane) contextObj;
		CommonFormatTagsComputer cftc = new CommonFormatTagsComputer(
			pane.getDocument(),
			pane.getSelectionRange());
		List commonFormatTags = cftc.getCommonTags();
		Collection commonStyleTagNames = getCommonStyleTagNames(commonFormatTags);
		computeStyleStates(commonStyleTagNames, actionManager);
		TagElem fontTag = findCommonTag("font", commonFormatTags);
		computeFontStates(fontTag, actionManager);
		computeSizeStates(fontTag, actionManager);
	}
}
