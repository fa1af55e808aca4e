/*
 * Base for form field elements: it finds the form that encloses a tag and derives a field label
 * from the field's binding or its name.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.ValueReference;

import java.util.List;

public abstract class FormFieldElem extends TagElem
{
// todo: default value to use if incoming data is null

	public FormFieldElem(Document doc)
	{
		super(doc);
	}

	public static TagElem getEnclosingForm(TagElem tag, Class formTagClass)
	{
		// For a tag that is not adopted but has a model offset, the tag at that offset is looked
		// up. If no tag is found there, or it is already a form, it is returned as is; otherwise
		// the parent walk starts from it.
		if (!tag.isAdopted() && tag.getModelOffset() != 0)
		{
			tag = DocumentUtil.offsetToTag(tag.getDocument(), tag.getModelOffset());
			if (tag == null || formTagClass.isInstance(tag))
				return tag;
		}

		DocumentElement parent = tag.getParent();
		while (parent != null)
		{
			if (formTagClass.isInstance(parent))
				return (TagElem)parent;

			parent = parent.getParent();
		}
		return null;
	}

	protected ValueReference getFieldBinding()
	{
		return getValueRef();
	}

	public String getLabel()
	{
		// The label is the binding's field name, or else its variable name. Without a binding it
		// is the name attribute's text passed through StringUtil.truncate with 36, or null when
		// there is no name.
		ValueReference vr = getFieldBinding();

		String labelText;
		if (vr == null)
		{
			labelText = null;
			AttributeValue name = getName();
			if (name != null)
				labelText = StringUtil.truncate(AttrValueUtil.getAttrValueText(name, this), 36);
		}
		else
		{
			labelText = vr.getFieldName();
			if (labelText == null)
				labelText = vr.getVariable().getName();
		}
		return labelText;
	}

	public abstract AttributeValue getName();

	public void validate(List errors)
	{
		super.validate(errors);
// todo: check that name is unique
// todo: check that binding matches type
	}
}
