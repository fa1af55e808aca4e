package com.m7.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////////
///
/**
 * <p>
 * This Panel provides a standard layout for displaying a set of
 * rows and columns.
 * </p>
 *
 */
public class GridPanel
    extends JPanel
{
    //////////////////////////////////////////////////
    //
    //  Constants
    //
    //////////////////////////////////////////////////

    public static final int DEFAULT_HSPACING = 5;
    public static final int DEFAULT_VSPACING = 5;


    private int            mHorizontalSpacing=  DEFAULT_HSPACING;
    private int            mVerticalSpacing=    DEFAULT_VSPACING;
    private int            mColumns          =  1;
    private boolean        mCenterVertically =  true;

    /**
     * Next free cell. mRemainXWeight is the horizontal weight not yet used in the current row, and
     * it all goes to the row's last cell.
     */
    private int            mGridx            =  0;
    private int            mGridy            =  0;
    private double         mRemainXWeight    =  1.0;

    /**
     * Constructor
     * Creates a GridPanel with one column
     */
  	public GridPanel()
  	{
  	    this(1);
  	}

    /**
     * Constructor
     *
     * @param columns Number of columns
     */
  	public GridPanel(int  columns)
  	{
  	    this(columns,DEFAULT_HSPACING,DEFAULT_VSPACING);
  	}

    /**
     * Constructor
     *
     * @param columns Number of columns
     * @param horizontalSpacing Horizontal spacing between cells
     * @param verticalSpacing Vertical spacing between cells
     */
  	public GridPanel(
  	    int  columns,
  	    int  horizontalSpacing,
  	    int  verticalSpacing)
  	{
  	    super(new GridBagLayout());

  	    setColumns(columns);
  	    setHorizontalSpacing(horizontalSpacing);
  	    setVerticalSpacing(verticalSpacing);
  	}

  	/**
  	 * Get the number of columns
  	 */
  	public int getColumns()
  	{
  	    return mColumns;
  	}
  	/**
  	 * Set the number of columns
  	 */
  	public void setColumns(int  columns)
  	{
  	    mColumns  =columns;
  	}

  	/**
  	 * Get the horizontal spacing value
  	 */
  	public int getHorizontalSpacing()
  	{
  	    return mHorizontalSpacing;
  	}
  	/**
  	 * Set the horizontal spacing value
  	 */
  	public void setHorizontalSpacing(int  horizontalSpacing)
  	{
  	    mHorizontalSpacing  =horizontalSpacing;
  	}

  	/**
  	 * Get the vertical spacing value
  	 */
  	public int getVerticalSpacing()
  	{
  	    return mVerticalSpacing;
  	}
  	/**
  	 * Set the vertical spacing value
  	 */
  	public void setVerticalSpacing(int  verticalSpacing)
  	{
  	    mVerticalSpacing  =verticalSpacing;
  	}

  	/**
  	 * Get whether column is centered vertically.
  	 * Default is <code>true</code>.
  	 */
  	public boolean isCenterVertically()
  	{
  	    return mCenterVertically;
  	}
  	/**
  	 * Set whether column is centered vertically.
  	 * Default is <code>true</code>.
  	 */
  	public void setCenterVertically(boolean  b)
  	{
  	    mCenterVertically  =b;
  	}

  	/**
  	 * Add a component to the panel.
  	 */
  	public Component add(Component  component)
  	{
  	    return  add(component,1);
  	}

  	/**
  	 * Add a component to the panel.
  	 */
  	public Component add(Component  component,
  	                     int        span)
  	{
  	    return add(component,span,0,0);
  	}

  	/**
  	 * Add a component to the panel.
  	 */
  	public Component add(
  	    Component  component,
  	    int         span,
  	    int         hIndent,
  	    int         vIndent)
  	{
  	    return add(component,span,hIndent,vIndent,0.0,0.0);
  	}

  	/**
  	 * Add a component to the panel.
  	 */
  	public Component add(
  	    Component  component,
  	    int         span,
  	    int         hIndent,
  	    int         vIndent,
  	    boolean     grabXWeight,
  	    boolean     grabYWeight)
  	{
  	    return add(component,span,hIndent,vIndent,
  	               grabXWeight? 1.0:0.0,grabYWeight? 1.0:0.0);
  	}

  	/**
  	 * Add a component to the panel.
  	 */
  	public Component add(
  	    Component                component,
  	    int                      span,
  	    int                      hIndent,
  	    int                      vIndent,
  	    double                   xWeight,
  	    double                   yWeight)
  	{
  	    GridBagConstraints  gbc  =new GridBagConstraints();

  	    gbc.gridx  =mGridx;
  	    gbc.gridy  =mGridy;

  	    if (span > 1)
  	        gbc.gridwidth=span;

  		gbc.fill  =GridBagConstraints.HORIZONTAL;

  		// A cell ending before the last column keeps the row open. One reaching or passing the
  		// last column closes the row, so the next add starts at column 0 of the next row.
  		if ((mGridx + span) < mColumns)
  		    {
  		    mGridx   +=span;
  		    mRemainXWeight  -=xWeight;
  		    // Weights given to cells before the last one of a row must not add up to more than
  		    // 1.0.
  		    assert(mRemainXWeight >= 0);
  		    }
  		else
  		    {
  		    mGridx  =0;
  		    mGridy++;
  		    // The closing cell gets the leftover weight whatever xWeight was passed, so each row
  		    // sums to 1.0. With 3 columns and weights 0.2 and 0.3, the third cell gets 0.5.
  		    xWeight       =mRemainXWeight;
  		    mRemainXWeight=1.0;
  		    }

  		gbc.weightx=xWeight;

  		// With horizontal fill the anchor only sets vertical placement: centered for EAST, top for
  		// NORTHEAST.
  		gbc.anchor  =mCenterVertically?GridBagConstraints.EAST:
  		                               GridBagConstraints.NORTHEAST;

		if (yWeight != 0.0)
  		    {
  		    gbc.weighty=yWeight;
  		    gbc.fill   =GridBagConstraints.BOTH;
  		    }

        // Spacing goes only between cells, so the first row has no top inset and column 0 has no
        // left inset. The indents are added on top of that.
        int  top  =gbc.gridy!= 0 ? getVerticalSpacing () : 0;
        int  left =gbc.gridx != 0 ? getHorizontalSpacing() : 0;

        left +=hIndent;
        top  +=vIndent;

  		gbc.insets=new Insets(top,left,0,0);

  		super.add(component,gbc);

  	    return component;
  	}

  	/**
  	 * Add a filler component to the panel
  	 */
  	public void addFiller()
  	{
  	    // Filler with vertical weight 1.0 takes the spare height so the rows above stay packed at
  	    // the top.
  	    GridBagConstraints  gbc  =new GridBagConstraints();

  	    gbc.gridx=0;
  	    gbc.gridy=mGridy++;
  	    gbc.anchor=GridBagConstraints.NORTHEAST;
  	    gbc.weighty=1.0;

  	    super.add(new JPanel(),gbc);
  	}
}
