/*
 * Draws a server-script element as an icon whose image the tag-editing helper picks for each
 * element, not a fixed file.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Image;

public class ServerScriptView extends IconicView
{    
    public ServerScriptView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    public Image getImage() {
        return TagEditUtil.getElemImage(getElement());
    }
}
