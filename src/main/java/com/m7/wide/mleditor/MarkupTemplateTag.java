/*
 * Wraps one tag element for rendering templates, exposing its name, prefix, attributes, source
 * text and related tags through plain strings, numbers and lists. Lookups by tag-library URI first
 * map the URI to the prefix the document uses for it; if none is found, the argument itself is
 * used as the prefix. Child and parent lookups return new wrappers, or null when nothing matches.
 */
package com.m7.wide.mleditor;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.TagEditUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used by scripts, such as velocity rendering templates.
 */
public class MarkupTemplateTag {
	
	public MarkupTemplateTag (TagElem tag) {
		mTag = tag;
	}

	public String getName() {
		return mTag.getTagDefinition().getName();
	}

	public String getPrefix() {
		return mTag.getTagPrefix();
	}

	public String prefix(String tagLibUri) {
		return DocumentUtil.getTagPrefixByUniqueId (mTag.getDocument(), tagLibUri);
	}

	public String getFullName() {
		String name = mTag.getTagDefinition().getName();
		String prefix = mTag.getTagPrefix();
		if (prefix != null)
			return prefix + ':' + name;
		return name;
	}

	public String getDisplayName() {
		return mTag.getTagDefinition().getDisplayName();
	}

	public boolean missingAttr (String name) {
		return mTag.getAttributeValue (name) == null;
	}

	/**
	 * A missing attribute reads as an empty string, so templates can print it without checks.
	 */
	public String attr (String name) {
		String s = AttrValueUtil.getAttrValueText (mTag.getAttributeValue (name), mTag);
		if (s == null)
			s = "";
		return s;
	}

	/**
	 * Returns 0 when no integer value is found, which is indistinguishable from a real 0.
	 */
	public int attrInt (String name) {
		Integer i = ElementUtil.getFixedIntAttrValue (mTag, name);
		return (i != null ? i.intValue() : 0);
	}

	public boolean isEmpty() {
		return mTag.getChildrenCount() == 0;
	}

	public List getChildrenTags() {
		List result = new ArrayList();
		int n = mTag.getChildrenCount();
		for (int i = 0; i < n; i++) {
			DocumentElement elem = mTag.getChild (i);
			if (elem instanceof TagElem) {
				result.add (new MarkupTemplateTag((TagElem)elem));
			}
		}
		return result;
	}

	public String getChildrenSource() {
		int n = mTag.getChildrenCount();
		if (n == 0)
			return "";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < n; i++) {
			DocumentElement elem = mTag.getChild (i);
			ElementUtil.appendElemText (elem, buffer);
		}
		return buffer.toString();
	}

	/**
	 * The tag's own text, followed by its end tag's text when an end tag exists.
	 */
	public String getSource() {
		StringBuffer buffer = new StringBuffer();
		ElementUtil.appendElemText (mTag, buffer);
		DocumentElement endTag = ElementUtil.getEndTag (mTag);
		if (endTag != null)
			buffer.append (endTag.getText());
		return buffer.toString();
	}

	/**
	 * Returns the first direct child tag with this name and prefix whose attrName equals attrValue
	 * exactly; attrValue must not be null.
	 */
	public MarkupTemplateTag childTag (String name, String tagLibUri,
		String attrName, String attrValue)
	{
		String prefix = realPrefix (tagLibUri);
		int n = mTag.getChildrenCount();
		for (int i = 0; i < n; i++) {
			DocumentElement elem = mTag.getChild (i);
			if (!(elem instanceof TagElem))
				continue;
			if (!ElementUtil.isSameTag (elem, prefix, name))
				continue;
			if (!attrValue.equals (ElementUtil.getFixedAttrValue (elem, attrName)))
				continue;
			return new MarkupTemplateTag ((TagElem)elem);
		}
		return null;
	}

	public MarkupTemplateTag childTag (String name, String tagLibUri) {
		String prefix = realPrefix (tagLibUri);
		int n = mTag.getChildrenCount();
		for (int i = 0; i < n; i++) {
			DocumentElement elem = mTag.getChild (i);
			if (!(elem instanceof TagElem))
				continue;
			if (ElementUtil.isSameTag (elem, prefix, name))
				return new MarkupTemplateTag ((TagElem)elem);
		}
		return null;
	}

	/**
	 * Resolves uri against the template URL, or the tag library's extra-info URL when there is
	 * none; if resolution yields null, the uri is returned unchanged.
	 */
	public String url (String uri) {
		TagDefinition td = mTag.getTagDefinition();
		URL templateUrl = td.getRenderingTemplateUrl();
		if (templateUrl == null)
			templateUrl = ElementUtil.getTagLib(mTag).getExtraInfoUrl();
		URL url = UrlUtil.resolveUri (templateUrl, uri);
		return (url != null ? url.toExternalForm() : uri);
	}

	public String getIcon() {
		URL url = TagEditUtil.getTagImageUrl (mTag.getDocument(),
			ElementUtil.getTagLib(mTag), mTag.getTagDefinition());
		return url.toExternalForm();
	}

	/**
	 * Climbs from the direct parent upward; this tag itself is never matched.
	 */
	public MarkupTemplateTag parentTag (String name, String tagLibUri) {
		String prefix = realPrefix (tagLibUri);
		DocumentElement parent = mTag.getParent();
		while (true) {
			if (parent == null)
				return null;
			if (parent instanceof TagElem) {
				if (ElementUtil.isSameTag (parent, prefix, name))
					return new MarkupTemplateTag ((TagElem)parent);
			}
			parent = parent.getParent();
		}
	}

	/**
	 * For example, a URI the document binds to prefix "h" yields "h", an unbound string is used as
	 * the prefix itself, and null stays null.
	 */
	private String realPrefix (String s) {
		if (s == null)
			return null;
		String realPrefix = prefix(s);
		if (realPrefix == null)
			realPrefix = s;
		return realPrefix;
	}

	public String childrenSourceExclude (String tagName) {
		return childrenSource (tagName, false);
	}

	public String childrenSourceInclude (String tagName) {
		return childrenSource (tagName, true);
	}

	/**
	 * An end-tag child counts as the named tag when its start tag does, so include keeps both
	 * halves of each matching tag and exclude drops both. A null or empty name returns all
	 * children's source.
	 */
	private String childrenSource (String tagName, boolean include) {
		if (tagName == null || tagName.length() == 0)
			return getChildrenSource();
		int n = mTag.getChildrenCount();
		if (n == 0)
			return "";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < n; i++) {
			DocumentElement elem = mTag.getChild (i);
			boolean isTag = (elem instanceof TagElem
				&& tagName.equals (((TagElem)elem).getTagDefinition().getName()));
			if (elem.getType() == DocumentElement.END_TAG_ELEMENT) {
				DocumentElement startElem = ElementUtil.getStartTag (elem);
				isTag = (startElem instanceof TagElem
					&& tagName.equals (((TagElem)startElem).getTagDefinition().getName()));
			}
			if (include && !isTag || !include && isTag)
				continue;
			ElementUtil.appendElemText (elem, buffer);
		}
		return buffer.toString();
	}

	private TagElem mTag;
}
