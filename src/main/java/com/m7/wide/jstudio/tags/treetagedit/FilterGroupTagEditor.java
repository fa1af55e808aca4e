package com.m7.wide.jstudio.tags.treetagedit;

import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.tagedit.TagEditInfo;

/**
 * A tag editor which uses a filter group to filter out the 
 * attribute panel with the associated group name.
 *
 */
public class FilterGroupTagEditor extends DefaultTagEditor implements FilterGroup
{

	/**
	 * Construct a tag editor for the given element.
	 * 
	 * @param elem  The element to be edited
	 * @param editInfo  Information needed by this tag editor 
	 * 			to edit the element.
	 */
	public FilterGroupTagEditor(DocumentElement elem, TagEditInfo editInfo)
	{
		super(elem, editInfo);
	}

	/**
	 * This method filters out the attribute panel if the group name
	 * is equal to the group name set by <code>setGroupName</code>.
	 *
	 */
	protected boolean filterOutAttrPanel(String groupName)
	{
		// groupName must not be null. While no group name has been set, mGroupName is null, equals
		// returns false, and the superclass decides.
		if(groupName.equals(mGroupName))
			return true;
		return super.filterOutAttrPanel(groupName);
	}

	/**
     * Sets the group name.
     *
     * @param groupName  The group name to set.
     */
	public void setGroupName(String groupName)
	{
		mGroupName = groupName;
	}

	public String getGroupName()
	{
		return mGroupName;
	}

	//==-=-=-=-=-=-=-=-=-=-=-=-=--=-=-=-=-=-=-=-=-=-=-==-=-=-=
	private String mGroupName;
}
