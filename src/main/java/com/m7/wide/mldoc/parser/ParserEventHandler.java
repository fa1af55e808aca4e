package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ExternalRangeInfo;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

import java.util.List;
import java.util.Map;

/**
 * Event handler interface for the parser. Implementators should be careful to return quickly
 * from the methods, as well as insuring they wont mess up parsers state.
 */

public interface ParserEventHandler
{
	/**
	  Changes the document.
	  @param document  Document to associate with this handler
	*/
	void setDocument(Document document);
		
	/**
	   Refer to the document
	   @return The document associated with this handler
	 */
	public Document getDocument();

	/**
	   Sets the sourceCode
	   @param sourceCode    the text that the parser analyzes
	 */
	public void setSourceCode(String sourceCode);      
         
         /**
          Refer to the source code that is being parsed
          @return The source code
         */
	public String getSourceCode();

	/**
	   Sets the parser
	   @param parser   the parser associated with this handler
	 */
	public void setParser(Parser parser);


         /**
          Refers to the parser
          @return The parser
         */
	public Parser getParser();

	/**
	 * Sets whether implicit tags should be generated
	 *
	 * @param imply true if should be generated
	 */
	public void setImplyTags(boolean imply);
	
        //* Specific handlers
        
        /**
           Called at the beginning of document parsing
         */
	void startDocument();

	/**
	 * Handles a tag
	 * @param prefix The namespace prefix, or null.
	 * @param tag The tag name.
	 * @param attributes Map<Strings->Strings>, might be null.
	 * @param offset The document text offset of the beginning of the tag.
	 * @param textLength The length of the tag text.
	 * @param hasEndTag True if the tag is like <name/>.
         *
	 * @return : the element that has been created for this tag
	 */
	DocumentElement handleTag(String prefix, String tag, Map attributes, int offset, int textLength, boolean hasEndTag);

	/**
	 * Handles an end tag
	 * @param prefix The namespace prefix, or null.
	 * @param tag The tag name.
	 * @param offset The document text offset of the beginning of the tag.
	 * @param textLength The length of the tag text.
         *
	 * @return : the element that has been created for the end tag
	 */
	DocumentElement handleEndTag(String prefix, String tag, int offset, int textLength);

	/**
	 * Handles character data.
	 * @param offset The document text offset of the beginning of the text.
	 * @param textLength The length of the tag text.
         *
 	 * @return : the text node handled
	 */
	DocumentElement handleText(int offset, int textLength);

	/**
	 * Handles ignorable spaces.
	 * @param offset The document text offset of the beginning of the text.
	 * @param textLength The length of the tag text.
         *
	 * @return : the text node handled
	 */
	DocumentElement handleIgnorableSpaces(int offset, int textLength);

	/**
	   Handles script elements.
	   @param offset the offset in the document text where to find the script
	   @param textLength the length of the script
	   @param handler the associated script handler
	   @return the element created for that script, or null if the element couldn't be created
	 */
	DocumentElement handleScript(int offset, int textLength, DocumentScriptingHandler handler);
	
	/**
	 * Handles a comment.
	 * @param offset The document text offset of the beginning of the tag.
	 * @param textLength The length of the tag text.
         *
	 * @return : the comment handled
	 */
	DocumentElement handleComment(int offset, int textLength);

	/**
	 * Handles an entity
	 * @param offset  The document text offset of the beginning of the tag.
	 * @param textLength   The length of the tag text.
	 *
	 * @return node   the element for this entity
	 */
	DocumentElement handleEntity(int offset, int textLength);

	/**
	   Called when the document has finished to be parsed
	   @return true if the parser must instantly return, or false if the parser will keep on parsing data
	 */
	boolean endDocument();

  /**
     Returns the root element resulting from the processing
     @return   the DocFragment that represents the root element for this doc fragment
   */
   DocFragmentElem getRootElement();
	
  /**
     Returns the external range info objects collected during the processing.
     @return      external range info objects.
   */
   List<ExternalRangeInfo> getExternalRanges();
	
}
