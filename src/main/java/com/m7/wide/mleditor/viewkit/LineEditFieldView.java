/*
 * Sizes a single-line edit field. It always reports one row. Hidden fields report zero columns.
 * Other fields take their column count from a fixed integer columns attribute when one resolves,
 * and 20 otherwise.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.EditFieldElem;
import com.m7.wide.mleditor.LineView;

/**
 * View for single-line edit fields.
 */
public class LineEditFieldView extends EditFieldView
{
    /**
     * Column count used when the columns attribute yields no fixed integer value.
     */
    public static final int DEFAULT_SIZE = 20;

    public LineEditFieldView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    public int getRows() {
        return 1;
    }
    
    public int getColumns() {
        EditFieldElem elem = (EditFieldElem) getElement();
        int type = elem.getEditFieldType();
        if (type == EditFieldElem.HIDDEN_FIELD) return 0;   // this field type has no columns
        
        AttributeValue columnsAttr = elem.getColumns();
        Integer ocolumns = ElementUtil.getFixedIntAttrValue(getElement(), columnsAttr);
        if (ocolumns != null) return ocolumns.intValue();
        
        return DEFAULT_SIZE;
    }
}
