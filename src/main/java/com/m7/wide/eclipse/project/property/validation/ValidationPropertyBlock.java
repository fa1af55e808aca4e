/*
 * A Swing panel with one root checkbox and a nested panel of six checkboxes, each bound to a
 * boolean project property named by its key. Defaults come from an optional properties file that
 * is read once when the class loads. initialize must run first: it stores the project, sets every
 * checkbox from the project's value (falling back to that default) and shows the nested panel only
 * when the root box is checked. performOk writes back only the values that differ and records
 * whether any were written, which rebuildProject then reports.
 */
package com.m7.wide.eclipse.project.property.validation;

import com.m7.swing.GridPanel;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.WebProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * A GUI for JSP-related validations
 */
public class ValidationPropertyBlock extends GridPanel implements
    PropertyBlock
{
	/**
	 * Index 0 is the property key and index 1 the label text, the same layout as each row of
	 * VALIDATION_PROPERTIES.
	 */
	private static final String[] ROOT_VALIDATION = { "validation", 
        NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.root" ) };
	
	/**
	 * Each row becomes one checkbox inside the nested panel, so adding a row here is enough to add
	 * a persisted setting.
	 */
	private static final String[][] VALIDATION_PROPERTIES = {
		{ "validation.compile", 
            NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.compile" ) },
        { "validation.unresolvedType", 
            NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.unresolvedType" ) },
        { "validation.unresolvedVar", 
            NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.unresolvedVar" ) },
        { "validation.missingFile", 
            NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.missingFile" ) },
        { "validation.resources", 
            NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.resources" ) },
        { "validation.compile.jspQuotation",
            NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.validation.compile.jspQuotation" ) }
	}; 
	
	/**
	 * Stays empty when the file is absent or fails to load, and then every default is false,
	 * because a missing key gives Boolean.valueOf(null), which is false.
	 */
	private static Properties INITIAL_PROPS = new Properties();
	
	static 
	{
		File propsFile = new File( WideEnv.getEnv().getDataFolder(), 
			"default-project-props.properties" );
			
		if ( propsFile.exists() )
		{
			try
			{
				FileInputStream fis = new FileInputStream( propsFile );
				
				INITIAL_PROPS.load( fis );
				fis.close();
			}
			catch ( Throwable t )
			{
				// do nothing - we'll just use generic defaults
			}
		}
	}
	
	private WebProject mWebProject;
	/**
	 * Maps each property key, including the root key, to its checkbox. Iteration order is
	 * unspecified, but each entry is read and written on its own.
	 */
	private HashMap mCheckboxes = new HashMap();
	private GridPanel mPanel;
	private boolean mChanged = false;
	
	/**
	 * Constructs the ValidationPropertyBlock instance
	 */
    public ValidationPropertyBlock()
    {
        super( 1 );
        this.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
		
		JCheckBox rootCheckBox = addBooleanField( this, ROOT_VALIDATION[ 0 ], 
			ROOT_VALIDATION[ 1 ] );
			
		rootCheckBox.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				rootClicked( e.getSource() );	
			}
		} );
		
		mPanel = new GridPanel();
		this.add( mPanel, 1, 20, 0 );
		
		for ( int i = 0; i < VALIDATION_PROPERTIES.length; i++ )
		{
			addBooleanField( mPanel, VALIDATION_PROPERTIES[ i ][ 0 ],
				VALIDATION_PROPERTIES[ i ][ 1 ] );
		}
		
		this.addFiller();
    }
	
	/**
	 * Takes an Object because it is fed both an event source and a map lookup. Anything that is
	 * not a JCheckBox, null included, is ignored.
	 */
	private void rootClicked( Object checkbox )
	{
		if ( checkbox instanceof JCheckBox )
		{
			mPanel.setVisible( ( ( JCheckBox )checkbox ).isSelected() );
			// Invalidating and then validating makes the layout recompute after the nested panel
			// is shown or hidden.
			invalidate();
			validate();
		}
	}
	
	private JCheckBox addBooleanField( GridPanel parent, String property,
		String label )
	{
		JCheckBox checkbox = new JCheckBox( label );
		
		parent.add( checkbox );
		
		mCheckboxes.put( property, checkbox );
		
		return checkbox;
	}
	
	private boolean getBooleanProperty( WebProject project, String key )
	{
		// For example, a file line "validation.compile=true" gives a default of true, and a key
		// absent from the file gives false.
		String defaultValue = ( String )INITIAL_PROPS.get( key );
		boolean defaultBool = Boolean.valueOf( defaultValue ).booleanValue();
		
		return project.getBooleanProperty( key, defaultBool );
	}

    /**
     * {@inheritDoc}
     */
    public void initialize( WebProject project )
    {
		mWebProject = project;
		
		Iterator iter = mCheckboxes.entrySet().iterator();
		
		while ( iter.hasNext() )
		{
			Map.Entry entry = ( Map.Entry )iter.next();
			String key = ( String )entry.getKey();
			JCheckBox checkbox = ( JCheckBox )entry.getValue();
			
			checkbox.setSelected( getBooleanProperty( project, key ) );
		}
		
		// setSelected does not fire ActionEvents, so the nested panel's visibility is synced to
		// the loaded root state by hand here.
		rootClicked( mCheckboxes.get( ROOT_VALIDATION[ 0 ] ) );
    }
    
    /**
     * {@inheritDoc}
     */
    public String getDisplayName()
    {
        return NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), 
            "project.property.validation" ); 
    }
    
    /**
     * {@inheritDoc}
     */
    public URL getImageUrl()
    {
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public JComponent getControl()
    {
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    public void performOk()
    {
		// Reset first, so rebuildProject reflects only this call's writes.
		mChanged = false;
		
		Iterator iter = mCheckboxes.entrySet().iterator();
		
		while ( iter.hasNext() )
		{
			Map.Entry entry = ( Map.Entry )iter.next();
			String key = ( String )entry.getKey();
			JCheckBox checkbox = ( JCheckBox )entry.getValue();
			
			try
			{
				// Compared with the same default that initialize used. For example, if the key was
				// never stored, the default is false and the box is unchecked, then nothing is
				// written.
				boolean prop = getBooleanProperty( mWebProject, key );
				
				if ( prop != checkbox.isSelected() )
				{
					mWebProject.setBooleanProperty( key, checkbox.isSelected() );
					mChanged = true;
				}
			}
			catch ( IOException e )
			{
				// A failed write is printed and the loop moves on. That key does not set mChanged.
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * {@inheritDoc}
	 */
	public void performDefaults()
	{
	}
    
    /**
     * {@inheritDoc}
     */
    public boolean rebuildProject()
    {
        // True only if the latest performOk stored at least one changed property.
        return mChanged;
    }
}
