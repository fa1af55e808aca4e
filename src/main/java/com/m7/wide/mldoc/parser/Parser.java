package com.m7.wide.mldoc.parser;

/**
 * Turns markup text into events on a ParserEventHandler. include and getSourceCode rely on the
 * scanner that parse creates, so they apply only after parse.
 */
public interface Parser
{
	//* Public methods
   
	/**
	  Changes the attribute mEventHandler
	  @param peh  New value of the attribute mEventHandler
	*/
	void setEventHandler(ParserEventHandler peh);

        /**
           Refer to mEventHandler
           @return  Value of the attribute mEventHandler
         */
        ParserEventHandler getEventHandler();

	/**
	   Parses text string.
	   @param text  String containing text to parse
	   @param isFragment true to ignore unknown tags, like they are not nested in the right way
	  */
	void parse(String text, boolean isFragment);
	
	/**
	 * Tells if we're parsing a fragment.
	 * @return isFragment value passed at parse time, or false if not parsing.
	 */
	boolean isParsingFragment();
	
	/**
	   Returns the source code that the parser handled
	   @return The source code
	 */
	String getSourceCode();

	/**
	 * Includes result of another parser to the given source code.
	 *
	 * @param text The input the given source code
	 *
	 * @return Offset at which included parser's source-code is inserted
	 */
	public int include(String text);
}
