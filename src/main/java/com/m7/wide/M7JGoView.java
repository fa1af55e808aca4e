/*
 * A JGoView that turns off drag and drop and always prints at 65% of full size.
 */
package com.m7.wide;

import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoView;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;

public class M7JGoView extends JGoView {
	public M7JGoView() { 
	}

    public M7JGoView(JGoDocument doc) {
    	super(doc);
	}

	/**
	 * Subclasses can override this and return true to turn drag and drop back on.
	 */
	protected boolean wantsDragDrop() {
        return false;
    }

    protected double getPrintScale(Graphics2D g, PageFormat pf) {
        return 0.65;
    }
    
    // Drag and drop is only set up when wantsDragDrop() allows it.
    @Override
    public void initializeDragDropHandling() {
    	if (wantsDragDrop()) {
        	super.initializeDragDropHandling();
        }
    }
}
