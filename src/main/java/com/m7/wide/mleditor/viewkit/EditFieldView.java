/*
 * Sizes an edit field from its abstract row and column counts using the label font; zero columns
 * or a single row fall back to the inherited size.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.LineView;

import java.awt.FontMetrics;

public abstract class EditFieldView extends FormFieldView
{
	public EditFieldView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}
    
    public abstract int getRows();
    public abstract int getColumns();
    
    /**
     * Returns the desired width for content box.
     *
     */
	public int getContentWidth()
	{
        int columns = getColumns();
        if (columns == 0)
            return super.getContentWidth();

		FontMetrics fm = getRootView().getGraphics().getFontMetrics(
			getLabelFont());
		// Width is half a 'W' per column: 20 columns with a 'W' of 10 pixels give 100.
		return columns * fm.charWidth('W') / 2;
	}

    /**
     * Returns the desired height for content box.
     *
     */
	public int getContentHeight()
	{
        int rows = getRows();
        if (rows == 1)
            return super.getContentHeight();

		FontMetrics fm = getRootView().getGraphics().getFontMetrics(
			getLabelFont());
		// Height is rows times the font line height, e.g. 3 rows of 16 give 48.
		return rows * fm.getHeight();
	}
    
}
