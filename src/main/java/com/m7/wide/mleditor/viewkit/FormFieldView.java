/*
 * Labels a form field with its FormFieldElem label; the button and edit field views build on this.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.FormFieldElem;
import com.m7.wide.mleditor.LabelInlineView;
import com.m7.wide.mleditor.LineView;

public class FormFieldView extends LabelInlineView
{
	public FormFieldView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}
    
    public String getLabelText()
    {
        FormFieldElem elem = (FormFieldElem)getElement();
		return elem.getLabel();
    }
}
