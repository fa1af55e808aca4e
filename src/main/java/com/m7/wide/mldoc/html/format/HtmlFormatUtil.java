package com.m7.wide.mldoc.html.format;

import java.util.Collection;
import java.util.HashSet;

/**
 * Utility for computing format in HTML document.
 * 
 */
public class HtmlFormatUtil {

	/**
	 * Returns the declared HTML format tags names.
	 * 
	 * @return a <code>Collection</code> of <code>String</code>s
	 */
	public static Collection getFormatTagNames() {
		if (mFormatTagNames != null) {
			return mFormatTagNames;
		}

		// Style names must exist before they are merged below.
		getStyleTagNames();
		// Built once and cached in a static field; the set is "font", "span" and the 15 style
		// tags.
		mFormatTagNames = new HashSet(17);
		mFormatTagNames.add("font".toLowerCase());
		mFormatTagNames.add("span".toLowerCase());
		mFormatTagNames.addAll(mStyleTagNames);

		return mFormatTagNames;
	}

	/**
	 * Returns the declared HTML tags names that should produce style format.
	 * 
	 * @return a <code>Collection</code> of <code>String</code>s
	 */
	public static Collection getStyleTagNames() {
		if (mStyleTagNames != null) {
			return mStyleTagNames;
		}

		// Built once and cached; later calls return the same collection.
		mStyleTagNames = new HashSet(15);
		mStyleTagNames.add("b".toLowerCase());
		mStyleTagNames.add("i".toLowerCase());
		mStyleTagNames.add("u".toLowerCase());
		mStyleTagNames.add("s".toLowerCase());
		mStyleTagNames.add("tt".toLowerCase());
		mStyleTagNames.add("em".toLowerCase());
		mStyleTagNames.add("strong".toLowerCase());
		mStyleTagNames.add("code".toLowerCase());
		mStyleTagNames.add("var".toLowerCase());
		mStyleTagNames.add("samp".toLowerCase());
		mStyleTagNames.add("kbd".toLowerCase());
		mStyleTagNames.add("cite".toLowerCase());
		mStyleTagNames.add("dfn".toLowerCase());
		mStyleTagNames.add("del".toLowerCase());
		mStyleTagNames.add("ins".toLowerCase());

		return mStyleTagNames;
	}

	private static Collection mFormatTagNames;
	private static Collection mStyleTagNames;
}
