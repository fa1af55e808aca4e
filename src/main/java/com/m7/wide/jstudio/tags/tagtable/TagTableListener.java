package com.m7.wide.jstudio.tags.tagtable;

import com.m7.wide.mldoc.TagElem;

import java.util.EventListener;

/**
 * Listens to changes to a TagTableModel so that changes can be propagated
 * immediately.
 */
public interface TagTableListener extends EventListener
{
	/**
	 * Tag has just been added to the table model.
	 */
	public void addTag(TagElem tag);
	/**
	 * Row has just been removed from the table model.
	 */
	public void removeTag(TagElem tag);
	/**
	 * Row has just been modified in the table model.
	 */
	public void editTag(TagElem tag);
}
