/*
 * Holds message keys for project and dependency-database operations, and builds the base name of
 * the resource bundle that holds their texts.
 */
package com.m7.wide.project.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys
{
    /**
     * Computed on the first baseName call and reused after that.
     */
    private static String mBaseName;
    private static final String RSRC_FILE_NAME = "resources";


    public static final String ERROR_CANT_OPEN_PRJ_FILE = "project.file.error.open";
    
    public static final String START_FULL_CONSISTENCY = "project.start.fullConsistency";
    public static final String OPEN_DEPENDENCY_DATABASE = "project.artifact.opening.db";
	public static final String BUILD_PROJECT = "project.artifact.build";
	public static final String CREATE_DEPENDENCY_DATABASE = "project.artifact.creating.db";
	public static final String PROCESSING_TYPE = "project.artifact.processing.type";	
	public static final String PROCESSING_TYPES = "project.artifact.processing.types";
	public static final String PROCESSING_FILE = "project.artifact.processing.file";
	public static final String CHECKING_FILES = "project.artifact.checking.file";
	public static final String VALIDATING_FILE = "project.artifact.validating.file";
	public static final String VALIDATING_MSG = "project.artifact.validating.msg";
	public static final String PROCESSING_MSG = "project.artifact.processing.msg";
	public static final String ANALYZING_MSG = "project.artifact.processing.type.message";
	
	public static final String CORRUPTED_DATABASE = "project.artifact.corruptedDb.error";	

	/**
	 * Joins the package name that ObjectUtil.getPackageName gives for this class's name with
	 * RSRC_FILE_NAME; for example, a package p gives p.resources, and the result is kept for later
	 * calls.
	 */
	public static String baseName()
	{
		if (mBaseName == null) {
			mBaseName = new StringBuilder(ObjectUtil.getPackageName(ResourceKeys.class.getName()))
							.append(".").append(RSRC_FILE_NAME).toString();
		}
		return mBaseName;
	}
}
