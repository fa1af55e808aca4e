package com.m7.wide.jstudio.tags.treetagedit;

/**
 * Implemented by a tag element to specify a label that can be used
 * for the <code>ElementTreePanel</code>.  If the tag implements this
 * interface then the <code>ElementTreePanel</code> will use the label
 * rather than the tag's display name.
 *
 */
public interface LabelElem
{
	/* Gets the label of this tag element.
	 */
	public String getLabel();
}
