package com.m7.wide.project.artifact;

import com.m7.util.ObjectUtil;

/**
 *  This class implements a relation spec, which is used by the UI to optionally narrow down list of artifacts.
 * 
 */
public class ArtifactFilter implements IArtifactFilter
{
    private String mTypeToFilter;
    private String mRelation;
    private String mTargetType;

    public ArtifactFilter( String typeToFilter, String relation, String targetType)
    {
       mTypeToFilter = typeToFilter;
       mRelation     = relation;
       mTargetType   = targetType;
    }

    public boolean match( IArtifact artifact, String relation, IArtifact targetArtifact)
    {
       // The artifact's type id must match exactly.
       if( !artifact.getTypeID().equals( mTypeToFilter))
          return false;

       // Relations are compared null-safely, so a filter with a null relation matches only a null
       // relation.
       if( !ObjectUtil.equalObjects( mRelation, relation))
         return false;

       // A null target type accepts any target. Otherwise targetArtifact must be non-null.
       return( mTargetType == null || mTargetType.equals( targetArtifact.getTypeID()));
    }

    public String getRelation()
    {
       return mRelation;
    }

     public String getTargetType()
     {
        return mTargetType;
     }

      public String getTypeToFilter()
      {
         return mTypeToFilter;
      }
} // class ArtifactFilter
