/*
 * Character and string constants the scanner uses to recognise markup syntax.
 */
package com.m7.wide.mldoc.parser;

/**
 Defines constants use by the scanner.
 
 */
public interface ScannerConstants
{
	char COLON_CHAR = ':';
	char GT_CHAR    = '>';
	char LT_CHAR = '<';
	char QMARK_CHAR = '?';
	char EXLAMATION_CHAR = '!';
	char PERCENT_CHAR = '%';
	char AT_CHAR = '@';
	char HYPHEN_CHAR = '-';
	char AMPERSAND_CHAR = '&';
	char FORWARD_SLASH_CHAR = '/';
	char UNDERLINE_CHAR = '_';
	char QUOTE_CHAR = '\'';
	char DOUBLE_QUOTE_CHAR = '"';
	char POUND_CHAR = '#';
	char EQUAL_CHAR = '=';
	char SPACE_CHAR = ' ';
	char DOT = '.';


	/**
	 * Opening and closing delimiters of a CDATA section.
	 */
	String CDATA_PREFIX = "<![CDATA[";
	String CDATA_SUFFIX = "]]>";
}
