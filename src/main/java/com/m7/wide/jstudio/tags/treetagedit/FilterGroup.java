package com.m7.wide.jstudio.tags.treetagedit;

/**
 * If a tag editor implements this interface, the <code>ElementTreePanel</code>
 * class can pass it a group name used to filter out attribute panels.
 *
 */
public interface FilterGroup
{
	/**
	 * ElementTreePanel calls this only with a non-null group name.
	 */
	public void setGroupName(String groupName);
	public String getGroupName();
}
