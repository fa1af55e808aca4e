/*
 * Orders located references by their artifacts in descending order: type ID first, then display
 * name ignoring case. References lacking an artifact go last, and pairs equal under
 * ObjectUtil.equalObjects compare as 0.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.util.ObjectUtil;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;

import java.util.Comparator;

class DisplayArtifactComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		IArtifact a1 = ((LocatedReference)o1).getArtifact();
		IArtifact a2 = ((LocatedReference)o2).getArtifact();
		if (ObjectUtil.equalObjects(o1, o2))
			return 0;
		if (a1 == null || a2 == null)
			return a1 == null ? 1 : -1;
		int result = -1 * a1.getTypeID().compareTo(a2.getTypeID());
		if (result == 0)
			return -1 * a1.getDisplayName().compareToIgnoreCase(a2.getDisplayName());
		else
			return result;
	}
}
