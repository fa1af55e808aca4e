/*
 * Labels an inline element with the name from its value reference. It uses the field name when
 * present, else the referenced variable's name, cut to 36 characters. Elements with no reference
 * keep the superclass label.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.LabelInlineView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.webapp.ValueReference;

public class ValueRefOutView extends LabelInlineView
{
    public ValueRefOutView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    protected ValueReference getValueRef() {
        return getElement().getValueRef();
    }
    
    public String getLabelText() {
        ValueReference vr = getValueRef();
        if (vr == null) return super.getLabelText();

        String labelText = vr.getFieldName();
        if (labelText == null) labelText = vr.getVariable().getName();
        labelText = StringUtil.truncate(labelText, 36);
        return labelText;
    }
}
