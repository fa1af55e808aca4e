/*
 * Abstract text view whose subclasses supply their whole text through getText; it shows the
 * default arrow cursor at every position.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.TextView;

import java.awt.Cursor;

public abstract class AtomicTextView extends TextView
{
	public AtomicTextView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}
    
    public abstract String getText();
    
    public Cursor getCursor(int x, int y) {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
