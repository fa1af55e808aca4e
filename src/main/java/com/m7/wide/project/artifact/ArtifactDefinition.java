package com.m7.wide.project.artifact;

import java.io.Serializable;
import java.net.URL;

/**
 *  <p> Content model data type
 *
 *  It's composed of a type name which is human readable, probably displayed from GUI components
 *  composed also of an nonreadable type id string which is inteded to be used as a data type key.
 *  The type id is in URN format, example "ArtifactDefinition:sqlStatement"
 *
 *
 */

public class ArtifactDefinition implements Serializable
{
   private URL    mIconUrl;         //  be default null, i.e. no icon
   private String mTypeID;
   private String mTypeName;

   // categories of this type
   ArtifactCategory[] mCategories;



   /**
    *
    * Constructs an artifact definition.
    *
    * @param typeName the type's name, which can be displayed from GUI components under some localized language
    * @param typeID   the type id in URN format. Example: "ArtifactDefinition:sqlStatement"
    * @param iconUrl  the url of the icon to be used when displaying this type if there is one available
    */
   public ArtifactDefinition( String typeName, String typeID, URL iconUrl)
    {
       // Type name and type id are required; the icon may be null.
       assert typeName != null;
       assert typeID   != null;

       mTypeName = typeName;
       mTypeID   = typeID;
       mIconUrl  = iconUrl;
    }
   
   @SuppressWarnings("unused")
public URL getIconUrl( IArtifact artifact)  {  return mIconUrl;  }
    public String getTypeID()          {  return mTypeID;  }
    public String getTypeName()        {  return mTypeName;}


} // class ArtifactDefinition
