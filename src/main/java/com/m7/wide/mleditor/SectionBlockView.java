package com.m7.wide.mleditor;

import com.m7.util.ColorUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssStyle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A BlockView class for a section element. 
 * The label border is drawn as two horizontal lines, at the top and at the bottom of the label box.
 */
public class SectionBlockView extends LabelBlockView
{
    /**
     * Constructor.
     * @param elem the DocumentElement
     * @param parentView the BlockView of the containing block 
     */
    public SectionBlockView(DocumentElement elem, BlockView parentView)
    {
        super(elem, parentView);
    }
    
    //-----------------------------------------------------------------------------------
    // LabelBlockView Overrides
    //-----------------------------------------------------------------------------------
    
    /**
     * Get an overriding CssStyle for this view.
     * 
     * For section elements, we want to display the section as a block element. Also, we
     * want to the border to be 1 - i.e. visible but not thickBorder.
     * 
     * @return the overriding CssStyle.
     */
    @Override
    protected CssStyle getOverridingStyle()
    {
        // The parsed style is cached in a static field shared by every section view. If parsing
        // throws, the field stays null and null is returned. Parsing is then tried again on the
        // next call.
        if (mStyle == null)
        {
            try
            {
                mStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(STYLE_RULE));
            }
            catch (CssException e)
            {
                // Ignore
            }
        }
        return mStyle;
    }
    
    /**
     * Compute the labelBox and widen it to at least the width of the actual content box. 
     * @see LabelBlockView#computeLabelBox(Rectangle, Graphics)
     */
    @Override
    protected void computeLabelBox(Rectangle labelBox, Graphics g)
    {
        // The base label box is computed first and then widened, so the label is never narrower
        // than the content.
        super.computeLabelBox(labelBox, g);

        // The label spans at least the width of the content.
        labelBox.width = Math.max(getActualContentBox().width, labelBox.width);
    }
    
    /**
     * Get the color for drawing the label border.
     * @return the label border color.
     */
    @Override
    protected Color getLabelBorderColor()
    {
        // Looked up once and kept in a static field for all section views.
        if (mLabelBorderColor == null)
            mLabelBorderColor = ColorUtil.getColorByName("chocolate");
        return mLabelBorderColor;
    }

    /**
     * Draw the labelBox border.
     * Two horizontal lines are drawn - one at the top of the label box, and one
     * at its bottom, inset by the border size.
     */
    @Override
    protected void drawLabelBorder(Rectangle labelBox, int borderSize, Graphics g)
    {
        g.drawLine(labelBox.x, labelBox.y, labelBox.x + labelBox.width, labelBox.y);
        // The bottom line is raised by borderSize so it stays inside the label box. Example: y 10,
        // height 30 and border 1 put it at 39.
        int y = labelBox.y + labelBox.height - borderSize; 
        g.drawLine(labelBox.x, y, labelBox.x + labelBox.width, y);
    }
    
    private static CssStyle mStyle;
    private static Color mLabelBorderColor;
    private static final String STYLE_RULE = "display: block; border: 1 none; padding: 23 4 4 4; margin: 4 0 4 0"; 
}
