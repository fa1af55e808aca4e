/*
 * Sizes a multi-line text area from its rows and columns attributes. Each attribute is resolved
 * separately to a fixed integer when possible. Rows fall back to two and columns to thirty when
 * the attribute does not resolve.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.TextAreaElem;
import com.m7.wide.mleditor.LineView;

public class TextAreaView extends EditFieldView
{
    /**
     * The defaults apply independently, so a text area with only a rows attribute still gets 30
     * columns.
     */
    public static final int DEFAULT_COLUMNS = 30;
    public static final int DEFAULT_ROWS = 2;

    public TextAreaView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    public int getRows() {
        TextAreaElem elem = (TextAreaElem) getElement();
        
        AttributeValue rowsAttr = elem.getRows();
        Integer orows = ElementUtil.getFixedIntAttrValue(getElement(), rowsAttr);
        if (orows != null) return orows.intValue();
        
        return DEFAULT_ROWS;
    }
    
    public int getColumns() {
        TextAreaElem elem = (TextAreaElem) getElement();
        
        AttributeValue columnsAttr = elem.getColumns();
        Integer ocolumns = ElementUtil.getFixedIntAttrValue(getElement(), columnsAttr);
        if (ocolumns != null) return ocolumns.intValue();
        
        return DEFAULT_COLUMNS;
    }
}
