/*
 * Shows an expression element the way a value-reference output is shown, keeping the inherited
 * label but using a distinct expression icon from the image cache.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.Image;

public class ValueRefExprView extends ValueRefOutView
{
    private static final String VALREF_EXPR_ICON = "valref-expr.gif";
    
    public ValueRefExprView(ExpressionElem elem, LineView parentView) {
        super(elem, parentView);
    }
    
    public Image getIcon() {
        return ImageCache.getImage(getElement().getDocument(),
                VALREF_EXPR_ICON, ResourceKeys.baseClass());
    }
}
