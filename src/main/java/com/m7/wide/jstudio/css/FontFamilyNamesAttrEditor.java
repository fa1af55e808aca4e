/*
 * Edits a CSS font-family style attribute through a custom multi-select dialog and supplies the
 * same names for code assist. The choices are the UI font names followed by the five generic
 * families serif, sans-serif, cursive, fantasy and monospace. customEdit pre-selects the names
 * found in the current comma-separated value. When the dialog is not cancelled, it returns the
 * picks joined with ", ", so choosing Arial and serif yields "Arial, serif"; cancelling returns
 * null.
 */
package com.m7.wide.jstudio.css;

import com.m7.util.FontUtil;
import com.m7.util.StringUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.util.MultiListDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

import java.util.Collection;
import java.util.List;

public class FontFamilyNamesAttrEditor extends DefaultAttrEditor

{

	public FontFamilyNamesAttrEditor(DocumentElement elem,

			TagAttribute ta)

	{

		super(elem, ta);

	}

	public boolean hasCustomEditor()

	{

		return true;

	}

	private List getFontNames()

	{

		List fontNames = FontUtil.getUIFontNames();

		// The generic family keywords are appended after the UI fonts, so they appear at the end
		// of the list.
		fontNames.add("serif");

		fontNames.add("sans-serif");

		fontNames.add("cursive");

		fontNames.add("fantasy");

		fontNames.add("monospace");

		return fontNames;

	}

	public AttributeValue customEdit()

	{

		List fontNames = getFontNames();

		String title = NitroxResourceUtil.getInstance().getMessage(

				ResourceKeys.cssBaseName(), "css.chooseFontFamily");

		String description = NitroxResourceUtil

				.getInstance()

				.getMessage(ResourceKeys.cssBaseName(),

						"css.chooseFontFamily.description");

		MultiListDialog dlg = new MultiListDialog(fontNames, title,

				description, 1,

				2);

		AttributeValue attrVal = getValue();

		if (attrVal != null)

		{

			List list = StringUtil.strToList(attrVal.getString(),

					',', true);

			dlg.setSelected(list);

		}

		dlg.setVisible(true);

		if (!dlg.isCancelled())

		{

			List list = dlg.getSelected();

			String selected = StringUtil.listToStr(list, ", ");

			if (selected != null)

			{

				return new AttributeValue(selected);

			}

		}

		return null;

	}

	/**
	 * Code assist offers exactly the list that the dialog shows.
	 */
	public Collection getCodeAssistEnum()

	{

		return getFontNames();

	}

}
