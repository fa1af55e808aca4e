/*
 * Style range that also carries a link target, so the HTML text widget can tell link ranges from
 * other styling and find the href under the mouse.
 */
package com.m7.wide.eclipse.license.html;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

class AnchorStyleRange extends StyleRange {
	private String mHref;
    
	public AnchorStyleRange() {
    	super();
    }
    
    public AnchorStyleRange(int start, int length, Color foreground,
            Color background) {
        super(start, length, foreground, background);
    }
    
    public AnchorStyleRange(int start, int length, Color foreground,
            Color background, int fontStyle) {
        super(start, length, foreground, background, fontStyle);
    }
    
    public String getHref() {
    	return mHref;
    }
    
    public void setHref(String href) {
    	mHref = href;
    }
}
