/*
 * Lets the user pick a text color and wraps the selection in a font tag that carries it. The
 * chooser starts from the color attribute of a font tag among the common format tags that
 * CommonFormatTagsComputer returns for the selection. The finished tag goes back to FormatAction,
 * which applies it.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.util.ColorUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.format.CommonFormatTagsComputer;

import java.awt.Color;
import java.util.List;

public class ColorAction extends FormatAction {

	public ColorAction(String id, String name) {
		super(id, name);
	}

	@Override
	protected FormatActionRunInfo getActionRunInfo(EditorPane pane) {
		CommonFormatTagsComputer cftc = new CommonFormatTagsComputer(
			pane.getDocument(),
			pane.getSelectionRange());
		List commonFormatTags = cftc.getCommonTags();
		TagElem fontTag = FormatActionStateComputer.findCommonTag("font", commonFormatTags);
		Color initialColor = null;
		// The chooser opens with no initial color when there is no common font tag or it has no
		// color attribute.
		if (fontTag != null) {
			String colorStr = ElementUtil.getFixedAttrValue(
				fontTag,
				"color");
			if (colorStr != null) {
				initialColor = ColorUtil.parseColor(colorStr);
			}
		}
		Color newColor = WideEnv.getEnv().getDialogManager().chooseColor(
			initialColor, null);
		// A null color from the chooser makes this return null, and FormatAction.run then stops
		// without touching the document.
		if (newColor == null) {
			return null;
		}
		String newColorStr = ColorUtil.getColorStr(newColor);
		Document document = pane.getDocument();
		TagElem tag = (TagElem) document.createTagElement(
			3, null, "font");
		tag.setAttributeValue("color", new AttributeValue(newColorStr));
		return new FormatActionRunInfo(tag);
	}

}
