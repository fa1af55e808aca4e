package com.m7.wide.jstudio.converter;

/**
* This is an interface to use when converting contents of the table cell
*/

public interface TableCellModifier 
{
	/**
	* Called with the content of the current table cell
	* The converted cell contents should be returned from this method
	*/
	public String editCell( String contents );
	
} /* End of TableCellModifier */
