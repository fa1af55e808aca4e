package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.project.artifact.ArtifactRefLocation;

/**
 * Represent a reference from one artifact
 * to the other
 */
public interface IReferenceEntry{
	/**
	 * Each kind is a single bit; REF_TYPE_MASK 0x1F covers all five.
	 */
	public final static byte GENERIC_REFERENCE = 0x01;
	public final static byte INCLUDE_REFERENCE = 0x02;
	public final static byte RESOURCE_REFERENCE = 0x04;
	public final static byte TAGLIB_REFERENCE = 0x08;
	public final static byte DATATYPE_REFERENCE = 0x10;
	
	public static final byte REF_TYPE_MASK = 0x1F;
	/**
	 * Lies outside REF_TYPE_MASK. For example, 0x40 | DATATYPE_REFERENCE = 0x50 still masks to
	 * 0x10.
	 */
	public static final byte REF_VISIBLE = 0x40;
	
	/** 
	  * Indicates if the referenced resource needs to be validated if this resource is validated 
	  */ 
	public boolean getValidateOnContentChange() ;

	/**
	 * Sets the flag to determine if this artifact should be validated on Resource content change
	 */
	public void setValidateOnContentChange(boolean b);
	
	/**
	 * Adds a new location to the registered list of Locations.
	 * This list might have a size>1 if there are multiple imports 
	 * of the same document or several resource references of the
	 * same class.
	 */
	public ArtifactRefLocation addLocation(int offset, int length, byte refType);
	
	/**
	 * returns the first location for this entry
	 */
	public ArtifactRefLocation getFirstLocation();
	
}
