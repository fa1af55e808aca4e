package com.m7.wide.mldoc.html;

import com.m7.util.ObjectUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;

/**
 * HtmlParser utilities.
 */
public class HtmlParserUtil {
	static final int UNKNOWN_CATEGORY = -1;
	
	/**
	 * Indicates if a tag can be inside an other.
	 * @param document The document that contains the tag's parent.
	 * @param wouldBeChildTag The tag that would be inside an other tag.
	 * @param childPrefix The prefix of the wouldBeChild tag.
	 * @param parentTag The parent tag.
	 * @param parentPrefix The parent prefix
	 * @return true if the child tag can be inside the parent tag, false otherwise.
	 */
	public static boolean canBeInside(Document document, String wouldBeChildTag, String childPrefix, String parentTag, String parentPrefix) {
		// Checks run in order and the first match wins. Body accepts anything, a form fits
		// anywhere, and a child of unknown category is always allowed.
		if (parentPrefix == null && parentTag.equalsIgnoreCase("body"))
			 return true;
		if (childPrefix == null && wouldBeChildTag.equalsIgnoreCase("form")) {
			return true;
		}
		int childCategory = getTagCategory(document, wouldBeChildTag, childPrefix);
		if (childCategory == UNKNOWN_CATEGORY)
			return true;
		// Unprefixed body and head fit only in html or in a prefixed parent.
		if (childPrefix == null && (wouldBeChildTag.equalsIgnoreCase("body") || wouldBeChildTag.equalsIgnoreCase("head"))) {
			return parentTag.equalsIgnoreCase("html") || parentPrefix != null;
		}
		int parentCategory = getTagCategory(document, parentTag, parentPrefix);
		assert parentCategory != UNKNOWN_CATEGORY; 
		// Category 4 parents accept no tags.
		if (parentCategory == 4)
			return false;

		if (childCategory == 2 && 
			(parentCategory == 2 || parentCategory == 3 ||
			 parentCategory == 1
			)
		) {
			return true;
		}
		
		if (childCategory == 3 && parentCategory == 1)
			return true;
		
		// Prefixed tags are always category 1. Two category 1 tags nest unless they're the same
		// tag and it can't contain itself.
		if (childCategory == 1 && parentCategory == 1) {
			if (!ObjectUtil.equalObjects(childPrefix, parentPrefix) || 
				!wouldBeChildTag.equalsIgnoreCase(parentTag) ||
				canContainerBeInItSelf(document, parentTag, parentPrefix)
			)
				return true;
			return false;
		}
		
		if (parentPrefix == null &&
            (parentTag.equalsIgnoreCase("ul") || parentTag.equalsIgnoreCase("ol") || parentTag.equalsIgnoreCase("dl"))
        ) {
            return true;
        }
		
		// Tables and table parts accept any child except table parts, which fall through to the
		// tag definitions.
		if (parentPrefix == null && 
			(isTableDirectChild(parentPrefix, parentTag) || parentTag.equalsIgnoreCase("table")) &&
			!isTableDirectChild(childPrefix, wouldBeChildTag)
		) {
			return true;
		}

        if (parentPrefix == null && parentTag.equalsIgnoreCase("form")) {
            return true;
        }

		// Otherwise the parent's tag definition decides.
		return hasNestedTag(document, parentTag, parentPrefix, wouldBeChildTag, childPrefix);
	}
	
	/**
	 * Static, so the default library of the first Html document seen is reused for every later
	 * Html document.
	 */
	private static TagLibrary mHtmlTagLib;
	
	private static TagLibrary getDefaultTagLib(Document document) {
		if (document.getMetaData().isHtml()) {
			if (mHtmlTagLib == null) {
				TagLibBinding binding = DocumentUtil.getTagLibBinding(document, (String) null);
				mHtmlTagLib = binding.getTagLibrary();
			}
			return mHtmlTagLib;
		}
		// Non-Html documents look the library up on each call and may have none.
		TagLibBinding binding = DocumentUtil.getTagLibBinding(document, (String) null);
		if (binding != null)
			return binding.getTagLibrary();
		return null;
	}
	
	/**
	 * Gets the category of a given tag according to the Html default category definition.
	 * @param document The document that contains the tag.
	 * @param tag The tag to retrieve category.
	 * @param tagPrefix The tag prefix.
	 * @return The tag category or -1 if the category is not available for the specified tag.
	 */
	public static int getTagCategory(Document document, String tag, String tagPrefix) {
		// Prefixed tags are always category 1; UNKNOWN_CATEGORY is returned when there is no
		// default library or no definition.
		if (tagPrefix != null)
			return 1;
		TagLibrary tl = getDefaultTagLib(document);
		if (tl == null)
			return UNKNOWN_CATEGORY;
		TagDefinition tagDef = tl.getTagDefinition(tag);
		if (tagDef == null)
			return UNKNOWN_CATEGORY;
		
		assert !tagDef.isEmpty();
		return tagDef.getCategory();
	}
	
	/**
	 * Indicates if adding a tag in an other given tag would be possible.
	 * @param document The document that contains the new tag and its parent.
	 * @param parentTag The parent tag where it is required to know if a given tag could be added.
	 * @param parentPrefix The parent tag prefix.
	 * @param tagName The new tag to trying to add.
	 * @param tagPrefix The new tag prefix.
	 * @return true if the new tag can be inside the parent tag, false otherwise.
	 */
	public static boolean hasNestedTag(Document document, String parentTag, String parentPrefix, String tagName, String tagPrefix) {
		// A prefixed tag, a missing library or an unknown child tag is always allowed; only the
		// parent's definition can refuse.
		if (tagPrefix != null || parentPrefix != null)
			return true;

		TagLibrary lib = getDefaultTagLib(document);
		if (lib == null)
			return true;
		TagDefinition tagDef = lib.getTagDefinition(tagName);
		if (tagDef == null)
			return true;
		
		TagDefinition parentDef = lib.getTagDefinition(parentTag);
		return parentDef == null || parentDef.hasNestedTag(tagName);
	}
	
	private static boolean canContainerBeInItSelf(Document document, String tag, String tagPrefix) {
		// A form never nests in a form.
		if (tag.equalsIgnoreCase("form"))
			return false;
		
		return hasNestedTag(document, tag, tagPrefix, tag, tagPrefix);
	}
	
	public static boolean isTableDirectChild(String prefix, String tagName) {
		if (prefix != null)
			return false;
		return tagName.equalsIgnoreCase("tbody") || 
			   tagName.equalsIgnoreCase("tr") || 
			   tagName.equalsIgnoreCase("thead") ||
			   tagName.equalsIgnoreCase("tfoot") || 
               tagName.equalsIgnoreCase("caption") ||
               tagName.equalsIgnoreCase("col") ||
			   tagName.equalsIgnoreCase("colgroup");
	}

	public static boolean isTableDirectChild(DocumentElement elem) {
		if (elem.getTagPrefix() != null)
			return false;
		return isTableDirectChild(elem.getTagPrefix(), elem.getTagDefinition().getName());
	}
	
}
