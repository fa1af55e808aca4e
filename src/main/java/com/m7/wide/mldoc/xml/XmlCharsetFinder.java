package com.m7.wide.mldoc.xml;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;

public class XmlCharsetFinder extends CharsetFinder
{
	/** 
	* Just calls the parent constructor. */
	public XmlCharsetFinder(byte[] docBytes, Document document)
	{
		super(docBytes, document);
	}
	
	/**
	* Get the charset name declared in an <?xml ?> tag.
	* @return the encoding of the tag, or null if the tag isn't an <?xml ?> tag or has no encoding
	*/
	protected String getCharsetNameFromTag(String tagStr)
	{
		// The prefix test is case-sensitive, so "<?XML" is not matched.
		if (!tagStr.startsWith("<?xml"))	// check if the tag starts with <?xml
			return null;
		return getCharsetFromXmlTag(tagStr, getDocument());
	}

	/**
	* Xml charset must come at the top of the document, and thus should be stopped if 
	* reaching any token.
	*/
	protected boolean couldCharsetTagBeAfter(String tagStr)
	{
		return false;
	}
	
	public static String getCharsetFromXmlTag(String tagStr, Document document)
	{
		// Every '?' is removed so the prolog scans as an ordinary tag: <?xml encoding="UTF-8"?>
		// becomes <xml encoding="UTF-8">. Any '?' inside attribute values is removed as well.
		tagStr = StringUtil.strReplaceAll(tagStr, "?", "");
		ScannerTagInfo scannerInfo = Scanner.scanTag(tagStr, document);
		return (String)scannerInfo.getAttributes().get("encoding");
	}
}
