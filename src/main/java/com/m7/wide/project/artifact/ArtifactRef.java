package com.m7.wide.project.artifact;

import com.m7.util.ObjectUtil;
import com.m7.wide.project.WebProject;

import java.io.File;

/**
 * A reference to an artifact by type id, name and owner reference. Only these three fields decide
 * equals and hashCode, so the owner file and the root never affect identity.
 */
public abstract class ArtifactRef
{
    String mTypeId;
    ArtifactRef mOwner;
    String mName;
    IRootArtifact mRoot;

    /**
     * indicating the file in which this artifact reference was defined.
     * this file could be of a module or library.
     */
    File mOwnerFile;

    /**
     * don't use this constructor. use a sub class's constructor
     */
    public ArtifactRef(File ownerFile, String typeId, ArtifactRef owner, String name)
    {
        mTypeId = typeId;
        mOwner = owner;
        mName = name;
        mOwnerFile = ownerFile;

        // This constructor sets the owner file and leaves the root null.
        assert mOwnerFile != null;

    }

    /**
     * don't use this constructor. use a sub class's constructor
     */
    public ArtifactRef(IRootArtifact root, String typeId, ArtifactRef owner, String name)
    {
        mTypeId = typeId;
        mOwner = owner;
        mName = name;
        mRoot = root;

        // This constructor sets the root and leaves the owner file null, so getOwnerFile returns
        // null for such references.
        assert mRoot != null;
    }

    public abstract IArtifact createArtifact(IArtifact owner, WebProject project, boolean inWebApp);

    public String getName()
    {
        return mName;
    }

    protected void setName(String name)
    {
        mName = name;
    }

    public String getTypeId()
    {
        return mTypeId;
    }

    public ArtifactRef getOwnerRef()
    {
        return mOwner;
    }

    public File getOwnerFile()
    {
        return mOwnerFile;
    }

    public IRootArtifact getRoot()
    {
        return mRoot;
    }

    public boolean isFuzzy()
    {
        return false;
    }

    /**
     * indicated wether the fuzzy structure of the given artifact has changed.
     * the default implementation always returns false.
     * subclasses that have fuzzy structure must override this method.
     */
    public boolean didAssociatedArtifactChange(Object fuzzyLocator)
    {
        return false;
    }

    /**
     * collect and return the stored fuzzy information for this artifact, if any.
     * otherwise return null.
     * this is only good if isFuzzy()==true.
     */
    public Object getFuzzyLocator()
    {
        return null;
    }

    public boolean equals(Object obj)
    {
        // A null argument fails instanceof, so null returns false here.
        if (!(obj instanceof ArtifactRef))
            return false;
        
        ArtifactRef other = (ArtifactRef) obj;
        return obj != null &&
               ObjectUtil.equalObjects(other.getName(), mName) &&
               ObjectUtil.equalObjects(other.getTypeId(), mTypeId) &&
               ObjectUtil.equalObjects(other.getOwnerRef(), mOwner);
    }
    
    public String toString()
    {
        return mName + ":" + mTypeId + (mOwner == null ? String.valueOf(mOwnerFile) : mOwner.toString());
    }

    public int hashCode()
    {
        // The name counts twice, so swapping the name and type values changes the hash. With name
        // hash 3 and type hash 5 the sum is 11; swapped, it is 13.
        int h = (mName == null ? 0 : 2 * mName.hashCode()) + 
        (mTypeId == null ? 0 : mTypeId.hashCode()) +
        (mOwner == null ? 0 : mOwner.hashCode());

        //Spread bits to lower dependency between low-bit and high-bit.
        h += ~(h << 9);
        h ^=  (h >>> 14);
        h +=  (h << 4);
        h ^=  (h >>> 10);

        return h;
    }

}
