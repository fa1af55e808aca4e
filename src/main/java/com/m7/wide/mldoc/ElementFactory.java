package com.m7.wide.mldoc;

/**
 *	Interface for allowing tag library handlers to create their own 
 *	subtypes of TagElem instances as they are read in by a TagLibReader.  
 *
 */

public interface ElementFactory
{
	/**
	 * Called once for each tag definition read into a library.
	 */
	TagElem createTagElem(Document doc, TagLibrary tagLib, TagDefinition tagDef);
}
