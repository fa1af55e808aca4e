/*
 * Builds an ordered map from attribute group name to a sorted list of PropSheetAttribute for one
 * tag definition. The localized general group is inserted first, then the tag library's global
 * groups, so the LinkedHashMap keeps that order. Attributes not named by any group fall into the
 * general group. Groups left empty are then removed.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GroupedAttributes
{
	public GroupedAttributes(TagLibrary taglib, TagDefinition td)
	{
		mTagLib = taglib;
		mTagDefinition = td;
	}


	/**
	 * Assumes a fresh instance, since it fills the instance maps in place. Sorting puts required
	 * attributes, shown with a "* " prefix, ahead of names that start with a letter or digit, so
	 * "* id" comes before "class".
	 */
	public Map getGroupedAttributes()
	{
		String generalGroupName = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "propsheet.general");
		mGroupedAttr.put(generalGroupName, new ArrayList());

		if (mTagLib != null)
			addGroups(mTagLib.getGlobalAttrGroups());

		List attributes = mTagDefinition.getAttributes();
		for (int i=0; attributes != null && i < attributes.size(); ++i)
		{
			TagAttribute ta = (TagAttribute)attributes.get(i);
			String attrName = ta.getName();
			String groupName = (String)mAttrMap.get(attrName);
			if (groupName == null)
				groupName = generalGroupName;

			PropSheetAttribute psAttr = new PropSheetAttribute(ta);
			((List)mGroupedAttr.get(groupName)).add(psAttr);
		}

		// Filter out empty groups and sort the rest.
		for (Iterator iter = mGroupedAttr.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			List groupAttributes = (List)entry.getValue();
			if (groupAttributes.isEmpty())
			{
				iter.remove();
				continue;
			}
			Collections.sort(groupAttributes);
		}
		return mGroupedAttr;
	}


	/**
	 * A group name already present, such as one equal to the general group's name, keeps its
	 * existing list. If an attribute is listed in several groups, the last group processed wins in
	 * mAttrMap.
	 */
	private void addGroups(List groups)
	{
		int count = groups.size();
		for (int i=0; i < count; ++i)
		{
			TagAttribute.AttributeGroup group = (TagAttribute.AttributeGroup)groups.get(i);
			String groupName = group.getGroupName();
			if (!mGroupedAttr.containsKey(groupName))
				mGroupedAttr.put(groupName, new ArrayList());

			List attrNames = group.getAttrNames();
			for (int j=0; j < attrNames.size(); ++j)
			{
				String attrName = (String)attrNames.get(j);
				mAttrMap.put(attrName, groupName);
			}
		}
	}


// instance vars

	private TagLibrary mTagLib;
	private TagDefinition mTagDefinition;
	private Map mAttrMap = new HashMap();  // attr name -> group name (String)
	private Map mGroupedAttr = new LinkedHashMap();  // group name (String) -> List(PropSheetAttribute)
}
