package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

/**
 * Start and end positions are cloned, so later changes to the scanner's PosInfo objects never move
 * an existing token.
 */
public class Token implements Cloneable{

	//
	//	Public variables
	//
	public TokenType type;
	public String value;
	public Scanner.PosInfo start;
	public Scanner.PosInfo end;
	
	public DocumentScriptingHandler handler;

	//
	//	Constructors
	//
	
	public Token(TokenType aType, Scanner.PosInfo startPos, Scanner.PosInfo endPos)
	{
		type = aType;
		value = null;
		
		start = (Scanner.PosInfo)startPos.clone();
		end = (Scanner.PosInfo)endPos.clone();
	} 
	
	public Token( TokenType aType, String aValue, Scanner.PosInfo startPos, Scanner.PosInfo endPos )
	{
		type = aType;
		// aValue must not be null here; tokens without a value use the other constructor.
		value = new String(aValue);	// put a copy of the string in here in case the parser will keep the string object and continue working with it!!
		
		start = (Scanner.PosInfo)startPos.clone();
		end = (Scanner.PosInfo)endPos.clone();
	} 

	/** Get the start offset of the token */
	public int getStartOffset()
	{
		return start.pos;
	}
	
	/** Get the text length of the token */
	public int getTextLength()
	{
		// For example, start 10 and end 14 give a length of 4.
		return end.pos - start.pos;
	}
	
	public Object clone()
	{
		Scanner.PosInfo startClone = (Scanner.PosInfo)start.clone(), endClone = (Scanner.PosInfo)end.clone();
		Token t = (value!=null) ? new Token( type, new String(value), startClone, endClone ) : new Token( type, startClone, endClone );
		// The handler reference is shared with the clone, not copied.
		t.handler = handler;
		return t;
	}
	
	public String toString()
	{
		return "found at line " + start.getLine() + " char " + start.getCharPosInLine() + " type="+type.name + " value="+value;
	}
	
}
