/*
 * Chooses a form button's icon: generic buttons and buttons in an atomic line get none, HTML
 * submit and reset buttons get a bundled image from ImageCache, and other button elements use the
 * inherited icon.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.ButtonElem;
import com.m7.wide.mldoc.html.HtmlButtonElem;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.Image;

public class ButtonView extends FormFieldView
{
    public ButtonView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}

    public Image getIcon()
    {
        ButtonElem bElem = (ButtonElem)getElement();
        int type = bElem.getButtonType();
        if (type == ButtonElem.GENERIC_BUTTON || ((LineView)getParent()).isAtomic())
            return null;

        if (bElem instanceof HtmlButtonElem) {
            String rsrcName;
            if (type == ButtonElem.SUBMIT_BUTTON)
                rsrcName = SUBMIT_ICON;
            else {
                // For an HtmlButtonElem, any type other than generic or submit is expected to be
                // reset.
                assert type == ButtonElem.RESET_BUTTON;
                rsrcName = RESET_ICON;
            }
            // Images are looked up per document by resource name, relative to the ResourceKeys
            // base class.
            return ImageCache.getImage(getElement().getDocument(),
                rsrcName, ResourceKeys.baseClass());
        }

        return super.getIcon();
    }

    private static final String GENERIC_ICON = "generic-btn.gif";
    private static final String SUBMIT_ICON = "submit-btn.gif";
    private static final String RESET_ICON = "reset-btn.gif";
}
