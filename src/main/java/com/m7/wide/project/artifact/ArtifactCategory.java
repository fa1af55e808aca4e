/*
 * Describes one category used to group artifacts: a category id, display name, type id, parent
 * type and optional icon URL, all fixed at construction. Equality and hashing take in every one of
 * these values, so two categories built from the same arguments are interchangeable as map keys.
 */
package com.m7.wide.project.artifact;

import com.m7.util.ObjectUtil;

import java.net.URL;

/**
 *  Utility class used to group artifacts.
 * 
 */
public class ArtifactCategory  
{
    private String mName;
    private String  mTypeId;
    private URL       mIconUrl;
    private String  mParentType;
    private String  mId;
    
    
    public ArtifactCategory( String id, String name, String type_id,  String parentType, URL iconUrl)
    {
       mName       = name;
       mTypeId     = type_id;
       mIconUrl    = iconUrl; 
       mParentType = parentType;
       mId         = id;
    }
    
    public URL getIconUrl()  {   return mIconUrl;  }
    public String getName()  {   return mName;     }
    public String getTypeId()
    {
        return mTypeId;
    }
    
    public String getParentType()
    {
        return mParentType;
    }
    
    @Override
    public boolean equals( Object obj)
    {
       // Two categories match only when all five fields match, each pair compared by
       // ObjectUtil.equalObjects; any other object falls back to Object identity, which is false
       // here.
       if( obj instanceof ArtifactCategory )
       {
          ArtifactCategory ac = (ArtifactCategory) obj;
        
          return ObjectUtil.equalObjects( getName(), ac.getName()) &&
                 ObjectUtil.equalObjects( getTypeId(), ac.getTypeId()) &&
                 ObjectUtil.equalObjects( mIconUrl, ac.mIconUrl) &&
                 ObjectUtil.equalObjects( mParentType, ac.mParentType) &&
                 ObjectUtil.equalObjects( mId, ac.mId);
       }
       return super.equals(obj);
    }

    public String getCategoryId()
    {
        return mId;
    }
   
    @Override
    public int hashCode()
    {
        // Name, type id, parent type and id are dereferenced here, so all four must be non-null
        // for hashing; only the icon URL may be absent.
        int h = mName.hashCode() + mTypeId.hashCode() + mParentType.hashCode() + mId.hashCode();
        
        if( mIconUrl != null)
         h += mIconUrl.hashCode();
        
        // intern hash
        h += ~(h << 9);
        h ^=  (h >>> 14);
        h +=  (h << 4);
        h ^=  (h >>> 10);
        return h;
    }
    
    
}
