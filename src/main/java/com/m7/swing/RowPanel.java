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
 * This Panel provides a standard layout for displaying components
 * in a column.
 * </p>
 *
 */
public class RowPanel
    extends JPanel
{
    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    private int   mDefaultSpacing;



    //////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////

    /**
     * Constructor
     */
    public RowPanel()
    {
        // Default spacing of 10 between rows.
        this(10);
    }

    /**
     * Constructor
     *
     * @param defaultSpacing Spacing between rows. The other insets will be 0;
     */
    public RowPanel(int  defaultSpacing)
    {
        super(new GridBagLayout());

        mDefaultSpacing  =defaultSpacing;
    }

    /**
     * Get default spacing between rows.
     */
    public int  getDefaultSpacing()
    {
        return mDefaultSpacing;
    }


    //////////////////////////////////////////////////
    //
    //  Public Methods
    //
    //////////////////////////////////////////////////

    /**
     * Add a component to the panel.
     */
    public Component  add(Component  component)
    {
        GridBagConstraints  gbc  =createConstraints();

        // The first component gets no top inset; each later one is spaced by the default spacing.
        if (getComponentCount() != 0)
            gbc.insets=new Insets(getDefaultSpacing(),0,0,0);

        super.add(component,gbc);
        return component;
    }


    /**
     * Add a component to the panel.
     */
    public void  add(Component  component,
                     Insets     insets)
    {
        // The given insets are used as they are, even for the first component, unlike
        // add(Component).
        addWithInsets(component,insets);
    }


    /**
     * Add a component to the panel.
     */
    public void  addWithInsets(Component  component,
                               Insets     insets)
    {
        GridBagConstraints  gbc  =createConstraints();

        gbc.insets=insets;

        // This is the inherited Container add with constraints, not the overloads above.
        add(component,gbc);
    }

    /**
     * Add a component to the panel to be at the bottom of rows.
     */
    public void  addWithWeightY(Component  component,
    							double     weighty)
    {
        GridBagConstraints  gbc  =createConstraints();

        // The vertical weight with BOTH fill lets this component take the spare height below the
        // other rows.
        gbc.weighty=weighty;
        gbc.fill   =GridBagConstraints.BOTH;

        add(component,gbc);
    }

    /**
     * Add a component to the panel.
     */
    public void  addWithSpacing(Component   component,
                                int         topSpacing)
    {
        // topSpacing replaces the default spacing here.
        add(component,new Insets(topSpacing,0,0,0));
    }


    /**
     * Add a component to the panel.
     */
    public void  addWithExtraSpacing(Component   component,
                                     int         topSpacing)
    {
        // topSpacing is added to the default, so 10 + 6 gives 16.
        add(component,new Insets(getDefaultSpacing()+topSpacing,0,0,0));
    }

    /**
     * Add a component to the panel.
     */
    public void  addWithIndent(Component   component,
                               int         indent)
    {
        // The default top spacing applies even to the first component.
        add(component,new Insets(getDefaultSpacing(),indent,0,0));
    }

    /**
     * Create constraints used in adding a row.
     */
    private GridBagConstraints  createConstraints()
    {
        GridBagConstraints  gbc  =new GridBagConstraints();

        // Column 0 with the default relative gridy puts each component below the previous one.
        gbc.gridx  =0;
        gbc.anchor =GridBagConstraints.WEST;
        gbc.fill   =GridBagConstraints.HORIZONTAL;
        gbc.weightx=1.0;

        return gbc;
    }
}
