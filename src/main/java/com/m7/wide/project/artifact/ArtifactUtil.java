package com.m7.wide.project.artifact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ArtifactUtil
{
    /*
     * put all the tuples <Artifact,Location> into the result list.
     * For artifacts that appear in both mainRefs and additionalRefs, results will
     * contain just one instance of the first, which will have all the locations
     */
    public static Collection mergeReferences(Collection mainRefs, Collection additionalRefs)
    {
	    // With no additional refs, mainRefs itself is returned rather than a new collection.
	    if(additionalRefs == null || additionalRefs.size() == 0)
	    {
	        return mainRefs;
	    }
	
	    Collection result = new ArrayList();
	    result.addAll(mainRefs);
	    for (Iterator iter = additionalRefs.iterator(); iter.hasNext();)
	    {
	        LocatedReference ref = (LocatedReference) iter.next();
	
	        IArtifact artifact = ref.getArtifact();
	        // Only mainRefs is searched. Two additional refs to the same artifact that is absent
	        // from mainRefs therefore each get their own entry.
	        LocatedReference original = getLocatedReference(mainRefs, artifact);
	
	        if (original == null)
	        {
	            original = new LocatedReferenceWithArtifact(artifact, ref.getFuzzyLocator(), ref.getLocations());
	            result.add(original);
	        }
	        else
	            original.getLocations().addAll(ref.getLocations());
	    }
	    return result;
    }

    private static LocatedReference getLocatedReference(Collection mainRefs, IArtifact artifact)
    {
        for (Iterator iter = mainRefs.iterator(); iter.hasNext();)
        {
            LocatedReference ref = (LocatedReference) iter.next();
            // The match is by equalArtifact, not equals.
            if (ref.getArtifact().equalArtifact(artifact))
                return ref;
        }
        return null;
    }
}
