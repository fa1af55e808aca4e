/*
 * Draws a script element as an icon, a fixed script image fetched through the image cache for the
 * element's document and the editor resource class.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.Image;

public class ScriptView extends IconicView
{
    private static final String SCRIPT_ICON = "script.gif";
    
    public ScriptView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    public Image getImage() {
        return ImageCache.getImage(getElement().getDocument(),
                SCRIPT_ICON, ResourceKeys.baseClass());
    }
}
