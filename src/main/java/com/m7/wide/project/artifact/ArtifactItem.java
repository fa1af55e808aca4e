/*
 * Wraps one node for a UI artifact tree, which is a plain file, an artifact or a category of
 * artifacts under an owner, each made by its own constructor. getName, getTypeID, getProject and
 * getIconUrl check the file first, then the category, then the artifact to decide which source to
 * ask. Equality and hashing follow the same split by kind, with a special case for
 * ProjectArtifactItem.
 */
package com.m7.wide.project.artifact;

import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;

/**
 *  This class is UI facing  ...
 * 
 */
public class ArtifactItem  
{
    private ArtifactCategory mCategory;
    
    private IArtifact    mArtifact;
    private IArtifact    mCategoryOwner;
    
    private File      mFile;
    private WebApp          mWebApp;
    private WebProject      mProject;
    private boolean         mIsSrc;
    private boolean         mIsSrcContainer;
    
    /**
     * File items carry their own project and web app, since there is no artifact to ask; the
     * category and artifact stay null.
     */
    public ArtifactItem( File file, WebApp webApp, WebProject prj, boolean isSrc, boolean isSrcContainer)
    {
        mFile = file;
        mWebApp = webApp;
        mProject = prj;
        mIsSrc = isSrc;
        mIsSrcContainer = isSrcContainer;
    }
    
    /**
     * A null artifact is allowed and gives an item with no web app, for which isArtifact is false.
     */
    public ArtifactItem( IArtifact artifact)
    {
        mArtifact = artifact;
        mWebApp = (artifact == null) ? null : artifact.getWebApp();
    }
    
    public ArtifactItem( ArtifactCategory category, IArtifact owner)
    {
        assert owner != null;
        assert category != null;
        
        mCategoryOwner = owner;
        mCategory = category;
        mWebApp = owner.getWebApp();
    }
   

    public boolean isCategory()
    {
        return mCategory != null;
    }
    
    public boolean isFile()
    {
        return mFile != null;
    }
    
    public boolean isWebApp()
    {
        // True only for a file item whose file is the web app's root folder, found by converting
        // the root URL to a file.
        return mFile != null && mWebApp != null && mFile.equals( UrlUtil.getUrlFile( mWebApp.getRootUrl()));
    }
    
    public boolean isSrc()
    {
        return mIsSrc;
    }
    
    public boolean isSrcContainer()
    {
        return mIsSrcContainer;
    }

    
    public File getFile()
    {
    	return mFile;
    }
   
    public ArtifactCategory getCategory()
    {
    	return mCategory;
    }
    
    public boolean isArtifact()
    {
        return getArtifact() != null;
    }
    
    public String getName()
    {
        if( mFile != null)
          return mFile.getName();
        
        return (mCategory != null) ? mCategory.getName() : getArtifact().getDisplayName();
    }
    
    /**
     * File items report the literal type id "file" rather than one taken from an artifact
     * definition.
     */
    public String getTypeID()
    {
        if( mFile != null)
          return "file";
               
        return (mCategory != null) ? mCategory.getTypeId() : getArtifact().getTypeID();
    }
    
    public boolean isProjectRootItem()
    {
        if(  mFile != null && mWebApp != null && mFile.equals( UrlUtil.getUrlFile( mWebApp.getRootUrl())))
           return true;
        
        // Besides a web app root folder, any item wrapping a root artifact counts as a project
        // root.
        return getArtifact() != null && getArtifact() instanceof IRootArtifact;
    }
    
    public WebProject getProject()
    {
        if( mFile != null)
          return mProject;
        
        return (mCategory != null) ? mCategoryOwner.getProject() : getArtifact().getProject();
    }

    public IArtifact getArtifact()
    {
    	return mArtifact;
    }
    
    public WebApp getWebApp()
    {
        return mWebApp;
    }
    
    /**
     * Returns its argument so a caller can set and use the artifact in one expression; it is
     * package-private, so only this package can swap the wrapped artifact.
     */
    IArtifact setArtifact( IArtifact artifact)
    {
    	mArtifact = artifact;
    	return artifact;
    }
    
    public IArtifact getCategoryOwner()
    {
        // Asking a non-category item fails the assertion when assertions are on; otherwise the
        // caller gets null.
        assert mCategory != null;
    	return (mCategory != null) ? mCategoryOwner : null;
    }
    
    public URL getIconUrl()
    {
       // Plain file items, and items built from a null artifact, have no icon.
       if( mCategoryOwner == null && mArtifact == null && mCategory == null)
          return null;

       return (mCategory != null) ? mCategory.getIconUrl() : getArtifact().getArtifactDefinition().getIconUrl( getArtifact());
    }

    @Override
    public boolean equals( Object obj)
    {
        try
        {
           if( !(obj instanceof ArtifactItem)) return false;

           
            // A ProjectArtifactItem is matched before the class check: it equals this item only
            // when this wraps a ProjectArtifact and both sides have the same project folder.
            if( obj instanceof ProjectArtifactItem)
            {
                ProjectArtifactItem prjItem = (ProjectArtifactItem) obj;
                
                if( getArtifact() instanceof ProjectArtifact)
                {
                   return getProject().getProjectFolder().equals( prjItem.getProject().getProjectFolder());
                }
                else
                  return false;
            }
            
            if( !obj.getClass().equals( this.getClass()))
               return false;

            // Items of different kinds, such as a file and a category, are never equal.
            if( this.isCategory() != ((ArtifactItem)obj).isCategory() || this.isArtifact() != ((ArtifactItem)obj).isArtifact() ||
           		   this.isFile() != ((ArtifactItem)obj).isFile())
         	   return false;

            if( this.isArtifact())
            {
               // Artifacts are compared together with their projects' folders, so equal artifacts
               // in two projects stay distinct.
               return ObjectUtil.equalObjects( ((ArtifactItem)obj).getArtifact().getProject().getProjectFolder(), getArtifact().getProject().getProjectFolder()) &&
                      ObjectUtil.equalObjects( ((ArtifactItem)obj).getArtifact(), getArtifact());
            }
            else if( isCategory())
            {
           	    return mCategory.equals( ((ArtifactItem)obj).mCategory) &&
           	           ObjectUtil.equalObjects( getCategoryOwner(), ((ArtifactItem)obj).getCategoryOwner());
            }
            else if( isFile())
            {
                // The same file seen once as source and once not counts as two items.
                return mFile.equals( ((ArtifactItem)obj).mFile) &&
                       mIsSrc == ((ArtifactItem)obj).mIsSrc;
                       
            }
            assert false;
            return false;
        }
        catch( Exception e)
        {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return false;
        }
    }

	@Override
	public int hashCode() 
	{
		if( isArtifact())
			return getArtifact().hashCode();
		
		if( isCategory())
			return mCategory.hashCode() + getCategoryOwner().hashCode();

        // The source flag is left out of the hash; items differing only in it share a bucket but
        // still compare unequal.
        if( isFile())
            return mFile.hashCode();
		
	    assert false;			
		return 0;
	}
}
