package com.m7.wide.eclipse.project.facet;

/**
 * Property key names for a facet's configuration file settings.
 */
public interface IConfigurationProperties
{
	/**
	 * Configuration file name.
	 */
	public static final String	CONFIG_FILE					= "CONFIG_FILE";

	/*
	 * Configuration type: New, Existing or No.
	 */
	public static final String	CONFIG_FILE_TYPE			= "CONFIG_FILE_TYPE";
	/**
	 * Allowed values stored under CONFIG_FILE_TYPE.
	 */
	public static final String	NEW_FILE					= "NEW_FILE";
	public static final String	EXISTING_FILE				= "EXISTING_FILE";
	public static final String	NO_FILE						= "NO_FILE";

	/*
	 * Label of config file pane.
	 */
	public static final String	CONFIG_FILE_LABEL			= "CONFIG_FILE_LABEL";
	
	/*
	 * Extension of config file. 
	 */
	public static final String	CONFIG_FILE_EXTENSION			= "CONFIG_FILE_EXTENSION";

}
