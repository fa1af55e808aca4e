package com.m7.wide.project.artifact;

import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.net.URL;

/*
*  Base class for all framework independent artifacts, where the definition is serializable.
*  
*/
public abstract class Artifact extends AbstractArtifact 
{
    public static final long serialVersionUID = 1L;
    
    /**
     * All three flags share the single byte mFlags.
     */
    private static final int IS_MISSING_FLAG	 = 0x01;
    private static final int IS_FUZZY_FLAG        = 0x02;
    private static final int IS_PROJECT_URI_FLAG  = 0x04;
    
    private byte            mFlags;
    private String          mDefFileUri;
    /**
     * The file is not serialized; getDefinitionFile() rebuilds it lazily from mDefFileUri.
     */
    private transient File        mTransientDefFile;

    public Artifact()
    {
        super();
    }

    public Artifact( String name, boolean isMissing, IArtifact owner, File definitionFile, WebProject project, boolean isInWebApp)
    {
        super(name,owner, project,isInWebApp);
        if( isMissing)
            mFlags |= IS_MISSING_FLAG;

        if( definitionFile != null)
        {
           // The mapper's absolute uri is tried first, only inside a web app. If there is none, a
           // project-relative uri is stored and flagged, so that getDefinitionFile() resolves it
           // against the project folder. A definition file requires a non-null project.
           if( isInWebApp) mDefFileUri = project.getFolderMapper().makeAbsoluteUri( FileUtil.getFileUrl( definitionFile ));
           if( mDefFileUri == null)
           {
               // fall back to a uri relative to the project folder
               mDefFileUri = FileUtil.getRelative( project.getProjectFolder(), definitionFile);
               mFlags |= IS_PROJECT_URI_FLAG;
           }

            mTransientDefFile = definitionFile;
        }
    }
    
    /*
     *  @see AbstractArtifact.setUp()
     */
    @Override
    public void setUp(IArtifact owner, IRootArtifact root, WebProject project, boolean isInWebApp)
    {
        super.setUp( owner, root, project, isInWebApp);
    }
    
    /*
     *  @see AbstractArtifact.getTypeId()
     */
   public String getTypeID()
   {
       return getArtifactDefinition().getTypeID();
   }

    /*
    *  Checks if two artifacts are conceptually equal.  
    *  
    *  @param artifact the IArtifact instance to compare with
    *  
    *  @return true if type, name, setUpState and owner are the same 
    */
    public boolean equalArtifact( IArtifact artifact)
    {
       // isSetUp() takes part in equality, so a deserialized artifact not yet set up never equals
       // its connected counterpart. Owners are compared with equals(), which recurses up the
       // chain.
       return  ObjectUtil.equalObjects( getTypeID(), artifact.getTypeID()) &&
               ObjectUtil.equalObjects( artifact.getName(), getName()) &&
               isSetUp() == artifact.isSetUp() &&
               ObjectUtil.equalObjects( artifact.getOwner(), getOwner());
    }

    /*
    *  Implements the convenience method isMissing, which indicates if the artifact was defined by
    *  a persistence entity which is missing
    */
    public boolean isMissing()
    {
        return (mFlags & IS_MISSING_FLAG) != 0;
    }

    /**
     *   Used by the storage mechanism to set the missing state.
     *   This property is used to devide between missing and unsaved file based artifacts. 
     * 
     */
    public void setIsMissing( boolean isMissing)
    {
        if( isMissing)
        {
            mFlags |= IS_MISSING_FLAG;
            // Marking an artifact missing discards its definition uri. Clearing the flag later
            // does not restore it, and getDefinitionFile() keeps returning null.
            mDefFileUri = null;
        }
        else
            mFlags &= ~IS_MISSING_FLAG;
    }
    
    public boolean isFuzzy()
    {
        return (mFlags & IS_FUZZY_FLAG) != 0;
    }
    
    /**
     *   Used by the storage mechanism to set the fuzzy state.
     *   This property is used to devide between fuzzy and unsaved artifacts. 
     * 
     */
    public void setIsFuzzy( boolean isFuzzy)
    {
        if( isFuzzy)
           mFlags |= IS_FUZZY_FLAG;
        else
           mFlags &= ~IS_FUZZY_FLAG;
    }
      
    /*
    *  Gets the definitionfile. If file is abstract, it should not be passed here.
    *
    *  @return the definitionfile
    */
   public File getDefinitionFile()
   {
       // Missing artifacts and artifacts without a uri have no definition file.
       if( mDefFileUri == null || isMissing())
         return null;
       
       if( mTransientDefFile == null)
       {
           URL url;
           // The project-uri flag selects the base for resolution. Either way the project must be
           // set.
           if( (mFlags & IS_PROJECT_URI_FLAG) != 0)
            url = UrlUtil.resolveUri( getProject().getProjectFolderUrl(), mDefFileUri);
           else
            url = getProject().getFolderMapper().resolveUri( mDefFileUri);
           
           mTransientDefFile = UrlUtil.getUrlFile( url);
       }

        return mTransientDefFile;
    }
   
   
    
} // class Artifact
