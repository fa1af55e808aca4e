package com.m7.wide.jstudio.css;

import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.internal.BorderValue;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

public class CssTagEditor extends DefaultTagEditor {
	private static final String BORDER = "border";
	/**
	 * The "_" prefix marks a pseudo-field; without it the name is the real attribute, e.g.
	 * border-width.
	 */
	private static final String BORDER_WIDTH = "_border-width";
	private static final String BORDER_STYLE = "_border-style";
	private static final String BORDER_COLOR = "_border-color";

	private String[] mGroupNames;

	/**
	 * Constructor ...passes the group names so that they can be filtered
	 */
	public CssTagEditor(DocumentElement elem, TagEditInfo editInfo, String[] names) {
		super(elem, editInfo);
		mGroupNames = names;
	}

	/**
	 * Returns the border attribute value, which is combination of width style
	 * and color. This method will not return a null AttributeValue. Missing
	 * properties are left out.
	 */
	private AttributeValue getBorderAttributeValue() {
		// Joins width, style and color with single spaces, skipping missing parts: 1px, solid, red
		// gives "1px solid red"; none gives "".
		StringBuffer buf = new StringBuffer();

		// Expects editors for all three border fields; getEditedFields always adds them together.
		AttrEditor editor = getAttrEditor(CssTagEditor.BORDER_WIDTH);
		AttributeValue attrValue = editor.getValue();
		if (attrValue != null && attrValue.getString() != null) {
			buf.append(attrValue.getString());
		}
		
		editor = getAttrEditor(CssTagEditor.BORDER_STYLE);
		attrValue = editor.getValue();
		if (attrValue != null && attrValue.getString() != null) {
			if (buf.length() > 0) {
				buf.append(" ");
			}

			buf.append(attrValue.getString());
		}
		
		editor = getAttrEditor(CssTagEditor.BORDER_COLOR);
		attrValue = editor.getValue();
		if (attrValue != null && attrValue.getString() != null) {
			if (buf.length() > 0) {
				buf.append(" ");
			}

			buf.append(attrValue.getString());
		}

		return new AttributeValue(buf.toString());
	}

	// ------------------------------------------------------------------------------
	// --- DefaultTagEditor overrides -----------------------------------------------

	/**
	 * Init the existing field values from the attributes in the element. The
	 * border field is special, as it needs to be parsed and decomposed into the
	 * three subfields.
	 */
	protected void initFields() {
		super.initFields();

		// don't do anything if there is nothing being edited
		if (getAttrEditor(CssTagEditor.BORDER_WIDTH) == null) {
			return;
		}

		DocumentElement elem = getElement();
		AttributeValue av = NestedTagAttrUtil.getAttributeValue((TagElem) elem, CssTagEditor.BORDER);
		if (av != null) {
			// Parse the value into its 3 component pieces.
			BorderValue value = (BorderValue) CssProperty.BORDER.parseValueText(av.toString());

			if (value != null && value.getWidth() != null && value.getWidth().toString() != null) {
				AttrEditor editor = getAttrEditor(CssTagEditor.BORDER_WIDTH);
				editor.setValue(new AttributeValue(value.getWidth().toString()));
			}

			if (value != null && value.getStyle() != null && value.getStyle().toString() != null) {
				AttrEditor editor = getAttrEditor(CssTagEditor.BORDER_STYLE);
				editor.setValue(new AttributeValue(value.getStyle().toString()));
			}

			if (value != null && value.getColor() != null && value.getColor().toString() != null) {
				AttrEditor editor = getAttrEditor(CssTagEditor.BORDER_COLOR);
				editor.setValue(new AttributeValue(value.getColor().toString()));
			}
		}

	}

	/**
	 * Create an attribute editor field. Fields whose names start with
	 * "_border" take the enumeration, subtype and editor class of the
	 * matching real border attribute.
	 */
	protected AttrEditor createFieldEditor(TagAttribute ta) {

		if (ta.getName().startsWith("_border")) {
			// "_border-width" becomes "border-width"; that real attribute must exist, since realTa
			// is dereferenced.
			String name = ta.getName().substring(1, ta.getName().length());
			TagAttribute realTa = NestedTagAttrUtil.getTagAttribute((TagElem) getElement(), name);

			// add to the ta the fields from realTa
			ta.setEnumeration(realTa.getEnumeration());
			ta.setSubType(realTa.getSubType());
			ta.setEditorClassName(realTa.getEditorClassName(), realTa.getEditorClassPlugin());
		}
		
		AttrEditor attrEditor = super.createFieldEditor(ta);

		return attrEditor;
	}

	/**
	 * If the field is one of our custom border fields that has changed, update
	 * the border attribute from the combined border fields.
	 */
	protected void fieldChanged(AttrEditor attrEditor) {
		String attrname = attrEditor.getAttribute().getName();

		if (attrname.startsWith("_border")) {
			// The combined border is written to the element before the superclass handles the
			// change.
			getElement().setAttributeValue(CssTagEditor.BORDER, getBorderAttributeValue());
		}

		super.fieldChanged(attrEditor);
	}

	/**
	 * Filter out the attribute panels based on their group names.
	 */
	protected boolean filterOutAttrPanel(String groupName) {
		// A group panel is shown only if its name is one of the names this editor was built for.
		for (int i = 0; i < mGroupNames.length; i++) {
			if (groupName.equals(mGroupNames[i]))
				return false;
		}

		return true;
	}

}
