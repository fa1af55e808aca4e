package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

/**
 * Document scripting handlers provide parsing extensions to the document
 * original markup language, along with syntax, content and navigation
 * assistants for the scripts they handle.
 */
public interface DocumentScriptingHandler
{
	/**
	 * Returns a unique scripting id that marks objects processed by the
	 * scripting handler.
	 * @return the handler's unique script id.
	 */
    String getScriptId();
	
    /**
     * Parses the specified string to produce a document element attached
     * to the specified component.
     * @param source the source string
     * @param start the position at which scanning should beging in the source.
     * @param end the position at which scanning should end in the source.
     * @param doc the document to parse.
     * @param parentComponent the parent component for this node as it will
     * be attached in doc.
     * @param contentType the content type of the parsed text.
     * @return the parsed node or null if nothing is found.
     */
	DocumentElement parse(String source, int start, int end, Document doc, DocumentElement parentComponent, 
			String contentType);

	/**
	 * The string that marks the start of script content like <goo or &goo
	 * @return the string that marks the start of this document's scripts.
	 */
	String getScriptPrefix();
	
	/**
	 * The string that marks the end of a script content like -->
	 * @return the string that marks the end of this document's scripts.
	 */
	String getScriptSuffix();
	/**
	 * Returns a string containing each delimiter that may be used for literal
	 * strings in this scripting language
	 */
	String getLiteralDelimiters();
	
	/**
	 * Returns the value of the character used to escape literals in
	 * this scripting language.
	 */
	char getLiteralEscapeChar();

	/**
	 * If the string begins with the script (<goo, &goo for
	 * example) then returns the ScanInfo object describing the scanning
	 * of the script.
	 * @param text the text to scan for scripts.
	 * @return null if the text does not start with a script or a ScanInfo
	 * object if it does.
	 */
	ScanInfo getScanInfo(String text);

	/**
	 * Returns a syntax assistant for handling partitions processed by this handler
	 * @return the syntax assistant for this scripting language.
	 */
	SyntaxHiliteAssistant getSyntaxAssistant();
	
	/**
	 * Returns a content assistant for handling partitions processed by this handler
	 * @return the content assistant for this scripting language.
	 */
	ContentAssistant getContentAssistant();
	
	/**
	 * Returns a navigation assistant for handling partitions processed by this handler
	 * @return the navigation assistant for this scripting language.
	 */
	NavigationAssistant getNavigationAssistant();
	
}
