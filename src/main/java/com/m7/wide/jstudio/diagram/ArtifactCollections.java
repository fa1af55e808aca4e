package com.m7.wide.jstudio.diagram;

import com.m7.util.ObjectUtil;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ArtifactCollections

{
	private ArtifactCollections()

	{
	}


	/**
	 * Orders by type ID descending, then display name descending ignoring case. Non-artifact
	 * entries sort after artifact entries, and equal objects compare as 0 before any other check.
	 */
	public static class DisplayNameComparator implements Comparator

	{

		/** 

		 * Compare two artifacts

		 */

		public int compare(Object o1, Object o2)

		{

			IArtifact a1 = null;

			if (o1 instanceof IArtifact)
			
		
			{

				a1 = (IArtifact)o1;

			}

			else if (o1 instanceof LocatedReference)

			{

				a1 = ((LocatedReference)o1).getArtifact();

			}

			IArtifact a2 = null;

			if (o2 instanceof IArtifact)

			{

				a2 = (IArtifact)o2;

			}

			else if (o2 instanceof LocatedReference)

			{

				a2 = ((LocatedReference)o2).getArtifact();

			}

			if (ObjectUtil.equalObjects(o1, o2)) return 0;

			if (a1 != null && a2 != null)

			{

				// first compare the types

				int result = -1 * a1.getTypeID().compareTo(a2.getTypeID());

				if (result == 0)

				{

					// no winner from the type, try the name

					return -1*a1.getDisplayName().compareToIgnoreCase(a2.getDisplayName());

				}

				else

				{

					return result;

				}

			}

			else

			{

				// one of the artifacts is null, it sorts last

				return a1 == null ? 1 : -1;

			}

		}

	}


	/**

	 * Given a collection of artifacts, sort the collection

	 * by type and display name

	 */

	public static Collection sortByDisplayName(Collection artifacts)

	{

		if (artifacts == null)

		{

			// A null collection gives null, not an empty list.
			return null;

		}

		// Sorts a copy, so the caller's collection keeps its order.
		List sortedArtifacts = new ArrayList();

		sortedArtifacts.addAll(artifacts);

		Collections.sort(sortedArtifacts, new DisplayNameComparator());

		return sortedArtifacts;

	}

}
