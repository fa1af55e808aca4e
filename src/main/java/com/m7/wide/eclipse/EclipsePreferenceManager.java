package com.m7.wide.eclipse;

import com.m7.wide.PreferenceManager;
import com.m7.wide.TextPreferences;
import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.core.runtime.Preferences;

/**
 * Wrapper for the Eclipse preferences object.
 */
public class EclipsePreferenceManager extends PreferenceManager implements Preferences.IPropertyChangeListener
{
	/**
	 * Create an instance of EclipsePreferenceManager. Listen for changes
   */
	public EclipsePreferenceManager()
	{
		// This class never removes the listener, so each instance forwards every plugin preference
		// change.
		Plugin.getDefault().getPluginPreferences().addPropertyChangeListener( this );
	}

	/**
	 * Save the Eclipse Preferences.
	 */
	public void savePreferences()
	{
		Plugin.getDefault().savePluginPreferences();
	}

	/**
	 * Return the String value associated with the name parameter. An empty value is returned as null.
   */
	public String getString( String name )
	{
		final Plugin plugin = Plugin.getDefault();

		String result = plugin.getPluginPreferences().getString( name );
		// An empty value is treated as absent, so setting "" reads back as null.
		if( result != null && result.length() == 0 )
			result = null;

		return result;
	}

	/**
	 * Set the String value for the given name. If the value is null, then reset the property to its default.
   */
	public void setString( String name, String value )
	{
		// A null value resets the property to its default instead of being stored.
		if( value == null )
			removeProperty( name );
		else
		{
			final Plugin plugin = Plugin.getDefault();
			plugin.getPluginPreferences().setValue( name, value );
		}
	}

	/**
	 * Set the default String value for the given name.
   */
	public void setDefault( String name, String value )
	{
		final Plugin plugin = Plugin.getDefault();
		plugin.getPluginPreferences().setDefault( name, value );
	}

	public String getDefault( String name )
	{
		return Plugin.getDefault().getPluginPreferences().getDefaultString( name );
	}

	public TextPreferences getTextPreferences()
	{
		// Created lazily on first request and reused afterwards.
		if( mTextPreferences == null )
			mTextPreferences = new EclipseTextPreferences();

		return mTextPreferences;
	}

	/**
	 * Implementation of IPropertyChangeListener. Forward the change to firePreferenceChangeEvent.
   */
	public void propertyChange( Preferences.PropertyChangeEvent event )
	{
		// Old and new values are passed on exactly as the Eclipse event holds them.
		firePreferenceChangeEvent( event.getProperty(), event.getOldValue(), event.getNewValue() );
	}

	public void removeProperty( String name )
	{
		final Plugin plugin = Plugin.getDefault();
		plugin.getPluginPreferences().setToDefault(name);
	}

	private TextPreferences mTextPreferences;
}
