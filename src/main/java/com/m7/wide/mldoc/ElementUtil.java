/*
 * Static helpers over the document element tree: they resolve attribute values to fixed strings,
 * integers and booleans, read and replace a tag's text, pair start tags with end tags, walk
 * siblings and ancestors, and decide whether a tag renders inline. End tags are siblings of their
 * start tags, not children, so getEndTag and getStartTag check only the adjacent sibling, and
 * getTotalElemLen, appendEndedTag and ensureEndTag all rely on that pairing. The text setters edit
 * through the document's modifier when the tag is adopted and edit the children directly
 * otherwise. Every getFixed variant ends in getFixedAttrValue(DocumentElement, AttributeValue),
 * which yields only constants and resource-bundle values.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.mldoc.elemkit.UrlRewriteElem;
import com.m7.wide.mldoc.parser.MlEntities;
import com.m7.wide.mldoc.xml.TagPath;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.webapp.ValueReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ElementUtil
{
    // Gets an attribute value as a character string, without anything
    // else - e.g. resource expressions are resolved, URLs are rewritten etc.
    // Returns null if the attribute doesn't exist or no fixed value can
    // be derived.

    public static String getFixedAttrValue(DocumentElement elem,
                                           String attrName)
    {
        AttributeValue attrValue = elem.getAttributeValue(attrName);
        return getFixedAttrValue(elem, attrValue);
    }

    public static String getFixedAttrValue(DocumentElement elem,
                                           AttributeValue attrValue)
    {
        if (attrValue == null)
            return null;

        int kind = attrValue.getKind();

        // The assertion only runs with assertions enabled; without them an UNKNOWN kind is not a
        // constant and falls through to the element checks below.
        assert kind != AttributeValue.UNKNOWN;
        // Plain string value
        if (kind == AttributeValue.CONSTANT)
            return attrValue.getString();

        DocumentElement attrElem = attrValue.getDocElement();

        // A resource reference is resolved now against the element's document, using the bundle
        // base name, key and localizer plugin type. Any other non-constant value, such as a value
        // reference, has no fixed string and gives null.
        if (attrElem instanceof ResourceElem)
        {
            ResourceElem rsrcElem = (ResourceElem)attrElem;
            return DocumentUtil.getResourceValue
                    (elem.getDocument(),
                     rsrcElem.getBundleBaseName(),
                     rsrcElem.getResourceKey(),
                     rsrcElem.getLocalizerPluginType());
        }

        return null;
    }

    /**
     * Values come from NestedTagAttrUtil rather than from the tag directly. Tags whose value is
     * missing or not fixed are skipped, so the result can be shorter than the tag list and its
     * indexes need not match the tags.
     */
    public static List<String> getFixedAttrValues(List<? extends TagElem> tags,
                                             String attrName)
    {
        int count = tags.size();
        List<String> values = new ArrayList<String>(count);
        for (int i = 0; i < count; ++i)
        {
            TagElem tag = tags.get(i);
            AttributeValue av = NestedTagAttrUtil.getAttributeValue(tag, attrName);
            String value = getFixedAttrValue(tag, av);
            if (value != null)
            {
                values.add(value);
            }
        }
        return values;
    }

    public static String getFixedUriAttrValue(DocumentElement elem,
                                              String attrName)
    {
        AttributeValue attrValue = elem.getAttributeValue(attrName);
        return getFixedUriAttrValue(elem, attrValue);
    }

    public static String getFixedUriAttrValue(DocumentElement elem,
                                              AttributeValue attrValue)
    {
        if (attrValue == null)
            return null;
        // A URL-rewrite wrapper is unwrapped to its inner URL value, which is then resolved like
        // any other attribute, so the result is the unrewritten URL text.
        if (attrValue.getDocElement() instanceof UrlRewriteElem)
            attrValue = ((UrlRewriteElem)attrValue.getDocElement()).getUrlValue();
        return getFixedAttrValue(elem, attrValue);
    }

    public static Integer getFixedIntAttrValue(DocumentElement elem, String attrName)
    {
        AttributeValue attrValue = elem.getAttributeValue(attrName);
        return getFixedIntAttrValue(elem, attrValue);
    }

    public static Integer getFixedIntAttrValue(DocumentElement elem, AttributeValue attrValue)
    {
        String s = getFixedAttrValue(elem, attrValue);
        if (s == null)
            return null;
        // Integer.valueOf accepts only an optional sign and decimal digits: "42" gives 42, while "
        // 42", "4.2" or a value beyond the int range throws and yields null.
        try
        {
            return Integer.valueOf(s);
        } catch (NumberFormatException ex)
        {
            // Ignore - just return null
        }
        return null;
    }

    public static boolean getFixedBooleanAttrValue(DocumentElement elem, String attrName)
    {
        AttributeValue attrValue = elem.getAttributeValue(attrName);
        return getFixedBooleanAttrValue(elem, attrValue);
    }

    public static boolean getFixedBooleanAttrValue(DocumentElement elem, AttributeValue attrValue)
    {
        String s = getFixedAttrValue(elem, attrValue);
        // Only the exact lowercase "true" counts; "TRUE", "yes", a missing attribute or a
        // non-fixed value all give false.
        return "true".equals(s);
    }
    
    
	/**
	 * Gets the text in a specified tag. Only textual children (text,
	 * whitespace, entities and comments) are allowed; if the tag has any
	 * other kind of child, an empty string is returned.
	 * 
	 * @param tag
	 * @return
	 */
	public static String getTagText(TagElem tag)
	{
		StringBuffer buffer = new StringBuffer();
		int count = tag.getChildrenCount();
		// A tag with no children yields "" without allocating anything further.
		if (count == 0)
			return "";
		for (int i = 0; i < count; i++)
		{
			DocumentElement child = tag.getChild(i);
			int childType = child.getType();
			
			// text
			if (childType == DocumentElement.TEXT_ELEMENT)
			{
				buffer.append(child.getText());
			}
			// whitespace
			else if (childType == DocumentElement.WHITE_ELEMENT)
			{
				// Replace EOLs by current default separator, other
				// whitespace by a single blank
				String whites = child.getText();
				// Whitespace is collapsed: a run holding no CR or LF becomes one blank, any run
				// with a line break becomes one platform line separator. For example, children
				// "Hello", "\n   ", "World" give "Hello" + separator + "World".
				if (whites.indexOf('\r') < 0
						&& whites.indexOf('\n') < 0)
				{
					buffer.append(' ');
				}
				else
				{
					buffer.append(System.getProperty("line.separator"));
				}
			}
			// entity
			else if (childType == DocumentElement.ENTITY_ELEMENT)
			{
				char entityChar = MlEntities.getEntityChar(child.getText());
				// getEntityChar returns 0 for an entity it cannot map, and such entities are
				// dropped rather than copied as raw text.
				if (entityChar != 0)
					buffer.append(entityChar);
			}
			// comment
			else if (childType == DocumentElement.COMMENT_ELEMENT) 
			{
				String commentText = child.getText().trim();
				// Comment children are trimmed and, when wrapped in a CDATA section, stripped of
				// the "<![CDATA[" and "]]>" markers, so "<![CDATA[a<b]]>" contributes "a<b".
				if (commentText.startsWith("<![CDATA[") 
						&& commentText.endsWith("]]>"))
				{
				    commentText = 
				        commentText.substring("<![CDATA[".length(), 
				                              commentText.length() - "]]>".length());
				}
				buffer.append(commentText);
			}
			else
				return "";
		}
		// The result is trimmed, so a leading or trailing whitespace child that became a blank or
		// a line separator does not survive.
		return buffer.toString().trim();

	}


	/**
	 * Returns null when the parent is null or the path finds no tag, which lets callers tell an
	 * absent tag from an empty one ("").
	 */
	public static String getTagText(TagPath tagPath, TagElem parentTag)
	{
		if (parentTag == null)
			return null;
		
		TagElem tag = ElementIteratorUtil.getFirstTag(tagPath, parentTag);
		if (tag == null)
			return null;
		
		return ElementUtil.getTagText(tag);
	}

	
	public static String getTagText(String tagName, TagElem parentTag)
	{
		return getTagText(new TagPath(tagName), parentTag);
	}

	/**
	 * Sets the text of a tag. All existing content of the tag is replaced
	 * by a fragment holding the specified text. For an adopted tag the
	 * replacement is done through the document's modifier, otherwise the
	 * children are removed and the fragment is appended.
	 *
	 * If the text is null, then an empty text is set.
	 */
	public static void setTagText(TagElem tag, String text)
	{
		if (text == null)
			text = "";
		Document document = tag.getDocument();
		DocFragmentElem fragment = new DocFragmentElem(text, document);
		if (tag.isAdopted())
		{
			// For an adopted tag the content range starts just after the start tag's own model
			// text and runs to the end of its total model. For example, offset 100, own length 10
			// and total length 35 replace the range (110, 25), keeping the start tag itself.
			int tagLen = tag.getModelLength();
			int offset = tag.getModelOffset() + tagLen;
			int len = tag.getTotalModelLength() - tagLen;
			document.getModifier().replace(new Range(offset, len), fragment);
		}
		else
		{
			int countChildren = tag.getChildrenCount();
			// Children are removed from the last index down, so each removal leaves the indexes
			// still to visit unchanged.
			for (int i = countChildren - 1; i >= 0; --i)
			{
				tag.removeChild(tag.getChild(i));
			}
			tag.appendChild(fragment);
		}
	}
	
	// Sets the text value for the specified child tag. The child tag path is
	// created as needed, unless the text is null.
	public static void setTagText(TagPath tagPath, TagElem parentTag, String text)
	{
		TagElem child = ElementIteratorUtil.getFirstTag(tagPath, parentTag);
		// A missing child with null text is left missing; an existing child given null text is set
		// to empty text by setTagText(TagElem, String).
		if (child == null)
		{
			if (text == null)
				return;
			child = XmlDocumentUtil.ensureTagPath(parentTag, tagPath.getPathStr());
		}
		setTagText(child, text);
	}
	
	// Sets the text value for the specified child tag. The child tag is
	// ensured in the parent - this method doesn't support paths, values
	// of intermediary elements etc. If there is no child of the given
	// name, then one is created with the same prefix as parentTag.
	
	public static void setTagText(String tagName, TagElem parentTag, String text)
	{
	    TagElem child = 
	            ElementIteratorUtil.getFirstTag(tagName, parentTag);
	    if (child != null)
	    {
	        setTagText(child, text);
            return;
	    }
	    // The new child takes the parent's prefix and has its text set before it is inserted into
	    // the parent.
	    Document document = parentTag.getDocument();
	    // start tag
	    child = (TagElem)document.createTagElement(
                3, 
                parentTag.getTagPrefix(), 
                tagName);
	    setTagText(child, text);
        XmlDocumentUtil.insertTag(child, parentTag, null);
	}
	
	
    /**
     * Returns the tag library for the specified tag, or null if the
     * tag isn't a tag element, or the prefix doesn't
     * refer to a known taglib in the containing document.
     * 
     * @param elem
     * @return
     */
    public static TagLibrary getTagLib(DocumentElement elem) 
    {
        int elemType = elem.getType();
        // only start and end tags
        if (!(elemType == DocumentElement.TAG_ELEMENT || 
                elemType == DocumentElement.END_TAG_ELEMENT))
            return null;
        
        TagLibBinding tlb = 
                DocumentUtil.getTagLibBinding(elem.getDocument(), 
                                              elem.getTagPrefix()) ;
        
        if (tlb == null) 
            return null;
        
        return tlb.getTagLibrary();
    }

    // A utility method to gather together all the ValueRefs in valRef, and in
    // all the attributes. If none were found, we return an EMPTY_SET.
    public static Set getValueRefs(DocumentElement elem)
    {
        // Keep the refs set empty, if none were found
        Set refs = null;
        ValueReference valRef = elem.getValueRef();
        if (valRef != null)
        {
            refs = new HashSet();
            refs.add(valRef);
        }

        List attrNames = elem.getAttributeNames();

        int count = attrNames.size();
        for (int i = 0; i < count; ++i)
        {
            // Each attribute's reference is looked up through AttrValueUtil with the element as
            // context, and attributes with no reference add nothing.
            AttributeValue attrVal = elem.getAttributeValue((String)attrNames.get(i));
            ValueReference attrValRef = AttrValueUtil.getAttrValueRef(attrVal, elem);
            if (attrValRef != null)
            {
                if (refs == null)
                    refs = new HashSet();
                refs.add(attrValRef);
            }
        }

        if (refs == null)
        {
            refs = Collections.EMPTY_SET;
        }
        return refs;
    }


    /**
	 * Returns true if the specified tag has the specified prefix and
	 * its name equals the specified name, ignoring case.
	 * 
	 * @param tagElem
	 * @param prefix
	 * @param tagName
	 * @return
	 */
    public static boolean isSameTag(DocumentElement tagElem,
            String prefix,
            String tagName)
	{
        // The element must have a tag definition, which the assertion checks only when assertions
        // are enabled.
        TagDefinition td = tagElem.getTagDefinition();
        assert td != null;
        String elemPrefix = tagElem.getTagPrefix();
        // A null prefix matches only an element without a prefix, and the prefix comparison is
        // case-sensitive while the name comparison ignores case. For example, prefix "oa" and name
        // "Text" match an oa:text element but not an OA:text one.
        if (prefix == null)
        {
            if (elemPrefix != null)
                return false;
        }
        else if (!prefix.equals(elemPrefix))
        	return false;
        return td.getName().equalsIgnoreCase(tagName);
    }

    // Returns true if parent is some ancestor of child.
    public static boolean isParent(DocumentElement parent, DocumentElement child)
    {
        // The walk starts at the child's parent, so an element is never its own ancestor:
        // isParent(e, e) returns false.
        for (;;)
        {
            DocumentElement testParent = child.getParent();
            if (testParent == null)
                return false;
            if (testParent == parent)
                return true;
            child = testParent;
        }
    }

    // Returns true if the specified elements are identical or have the same
	// prefix and name - otherwise returns false.
    public static boolean isSameTag(DocumentElement elem1, DocumentElement elem2)
	{
        // elem2 must have a tag definition, because its name is read before the comparison unless
        // the two references are identical.
        return elem1 == elem2 || isSameTag(elem1, elem2.getTagPrefix(),
                                           elem2.getTagDefinition().getName());
    }

	/**
	 * Attempts to locate the endtag of the specified tag element. The endtag
	 * must be the next sibling with the same name and prefix. If the specified
	 * element is self-ended, then null is returned. If there is no end tag,
	 * then null is returned.
	 */
    public static DocumentElement getEndTag(DocumentElement tagElem)
	{
        // Only a start tag is accepted; the assertion checks this only when assertions are
        // enabled.
        assert tagElem.getType() == DocumentElement.TAG_ELEMENT;

        if (((TagElem)tagElem).isSelfEnded())
            return null;

        DocumentElement sibling = tagElem.getNextSibling();
        if (sibling == null)
            return null;
        // Only the immediate next sibling is examined, so a start tag followed by whitespace or
        // other content before its end tag reports no end tag.
        if (sibling.getType() == DocumentElement.END_TAG_ELEMENT
            	&& isSameTag(tagElem, sibling))
            return sibling;
        return null;
    }

    // Returns the start tag for the specified end tag, or null if there isn't one.
	public static TagElem getStartTag(DocumentElement tagElem)
    {
        assert tagElem.getType() == DocumentElement.END_TAG_ELEMENT;
        DocumentElement sibling = tagElem.getPrevSibling();
        if (sibling == null)
            return null;
        // A self-ended start tag is rejected because it owns no end tag, even when it has the same
        // name as the end tag.
        if (sibling.getType() == DocumentElement.TAG_ELEMENT
            	&& !((TagElem)sibling).isSelfEnded()
            	&& isSameTag(tagElem, sibling))
            return (TagElem)sibling;
        return null;
    }

	/**
	 * Returns the enclosing element tag of the given element - or the element
	 * itself if it's a tag. If the element isn't contained within a tag, then
	 * null is returned.
	 * 
	 * @param elem
	 *            the element to be checked
	 * 
	 * @param tagClasses -
	 *            optional classes that the result must be an instance of
	 *            any of
	 * @return The enclosing tag element, or null if there is none of
	 *         the specified tagClasses
	 */
    public static TagElem getElemTag(DocumentElement elem, Collection tagClasses)
    {
        if (elem == null)
            return null;

        TagElem tag = null;

        int elemType = elem.getType();
        // A start tag is used as is, an end tag is mapped to its adjacent start tag (null if
        // none), and any other element uses its parent when that parent is a tag.
        if (elemType == DocumentElement.TAG_ELEMENT)
        {
            tag = (TagElem)elem;
        }
        else if (elemType == DocumentElement.END_TAG_ELEMENT)
        {
            tag = getStartTag(elem);
        }
        else
        {
            DocumentElement parent = elem.getParent();
            if (parent instanceof TagElem)
                tag = (TagElem)parent;
        }

        if (tag == null || tagClasses == null)
            return tag;
        // Without a class filter the first tag found is returned. With one, the search climbs
        // through tag ancestors until one is an instance of some listed class, and returns null
        // once a non-tag parent is reached, so an empty collection always ends in null.
        while (!isInstanceOfAny(tag, tagClasses))
        {
            DocumentElement parent = tag.getParent();
            if (parent instanceof TagElem)
                tag = (TagElem) parent;
            else
                return null;
        }
        return tag;
    }

    /*
     * if the specified object is an instance of any of the specified 
     * classes, return true, else false.
     */
    private static boolean isInstanceOfAny(Object obj, Collection classes)
    {
        Iterator iter = classes.iterator();
        while (iter.hasNext())
        {
            // Every entry must be a Class; any other object throws ClassCastException here.
            Class c = (Class) iter.next();
            if (c.isInstance(obj))
                return true;
        }
        return false;
    }
    
    
    /**
     * A null class means no filtering, so the nearest tag is returned, as with getElemTag(elem,
     * null).
     */
    public static TagElem getElemTag(DocumentElement elem, Class tagClass)
    {
        Collection tagClasses = null;
        if (tagClass != null)
        {
            tagClasses = new ArrayList(1);
            tagClasses.add(tagClass);
        }
        return getElemTag(elem, tagClasses);
    }

    // Returns the total element length of the specified element, including
    // corresponding end tag (for start tag elements):
    public static int getTotalElemLen(DocumentElement tagElem)
    {
        // The total model length of a start tag leaves out its end tag, which is a separate
        // sibling, so the end tag's own length is added. For example, totals of 20 for the start
        // tag and 6 for its end tag give 26.
        int len = tagElem.getTotalModelLength();
        if (tagElem.getType() == DocumentElement.TAG_ELEMENT)
        {
            DocumentElement endTag = ElementUtil.getEndTag(tagElem);
            if (endTag != null)
                len += endTag.getModelLength();
        }
        return len;
    }
    
    // Returns true if the elem has any tag children (nesting child
    // elements isn't tested)
    public static boolean hasTagsChildren(DocumentElement elem)
    {
        // Only direct children are examined; a tag nested inside a non-tag child is not seen.
        int n = elem.getChildrenCount();
        for (int i = 0; i < n; ++i)
        {
            DocumentElement child = elem.getChild(i);
            if (child.getType() == DocumentElement.TAG_ELEMENT)
                return true;
        }
        return false;
    }
    
    
	/**
	 * Appends the specified child element into the parent, including the
	 * corresponding endtag. If the parent tag is adopted, then the appended tag
	 * is inserted as a model using a doc fragment, otherwise a new endtag
	 * corresponding to the childElem is created and appended too.
	 * 
	 * @param parentElem
	 *            the parent
	 * @param childElem
	 *            the child, typically a starttag without any end tag
	 */
    public static void appendEndedTag(DocumentElement parentElem, 
                                      DocumentElement childElem)
	{
        // In the unadopted case the child is appended before its new end tag, so the end tag
        // becomes the child's next sibling, which is where getEndTag looks for it.
        if (!parentElem.isAdopted())
        {
            Document doc = childElem.getDocument();
            DocumentElement endTag = 
                    doc.createTagElement(4, 
                                         childElem.getTagPrefix(),
                                         childElem.getTagDefinition().getName());
            parentElem.appendChild(childElem);
            parentElem.appendChild(endTag);
        }
        else
        {
            // For an adopted parent no end tag is created here; the child is appended wrapped in a
            // DocFragmentElem.
            DocFragmentElem fragment = new DocFragmentElem(childElem);
            parentElem.appendChild(fragment);
        }
    }

    /**
	 * Ensures that the specified child tag is directly followed by its end
	 * tag. If it isn't, then an end tag is created and inserted into the
	 * parent as the next sibling of the child.
	 * 
	 * @param parent
	 * @param child
	 */
	public static void ensureEndTag(TagElem parent, TagElem child)
	{
        // Because the end tag is placed directly after the child, where getEndTag looks, calling
        // this again finds it and adds nothing.
        if (getEndTag(child) == null)
        {
            Document document = parent.getDocument();
            DocumentElement endTag =
                    document.createTagElement(4, 
                                              child.getTagPrefix(), 
                                              child.getTagDefinition().getName());
            parent.insertChildBefore(endTag, child.getNextSibling());
        }
    }

	/**
	 * Appends a line separator to the specified parent element.
	 * 
	 * @param parentElem
	 */
	public static void appendLineSep(DocumentElement parentElem)
    {
        // Create the lineSep as a 'whitespace' element.
        Document document = parentElem.getDocument();
        DocumentElement lineSepElem = document.createElement(6);
        // The separator text comes from the document, not from the platform default that
        // getTagText uses.
        lineSepElem.setText(DocumentUtil.getLineSeparator(document));
        
        parentElem.appendChild(lineSepElem);
    }

    // Returns the next element relative to the specified elem: its first
    // child, else its next sibling, else the next sibling of its parent.
    public static DocumentElement getNextElement(DocumentElement elem)
    {
        // This is one step of a pre-order walk: first child, else next sibling, else the parent's
        // next sibling. Only the direct parent is consulted, so if the parent has no next sibling
        // the result is null.
        if (elem.getChildrenCount() != 0)
        {
            return elem.getChild(0);
        }
        DocumentElement nextSibling = elem.getNextSibling();
        if (nextSibling == null)
        {
            DocumentElement parent = elem.getParent();
            if (parent != null)
                nextSibling = parent.getNextSibling();
        }
        return nextSibling;
    }
    
    
    /**
     * Gets the nearest previous sibling before the given element that is an instance of the same tag. 
     * If no such element exist, returns <b>null</b>.
     * 
     * @param element
     * @return
     */
    public static TagElem getSamePrevSibling(TagElem element)    
	{
        DocumentElement prev = element;
		while (true)
		{
			prev = prev.getPrevSibling();
			// Siblings that are not a matching tag, such as text, whitespace or other tags, are
			// skipped. The instanceof test also covers the end of the list, since null is never an
			// instance, before the null check ends the loop.
			if (prev instanceof TagElem && isSameTag(element, prev))
				return (TagElem) prev;

			if (prev == null)
				return null;
		}
	}

	/**
	 * Gets the nearest next sibling after the given element that is an instance
	 * of the same tag. If no such element exist, returns <b>null</b>.
	 * 
	 * @param element
	 * @return
	 */
    public static TagElem getSameNextSibling(TagElem element)
	{         
        DocumentElement next = element;

		while (true)
		{
			// Matching uses isSameTag, so the prefix must be equal and the name equal ignoring
			// case; a matching end tag is accepted only if it is a TagElem instance.
			next = next.getNextSibling();
			if (next instanceof TagElem && isSameTag(element, next))
				return (TagElem) next;

			if (next == null)
				return null;
		}
    }
    
    // Goes through the next-siblings of a given element, and returns
    // the first sibling tag (might be a direct sibling). Returns null
    // if there isn't one
    public static TagElem getNextSiblingTag(DocumentElement element) 
    {
        DocumentElement next = element;
        
        while (true)
        {
            // Text, whitespace and other non-tag siblings are skipped, and the first TagElem found
            // is returned.
            next = next.getNextSibling();
            if (next instanceof TagElem)
                return (TagElem)next;
            
            if (next == null)
                return null;
        }
    }

    // Goes through the prev-siblings of a given element, and returns
    // the first sibling tag (might be a direct sibling). Returns null
    // if there isn't one
    public static TagElem getPrevSiblingTag(DocumentElement element) 
    {
        DocumentElement prev = element;
        
        while (true)
        {
            // Mirror of getNextSiblingTag, walking backwards through the previous siblings.
            prev = prev.getPrevSibling();
            if (prev instanceof TagElem)
                return (TagElem)prev;
            
            if (prev == null)
                return null;
        }
    }

    // A helper method to determine the nearest common ancestor of the two
	// elements. This method assumes a proper hierarchy tree.
    public static DocumentElement getCommonElement(DocumentElement elem1,
    		                                       DocumentElement elem2)
    {
        // If elem1 is a start tag, check whether it is elem2 or one of its
        // ancestors. If not, repeat the check with the parent of elem1,
        // up to the document element.

        DocumentElement matchElem = null;
        
        // Only a start tag can be the answer: it is matched against elem2 and each of elem2's
        // ancestors, so if elem1 is elem2 or an ancestor of elem2, elem1 is returned.
        if (elem1.getType() == DocumentElement.TAG_ELEMENT)
        {
            matchElem = elem2;
            do {
                if (elem1 == matchElem)
                    break;
                matchElem = matchElem.getParent();
            } while (matchElem != null);
        }

        // 1 is the document element
        if (matchElem == null && 
                elem1.getType() != DocumentElement.ROOT_ELEMENT)
        {
            matchElem = getCommonElement(elem1.getParent(), elem2);
        }

        return matchElem;
    }


    /*
     *  Returns an XML qualified tag name for user display - e.g.
     *  oa:text for an elemKit element, or the plain directive name
     *  for a directive.
     */
    public static String qualifiedTagName(DocumentElement elem) 
    {
        // For directives, we return the directive name without
        // the 'directive-' prefix
        String tagName = elem.getTagDefinition().getName();
        // For example, "directive-page" gives "page" and ignores any prefix, while prefix "oa"
        // with name "text" gives "oa:text"; a tag without a prefix gives just its name.
        if (tagName.startsWith("directive-"))
        {
            tagName = tagName.substring("directive-".length());
        }
        else
        {
            String prefix = elem.getTagPrefix();
            if (prefix != null)
                tagName = prefix + ':' + tagName;
        }
        return tagName;
    }

    
	/**
	 * Returns true if the specified tag element renders inline.
	 * 
	 * A tag with a rendering template always renders inline. Otherwise the
	 * tag must be inline by its CSS display (or be a childless prefixed tag
	 * without an end tag), and all of its child tags must render inline too.
	 */
	public static boolean isInlineRendering(TagElem elem)
	{
	    TagDefinition td = elem.getTagDefinition();
	    // A tag whose definition has a rendering template is inline whatever its CSS or children.
	    if (td.hasRenderingTemplate())
	        return true;
	    
	    boolean isInline = isCssInline(elem);

	    // Childless prefixed tags without an end tag count as inline
	    if (!isInline && elem.getChildrenCount() == 0 
	            && elem.getTagPrefix() != null &&
	            getEndTag(elem) == null)
	    {
	        isInline = true;
	    }
        
	    // An inline tag stays inline only if all its child tags are inline
	    if (isInline) 
	    {
	        int count = elem.getChildrenCount();
	        // The loop stops at the first child tag that is not inline, and recursion applies the
	        // same rules to each child tag. Text and other non-tag children do not affect the
	        // result.
	        for (int i = 0; i < count && isInline; ++i) 
	        {
	            DocumentElement child = elem.getChild(i);
	            if (child.getType() == DocumentElement.TAG_ELEMENT)
	                isInline = isInlineRendering((TagElem)child);
	        }
	    }
	    return isInline;
	}


	/*
	 *  Returns true if the element is likely to render as inline. 
	 */
    private static boolean isCssInline(TagElem elem)
    {
        boolean isInline;

        // Empty tags are always inline
        TagDefinition td = elem.getTagDefinition();
        // A tag whose definition is empty is inline without consulting CSS.
        if (td.isEmpty())
        {
            isInline = true;
        }
        else
        {
            CssStyle style = elem.getCssStyle();
            DisplayValue display = 
                    (style != null) ? style.getDisplay() : null;
            
            // An explicit inline or none display makes the tag inline. For an unprefixed tag in an
            // HTML document, any other explicit display makes it non-inline and no display at all
            // makes it inline. Every other tag is non-inline.
            if (display != null && 
                    (display.isInline() || display.isNone() ) )
            {
                isInline = true;
            }
            else if (elem.getTagPrefix() == null && 
                    elem.getDocument().getMetaData().isHtml())
            {
                // Plain HTML tags are inline unless a display is set
                isInline = (display == null);
            }
            else
            {
                isInline = false;
            }
        }

        return isInline;
    }

    
    public static String getTagHelpId(DocumentElement elem)
    {
        TagDefinition tagDefinition = elem.getTagDefinition();
        String helpId = tagDefinition.getHelpId();
        // Use the parent's help id
        if ("${parent-help}".equals(helpId))
        {
            elem = elem.getParent();
            if (elem == null)
                return null;
            return elem.getTagDefinition().getHelpId();
        }
        else
        {
            return helpId;
        }
    }
    
    // Appends the text of the element and of all its descendants to the
    // buffer. Elements without text are skipped.
    public static void appendElemText(DocumentElement elem, StringBuffer buffer) 
    {
        // The walk is pre-order: an element's own text comes before its children's text, and
        // children are visited in order.
        String text = elem.getText();
        if (text != null)
            buffer.append(text);
        int count = elem.getChildrenCount();
        for (int i = 0; i < count; ++i)
        {
            appendElemText(elem.getChild(i), buffer);
        }
    }
    
	/**
	 * Creates an updated tag: a clone of newTag that receives all attributes
	 * of oldTag that are not in excludeAttrNames, and clones of all child tags
	 * of oldTag that are not excluded explicitly in excludeTagNames.
	 * 
	 * @param newTag
	 * @param oldTag
	 * @param excludeAttrNames
	 * @param excludeTagNames
	 * 
	 */

	public static TagElem updateTag(TagElem newTag, 
	                                TagElem oldTag,
	                                String[] excludeAttrNames,
	                                String[] excludeTagNames)
	{
		TagElem result = (TagElem) newTag.clone();
		// Both arrays must be non-null, because Arrays.asList rejects a null array; pass empty
		// arrays to exclude nothing.
		Set excludeTagNamesSet = new HashSet(Arrays.asList(excludeTagNames));
		Set excludeAttrNamesSet = new HashSet(Arrays.asList(excludeAttrNames));
		
		// Get all attributes from the old tag and remove the excluded ones
		Map attrMap = oldTag.getAttributeValues();
		// Excluded names are removed through the map's own iterator, so removing during the loop
		// is allowed. The remaining entries are then set on the result.
		Iterator iter = attrMap.keySet().iterator();
		while (iter.hasNext())
		{
			String attrName = (String) iter.next();
			if (excludeAttrNamesSet.contains(attrName))
			{
				iter.remove();
			}
		}
		// Add the remaining attributes from old tag to the new result tag
		result.setAttributeValues(attrMap);
		
		// Add all nested tags excluding excluded ones

		int n = oldTag.getChildrenCount();

		for (int i = 0; i < n; ++i)
		{
			DocumentElement elem = oldTag.getChild(i);

			// Only tag children are copied, and each one is cloned, so the result shares no child
			// tags with oldTag. Children are excluded by exact, case-sensitive name.
			if (elem instanceof TagElem && 
			        !excludeTagNamesSet.contains(elem.getTagDefinition().getName()))
				XmlDocumentUtil.insertTag((TagElem)elem.clone(), result, null);
		}

		return result;
	}

	
	/**
	 * Gets the first child of the parent if there is exactly one child and it
	 * is a tag or if there are exactly two children and the first is a tag
	 * and the second is an end tag with the same name.
	 * 
	 * @param parent
	 * @return  The child, or null
	 */
	public static TagElem getChildTag(DocumentElement parent) 
	{
	    int count = parent.getChildrenCount();
	    // For example, one start-tag child, or a start tag directly followed by its own end tag,
	    // returns that start tag. Anything else, including text beside the tag or three or more
	    // children, returns null.
	    if (count == 1) 
	    {
	        DocumentElement elem = parent.getChild(0);
	        if (elem instanceof TagElem)
	            return (TagElem) elem;
	    }
	    else if (count == 2) 
	    {
	        DocumentElement elem1 = parent.getChild(0);
	        DocumentElement elem2 = parent.getChild(1);
	        
	        if (elem1 instanceof TagElem
	                && elem2.getType() == DocumentElement.END_TAG_ELEMENT
	                && isSameTag(elem1, elem2))
	            return (TagElem) elem1;
	    }
	    return null;
	}

}
