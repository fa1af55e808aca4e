/*
 * Compares tree elements by equals and hashCode instead of by identity, treating null safely.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import org.eclipse.jface.viewers.IElementComparer;

/**
 * The content provider builds a new ArtifactItem for a parent on every call, so the tree matches
 * its elements by value (ArtifactItem.equals and hashCode) rather than by identity.
 */
public class AppExplorerTreeComparer implements IElementComparer
{
	public boolean equals(Object a, Object b)
	{
		if (a == b)
			return true;
		return a != null && b != null && a.equals(b);
	}

	public int hashCode(Object element)
	{
		// Null hashes to 0, consistent with equals treating two nulls as the same element.
		return element == null ? 0 : element.hashCode();
	}
}
