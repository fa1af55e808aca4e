/*
 * Records one reference from a source artifact to a destination artifact reference; the base class
 * keeps the reference's locations. Identity lives in the nested Key. Two entries are equal when
 * their source and destination match, whatever their offsets, so hash-based collections treat them
 * as one entry.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.util.ObjectUtil;
import com.m7.wide.project.artifact.ArtifactRef;
import com.m7.wide.project.artifact.IArtifact;

public class ReferenceEntry
    extends AbstractReferenceEntry
{
    public static class Key
    {
        private IArtifact mSource;
    
        private ArtifactRef          mDest;
    
        public Key(IArtifact source, ArtifactRef dest)
        {
            mSource = source;
            mDest = dest;
        }
        
        public ArtifactRef getDest()
        {
            return mDest;
        }
        
        public IArtifact getSource()
        {
            return mSource;
        }
    
        /**
         * Changing the source changes hashCode, so a Key must not be changed while it sits in a
         * hash-based collection.
         */
        public void setSource(IArtifact src)
        {
            mSource = src;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            if (o == null || !(o instanceof Key))
                return false;
            
            return ObjectUtil.equalObjects(mSource, ((Key)o).getSource())
                && ObjectUtil.equalObjects(mDest, ((Key)o).getDest());
        }
        
        public int hashCode()
        {
            // Adding the two hash codes, with a null part counting as zero, keeps the hash
            // consistent with equals.
            return (mSource == null ? 0 : mSource.hashCode())
                + (mDest == null ? 0 : mDest.hashCode());
        }
    }
	
	private Key mKey;

    public Object  fuzzyLocator;

	/**
	 * dest must not be null, since its fuzzy locator is read here; the first location is added at
	 * once from offset, length and refType.
	 */
	public ReferenceEntry(IArtifact source, ArtifactRef dest,
			boolean validateOnContentChange, int offset, int length,
			byte refType)
	{
		super(refType,validateOnContentChange);
        mKey = new Key(source,dest);

        fuzzyLocator = dest.getFuzzyLocator();
                
        addLocation(offset,length,refType);
	}
	
	public boolean equals(Object obj)
	{
		
		if (obj == null || !(obj instanceof ReferenceEntry))
			return false;

		return ObjectUtil.equalObjects(mKey,((ReferenceEntry) obj).getKey());
	}
    
    public int hashCode()
    {
        return mKey.hashCode();
    }
    
    public Key getKey()
    {
        return mKey;
    }
}
