package com.m7.wide.mldoc.html.internal;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.xml.XmlCharsetFinder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the character set declared in an HTML document.
 * 
 */
public class HtmlCharsetFinder extends XmlCharsetFinder {
	/**
	 * Creates an instance to find a character set matching HTML charset names.
	 * 
	 * @param bytes
	 *            a byte array
	 * @param doc
	 *            a document instance
	 */
	public HtmlCharsetFinder(byte[] bytes, Document doc) {
		super(bytes, doc);
	}

	/**
	 * Returns the charset name used in the META tag passed as a parameter.
	 */
	public static String getCharsetFromMetaTag(String meta) {
		// Compiled once on first use. Two patterns cover "charset" and "CHARSET"; other casings
		// match neither.
		if (mCharsetPattern == null) {
			mCharsetPattern = Pattern
					.compile(
							".*charset\\s*=\\s*[\"']?([^\"'>;\\s]*).*",
							Pattern.DOTALL);
			mAltCharsetPattern = Pattern
					.compile(
							".*CHARSET\\s*=\\s*[\"']?([^\"'>;\\s]*).*",
							Pattern.DOTALL);
		}

		Matcher m = mCharsetPattern.matcher(meta);

		// The value ends at a quote, '>', ';' or whitespace: content="text/html; charset=utf-8"
		// yields "utf-8".
		if (m.matches()) {
			return m.group(1);
		}

		m = mAltCharsetPattern.matcher(meta);

		if (m.matches()) {
			return m.group(1);
		}

		return null;
	}

	@Override
	protected String getCharsetNameFromTag(String tag) {
		// Meta tags are checked here, case-insensitively; other tags go to the XML finder.
		if (tag.toLowerCase().startsWith("<meta")) {
			return getCharsetFromMetaTag(tag);
		}

		return super.getCharsetNameFromTag(tag);
	}

	@Override
	protected boolean couldCharsetTagBeAfter(String tag) {
		// Tags that may precede the charset meta tag, so the search continues past them.
		tag = tag.toLowerCase();

	    return tag.startsWith("<html")
	    	|| tag.startsWith("<head")
	    	|| tag.startsWith("<script")
	    	|| tag.startsWith("<noscript")
	    	|| tag.startsWith("<style")
	    	|| tag.startsWith("<link")
	    	|| tag.startsWith("<object")
	    	|| tag.startsWith("<title")
	    	|| tag.startsWith("<base");
	}

	private static Pattern mCharsetPattern;
	private static Pattern mAltCharsetPattern;
}
