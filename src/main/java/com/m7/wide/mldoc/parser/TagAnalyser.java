/*
 * Scans the text of one tag with Scanner.scanTag when built, then maps a caret offset in that text
 * to the part of the tag it falls in. analyse tests the prefix range first, then the tag name,
 * then each attribute name and value from the scanner's position map, and otherwise falls back to
 * the case between attributes. It keeps its last result so that getAttrScriptHandler can look up
 * the scripting handler of a script written at that place. Offsets given to analyse are indices in
 * the constructor's text, counting any '>' appended to it.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Tells what part of a tag's text an offset stands in (tag name, attribute name, attribute value
 * or between attributes), for content assist and navigation.
 */
public class TagAnalyser {

	/**
	 * Where an offset stands in a tag. mLocationType: 1 tag name, 2 the tag's prefix or between
	 * attributes, 3 attribute name, 4 attribute value. mEnclosedString is the whole name or value there (a value
	 * with its quotes), mPartialString its part before the offset, mLocationStartOffset the offset
	 * where mEnclosedString starts in the tag text.
	 */
	public static class LocationInfo {
		public int mLocationType;
		public String mAttributeName;
		public String mEnclosedString = "";
		public String mPartialString = "";
		public int mLocationStartOffset;
	}

	private final String mText;
	private final Document mDocument;
	private final ScannerTagInfo mTagInfo;
	private boolean mAddedEnd;
	/**
	 * The result of the last analyse call; getAttrScriptHandler returns null while this is null.
	 */
	private LocationInfo mLocation;

	public TagAnalyser(String tagText, Document doc) {
		mDocument = doc;
		// an unfinished tag gets its '>' so that the scanner reads it as a tag
		if (!tagText.endsWith(">")) {
			tagText = tagText + ">";
			mAddedEnd = true;
		}
		mText = tagText;
		// Scanning the completed text makes every offset kept in mTagInfo relative to mText.
		mTagInfo = Scanner.scanTag(tagText, doc);
	}

	public ScannerTagInfo getTagInfo() {
		return mTagInfo;
	}

	/**
	 * True if a missing '>' was appended to the text before scanning.
	 */
	public boolean isAddedEnd() {
		return mAddedEnd;
	}

	public LocationInfo analyse(int offset) {
		LocationInfo info = new LocationInfo();
		mLocation = info;
		// When the tag has a prefix, the name region starts at the prefix; nameEnd is always the
		// end of the local name.
		int nameStart = mTagInfo.getPrefix() != null ? mTagInfo.getPrefixOffset() : mTagInfo.getTagNameOffset();
		int nameEnd = mTagInfo.getTagNameOffset() + mTagInfo.getTagNameLength();
		if (mTagInfo.getPrefix() != null && offset >= nameStart && offset < nameStart + mTagInfo.getPrefixLength()) {
			info.mLocationType = 2;
			set(info, nameStart, mTagInfo.getPrefix(), offset);
			return info;
		}
		// Any offset up to and including the end of the name counts as the tag name, even one
		// before the name such as on '<'; in that case set leaves the partial string empty.
		if (offset <= nameEnd) {
			info.mLocationType = 1;
			set(info, mTagInfo.getTagNameOffset(), mText.substring(mTagInfo.getTagNameOffset(), nameEnd), offset);
			return info;
		}
		SortedMap attrs = mTagInfo.getPosAttributes();
		if (attrs != null) {
			for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				StringPos name = (StringPos) entry.getKey();
				StringPos value = (StringPos) entry.getValue();
				// Both range tests include the end, so a caret just after a name or a value still
				// belongs to it. The name is tested before the value, and the first entry in the
				// map's key order that matches wins.
				if (offset >= name.start && offset <= name.end) {
					info.mLocationType = 3;
					info.mAttributeName = name.string;
					set(info, name.start, name.string, offset);
					return info;
				}
				if (value != null && offset >= value.start && offset <= value.end) {
					info.mLocationType = 4;
					info.mAttributeName = name.string;
					set(info, value.start, value.string, offset);
					return info;
				}
			}
		}
		// In this case the enclosed and partial strings stay empty, and the start offset is the
		// caret itself.
		info.mLocationType = 2;
		info.mLocationStartOffset = offset;
		return info;
	}

	private static void set(LocationInfo info, int start, String enclosed, int offset) {
		info.mLocationStartOffset = start;
		info.mEnclosedString = enclosed;
		// The partial length is offset - start, kept within [0, length]: for "href" starting at 5
		// with offset 7, the partial string is "hr".
		info.mPartialString = enclosed.substring(0, Math.max(0, Math.min(enclosed.length(), offset - start)));
	}

	/**
	 * The scripting handler of the script written as the analysed attribute name or value, or
	 * null.
	 */
	public DocumentScriptingHandler getAttrScriptHandler() {
		if (mLocation == null || mDocument == null || (mLocation.mLocationType != 3 && mLocation.mLocationType != 4))
			return null;
		// A value's quotes are dropped so that a quoted script is looked up by its own text.
		String str = ScannerUtils.unQuote(mLocation.mEnclosedString);
		if (str == null || str.length() == 0)
			return null;
		return Scanner.getScriptHandler(str, mDocument);
	}
}
