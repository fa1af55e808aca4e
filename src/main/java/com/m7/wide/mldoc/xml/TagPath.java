package com.m7.wide.mldoc.xml;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

import java.util.List;

/**
* This class stores the tags tree path, from the current tag to the root document/element.  The path
* is stored as tag paths. For example: body/p/b
*<BR><BR>
*/
public class TagPath
{
	private String mPathStr;
	
	public TagPath(String pathStr)
	{
		assert pathStr != null;
		mPathStr = pathStr;
	}
	
	/**
	 * The path is built by walking up through parents while they are tags and prepending each
	 * name. A b inside p inside body gives "body/p/b". The first parent that is not a tag ends the
	 * path.
	 */
	public TagPath(TagElem tag)
	{
		assert tag.isAdopted();
		
		TagPath tagPath = new TagPath(tag.getTagDefinition().getName());
		while (true)
		{
			DocumentElement parent = tag.getParent();
			if (!(parent instanceof TagElem))
				break;
			tagPath = tagPath.makeParentPath(parent.getTagDefinition().getName());
			tag = (TagElem)parent;
		}
		mPathStr = tagPath.getPathStr();
	}
	
	public String getPathStr()
	{
		return mPathStr;
	}

	/**
	* Get all the tag names in this path */
	public List<String> getTagNames()
	{
		return StringUtil.strToList(mPathStr, '/');
	}
	
	/** Get the tag name at the end of the path */
	public String getTagName()
	{
		List tagNames = getTagNames();
		return (String)tagNames.get(tagNames.size()-1);
	}
	
	public String getParentTagName()
	{
		List tagNames = getTagNames();
		int len = tagNames.size();
		// A single-name path has no parent tag name, so this returns null.
		if (len > 1)
			return (String)(tagNames.get(len-2));
		return null;
	}
	
	public TagPath getParentPath()
	{
		// "body/p/b" gives "body/p"; "body" gives null.
		int index = mPathStr.lastIndexOf('/');
		if (index < 0)
			return null;
		return new TagPath(mPathStr.substring(0, index));
	}
	public TagPath makeChildPath(String tagName)
	{
		return new TagPath(mPathStr + '/' + tagName);
	}
	public TagPath makeParentPath(String parentTagName)
	{
		return new TagPath(parentTagName + '/' + mPathStr);
	}
	
	public String toString()
	{
		return mPathStr;
	}
}
