package com.m7.wide.mldoc.xml;

import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XmlDocumentUtil
{
	/**
	* This method inserts a tag fragment into a parent element.  If the reference tag is not null,
	* it is inserted after it; otherwise, it is inserted at its suggested position under the parent tag.
	* For example if the fragment contains an <a href> but there's also an <area> tag, 
	* the <a> tag must be put before the <area> tag in the head, otherwise an error will occur in the HTML document 
	* @param fragment must contain at least one tag element, which is used for positioning (the first tag in the fragment)
	* @param parentTag the parent tag, adopted or not adopted
	* @param refTag the reference tag, or null to position the fragment according to the parent's tag definition
	*/
	public static TagElem insertTagFragment(DocFragmentElem fragment, TagElem parentTag, TagElem refTag)
	{
		// A reference tag must already be in the document and be a direct child of parentTag.
		assert refTag==null || (refTag.isAdopted() && refTag.getParent() == parentTag);
		assert fragment.getChildrenCount() != 0;
		
		// Find the first tag within the fragment
		TagElem firstTag = null;
		// Non-tag children such as leading text are skipped. The first tag decides the position
		// and is what gets returned.
		for (int i=0 ; i<fragment.getChildrenCount() ; i++)
		{
			DocumentElement elem = fragment.getChild(i);
			if (elem instanceof TagElem)
			{
				firstTag = (TagElem)elem;
				break;
			}
		}
		assert firstTag != null;
		
		// The insertion offset for the fragment
		int insertOffset;
		
		// If a reference tag is set, insert the fragment after it
		if (refTag != null)
		{
			assert refTag.isAdopted() && parentTag.isAdopted();
			// The fragment goes after the reference tag's whole length, so it lands after its
			// content and end tag rather than inside it.
			insertOffset = refTag.getModelOffset() + ElementUtil.getTotalElemLen(refTag);
		}
		
		// If no reference tag is set, insert according to the tag definition
		else
		{
			// The order of nested names in the parent's definition decides the position. The
			// fragment goes before the first existing tag named later in the list. With [title,
			// meta, link], a new meta goes before the first link, or at the end when there is
			// none.
			List nestedTags = parentTag.getTagDefinition().getNestedTagNames();
			if (nestedTags != null)	// very rare if parent's nested tags isn't defined
			{
				// Check if the first tag in the fragment has any sibling nested tags
				int index = nestedTags.indexOf(firstTag.getTagDefinition().getName());
				if (index >= 0)
				{
					// Find the first sibling tag
					int count = nestedTags.size();
					// Only names after the first tag's own entry are searched, so existing tags of
					// the same name stay before the new one.
					for (int i=index+1 ; i<count ; i++)
					{
						refTag = ElementIteratorUtil.getFirstTag((String)nestedTags.get(i), parentTag);
						if (refTag != null)
							break;
					}
				}
			}
			// A parent that is not adopted has no model offsets, so the fragment is put into its
			// child list directly instead of going through the document modifier.
			if (!parentTag.isAdopted())
			{
				// TODO the child should be inserted under the parent tag based on refTag
				// Now - the refTag will be put before it ....
				parentTag.insertChildBefore(fragment, refTag);
				return firstTag;
			}
			
			else 	// parentTag is adopted
			{
				// Insert before the first sibling tag or at the end of the parent
				if (refTag != null)
					insertOffset = refTag.getModelOffset();
				else
					insertOffset = parentTag.getModelOffset() + parentTag.getTotalModelLength();
			}
		}
		
		// The insertion will replace a zero length range at the calculated offset
		Document document = parentTag.getDocument();
		// A zero-length range makes the replace a pure insertion; nothing is overwritten.
		Range range = new Range(insertOffset, 0);
		document.getModifier().replace(range, fragment);
		
		// Find the first new tag in this range
		return DocModifierUtil.findTag(document, insertOffset, firstTag);
	}
	
	public static TagElem insertTag(TagElem tag, TagElem parentTag, TagElem refTag)
	{
		return insertTagFragment(new DocFragmentElem(tag), parentTag, refTag);
	}
	
	/**
	* Ensure that the given tag path exists in the document.  For example: tooltip/div/table/tr and create 
	* only the tag which doesn't exist.
	*/
	public static TagElem ensureTagPath(Document document, String tagPath)
	{
		return ensureTagPath(document.getRootElement(), tagPath);
	}
	
	public static TagElem ensureTagPath(DocumentElement parent, String tagPath)
	{
		Document document = parent.getDocument();
		
		List tagNames = StringUtil.strToList(tagPath, '/');
		int count = tagNames.size();
		
	
		int index = -1;
		// Walks down while each name is found. index stops at the first missing level, or at count
		// when the whole path exists. For "a/b/c" with a and b present, index is 2 and only c is
		// created.
		while (++index < count)
		{
			String tagName = (String)tagNames.get(index);
			TagElem tag = ElementIteratorUtil.getFirstTag(tagName, parent);
			if (tag == null)
				break;
			
			// Go one level down for next iteration
			parent = tag;
		}
		
		// If the whole path was found, return its innermost tag
		if (index == count)
			return (TagElem)parent;
		
		
		// Create tag elements for the rest of the path
		
		DocFragmentElem fragment = new DocFragmentElem(document);
		DocumentElement nestedParent = fragment;
		for (int i=index ; i<count ; i++)
		{
			String tagName = (String)tagNames.get(i);
			TagElem tag = document.createTagElement(null, tagName);
			
			// Append the tag to the parent - ended, unless it is the last tag
			// on the path and is self ended by default
			boolean ended = true;
			// Only the last tag may be left open as self-ended; every earlier tag holds the next
			// one, so it needs an end tag.
			if (i == count-1)
				ended = !tag.getTagDefinition().isDefaultSelfEnded();
			if (ended)
				ElementUtil.appendEndedTag(nestedParent, tag);
			else
				nestedParent.appendChild(tag);
			
			nestedParent = tag;
		}
		
		// Insert the fragment into the parent
		if (parent instanceof TagElem)
		{
			// This returns the fragment's first tag, which is the tag created for tagNames[index].
			TagElem insertedParent = insertTagFragment(fragment, (TagElem)parent, null);
			
			// Find the innermost tag of the path
			TagElem result = insertedParent;
			// The loop starts at index+1 because insertedParent already stands for
			// tagNames[index].
			for (int i=index+1 ; i<count ; i++)
			{
				String tagName = (String)tagNames.get(i);
				result = ElementIteratorUtil.getFirstTag(tagName, result);
			}
			return result;
		}
		
		// Insert the fragment into the root
		parent.appendChild(fragment);
		return ElementIteratorUtil.getFirstTag(new TagPath(tagPath), document);
	}	
	

	/**
	* Convert from an attribute name to a variable name.  The attribute is used in a tag, while the variable
	* name is used for the scripting document/variable script.  Convert
	* the first character after a dash to upper case.  For example:  first-name => firstName
	*/
	public static String attrNameToVarName(String attrName)
	{
		// No need to convert - return the attr name as is
		if (attrName.indexOf('-') < 0)
			return attrName;
		
		// Examples: "first-name" gives "firstName", "-x" gives "X", a trailing dash is kept
		// ("name-" stays "name-"), and "a--b" gives "a-b".
		int len = attrName.length();
		StringBuffer buffer = new StringBuffer(len);
		
		int i=-1;
		char c;
		while (++i < len)
		{
			c = attrName.charAt(i);
			if (c == '-')
			{
				if (i < len-1)
					c = Character.toUpperCase(attrName.charAt(++i));
			}
			buffer.append(c);
		}
		
		return buffer.toString();
	}
	
	
	/**
	* find a tag in a tree parent that is the same as the given tag 
	*@param tag a target tag
	*@param parentTag a parent tag, containing the target tag
	*@return the tag equal to the target tag, null otherwise if not found
	*/
	public static TagElem findSameTag(TagElem tag, TagElem parentTag)
	{
		// Only tags with the same definition name and the same class are candidates; the first
		// deep match is returned.
		List<? extends TagElem> tags = ElementIteratorUtil.getTags(tag.getTagDefinition().getName(), parentTag, tag.getClass());
		
		for (TagElem elem : tags)
		{
			if (isSameDeepTag(tag, elem))
				return elem;
		}
		return null;
	}
	
	/**
	* check if the two tags are totally the same or not.  They are the same if 
	* <ol>
	* <li>they have the same tag define, type, attribute, and child
	* <li>text value of the 2 tags is the same as well
	*/
	public static boolean isSameDeepTag(TagElem tag1, TagElem tag2)
	{
		// The tag define, tag type and attributes must be equal
		if (!ElementUtil.isSameTag(tag1, tag2))
			return false;
		
		// Ensure that the 2 tags have the same attribute values
		List list = tag1.getAttributeNames();
		// Only the attribute names of tag1 are iterated here.
		if (list != null && list.size() > 0)
		{
			Iterator iter = list.iterator();
			while (iter.hasNext())
			{
				String name = (String) iter.next();
				if (!ObjectUtil.equalObjects(tag1.getAttributeValue(name), tag2.getAttributeValue(name)))
					return false;
			}
		}
		
		// Compare the child's and text of the 2 tags
		List children1 = new ArrayList();
		int n = tag1.getChildrenCount();
		for (int i=0 ; i<n ; i++)
		{
			DocumentElement elem = tag1.getChild(i);
			 // Only tag children are compared structurally; text is compared separately through
			 // getTagText.
			 if (elem.getType() == DocumentElement.TAG_ELEMENT)	// tag element
			 	children1.add(elem);
		}
		
		List children2 = new ArrayList();
		int n1 = tag2.getChildrenCount();
		for (int i=0 ; i<n1 ; i++)
		{
			DocumentElement elem = tag2.getChild(i);
			 if (elem.getType() == DocumentElement.TAG_ELEMENT)	// tag element
			 	children2.add(elem);
		}
		
		// The number of child tags, text and the order of childs must be the same
		if (children1.size() != children2.size())
			return false;
		if (!ObjectUtil.equalObjects(ElementUtil.getTagText(tag1), ElementUtil.getTagText(tag2)))
			return false;
		
		int n2 = children1.size();
		// Children are compared pairwise in document order, so the same tags in a different order
		// do not match.
		for (int i=0 ; i<n2 ; i++)
		{
			TagElem child1 = (TagElem)children1.get(i);
			TagElem child2 = (TagElem)children2.get(i);
			if (!isSameDeepTag(child1, child2))
				return false;
		}
		
		return true;
	}
}
