/*
 * Labels a variable declaration with the superclass label followed by the first declared
 * variable's name in parentheses, as in "label (total)". Only the first variable is shown when
 * several are declared, and the base label is returned unchanged when there are none.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.mleditor.LabelInlineView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.webapp.Variable;

public class VarDeclarationView extends LabelInlineView
{
    public VarDeclarationView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    public String getLabelText() {
        StringBuffer buf = new StringBuffer(super.getLabelText());
        
        VarDeclarationElem elem = (VarDeclarationElem) getElement();
        if (elem.getCountVariables() != 0) {
            Variable var = elem.getVariable(0);
            buf.append(" (");
            buf.append(var.getName());
            buf.append(")");
        }
        
        return buf.toString();
    }
}
