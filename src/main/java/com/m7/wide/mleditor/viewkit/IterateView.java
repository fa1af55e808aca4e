/*
 * Labels an iterate block with the inherited label followed by the iteration variable's name in
 * parentheses, so label L with variable x reads "L (x)"; without a variable the label is
 * unchanged.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.IterateElem;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.LabelBlockView;
import com.m7.wide.webapp.Variable;

public class IterateView extends LabelBlockView
{
	public IterateView(DocumentElement elem, BlockView parent)
	{
		super(elem, parent);
	}
    
    public String getLabelText()
    {
        String labelText = super.getLabelText();
		
		IterateElem elem = (IterateElem)getElement();
		Variable var = elem.getIterVar();
		if (var != null)
		{
			labelText += " (" + var.getName() + ")";
		}
        return labelText;
    }
}
