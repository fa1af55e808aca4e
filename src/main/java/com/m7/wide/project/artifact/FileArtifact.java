/*
 * Represents a file or folder of a web project as an artifact. Its location is stored as a URI
 * that is either an absolute web-app URI from the project's folder mapper or a path relative to
 * the project folder. The full URL is transient: the constructor sets it, and after
 * deserialization setUp or the first getFullPathUrl call rebuilds it from the URI using the same
 * web-app choice. Missing state is read from disk on each call. Two shared type definitions, one
 * for folders and one for files, supply the type names and the extension-based icons.
 */
package com.m7.wide.project.artifact;

import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.Location;
import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Default implementation of IFileArtifact interface.
 */
public class FileArtifact extends AbstractArtifact implements IFileArtifact
{
    public static final long serialVersionUID = 1;

    /**
     * path relative to web  application folder. e.g. /myStuff/hello.jsp
     */
    protected String mUri;
    
    /** 
     * DON't TAKE THIS OUT! MIGHT BREAK PERSISTANCE.
     */
    private boolean mIsDirectory;   
 
 	/**
 	 * Stored as set, but getLastCollectionDate reports 0 instead whenever the file is missing or
 	 * is a directory.
 	 */
 	private long mLastCollectionDate;

    /**
     * Because the field is transient, a deserialized instance holds null here until setUp or
     * getFullPathUrl rebuilds it from mUri.
     */
    private transient URL mURL;    // if null then computed in getFullPathUrl. full path does not come in serialized form

    public static final String FILE_ARTIFACT_TYPE = "file"; //$NON-NLS-1$
    /**
     * Both definitions are built on the first getArtifactDefinition call and shared by every
     * instance afterwards.
     */
    private static ArtifactDefinition sDefFile;
    private static ArtifactDefinition sDefFolder;

	public FileArtifact()
	{
		super();
	}
	
    public FileArtifact(URL fileUrl, boolean isDirectory, IFileArtifact owner, WebProject project, boolean inWebApp)
    {
        // The name comes only from the URL's last segment, while mUri below keeps the full web-app
        // or project-relative path.
        super(getName(fileUrl, isDirectory), owner, project, inWebApp);

        // The inWebApp flag picks the URI form, and computeFullPathUrl relies on isInWebApp to
        // resolve it back the same way, so the two must agree.
        if (inWebApp)
            mUri = project.getFolderMapper().makeAbsoluteUri(fileUrl);
        else
            mUri = UrlUtil.makeRelative(project.getProjectFolderUrl(), fileUrl);
        assert mUri != null;

        mURL = UrlUtil.ensureNoTrailngSlash(fileUrl);

        // Rejects a URI whose second character is a colon, such as C:/site/a.jsp, so a
        // drive-letter path is never stored as the URI.
        if (mUri.length() > 1)
        	assert mUri.charAt(1) != ':';

        mIsDirectory = isDirectory;
    }

    /**
     * gets the name of the artifact.
     * the name is different from uri since uri may contain relative parts:
     * e.g: ../folder/file.html
     * the name of this file is file.html
     */
    private static String getName(URL fileUrl, boolean isDirectory)
    {
        // For a folder, the trailing slash is stripped and the path is rebuilt as a file URL so
        // that the last segment taken is the folder's own name; if the URL is malformed, the error
        // is logged and the name is null.
        if(isDirectory)
        {
            String path = fileUrl.getPath();
            path = UrlUtil.removeTrailingSlash(path);

            try
            {
                URL url = new URL("file:/" + path);
                return UrlUtil.getUrlFileName(url);
            }
            catch (MalformedURLException e)
            {
               LogMgr.getUnhandledExceptionLogger().error("getName for file:"+fileUrl+" failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return null;
        }

        return UrlUtil.getUrlFileName(fileUrl);
    }
    
    public String getTypeID()
    {
        return FILE_ARTIFACT_TYPE;
    }


    /**
     * Computed lazily so that callers get a URL even when setUp has not run since deserialization.
     */
    public URL getFullPathUrl()
    {
        if (mURL == null)
        {
            computeFullPathUrl();
        }
        return mURL;
    }
    
    public void setName(String name)	
    {
    	mName = name;
    }

    public Location getLocation() 
    {
		// Directories have no location, so callers must handle null here; a file gets a Location
		// carrying only its URL.
		if  ( isDirectory() ) 
	  		return null;

		Location loc=new Location();
		loc.setUrl(getFullPathUrl());
		return loc;
	}
    
    /**
     * The URL is recomputed only after super.setUp, because resolving mUri needs the project and
     * the web-app flag that the superclass provides.
     */
    public void setUp(IArtifact owner, IRootArtifact root, WebProject project, boolean inWebApp)
    {
        super.setUp(owner, root, project, inWebApp);
        computeFullPathUrl();
    }

    public void setOwner(IArtifact owner)
    {
        super.setOwner(owner);
    }

    public String getUri()
    {
        return mUri;
    }

    public boolean isDirectory()
    {
        return mIsDirectory;
    }

	public File getDefinitionFile()
    {
        // Reads mURL directly rather than calling getFullPathUrl, so it depends on the
        // constructor, setUp or an earlier getFullPathUrl call having filled the field.
        return UrlUtil.getUrlFile(mURL);
    }

    /**
     * compute fullPathUrl for this artifact
     */
    protected void computeFullPathUrl()
    {
        // The URI "./" stands for the project folder itself. Any other URI goes through the folder
        // mapper for web-app files, or is resolved against the project folder otherwise.
        if (mUri.equals("./")) //$NON-NLS-1$
           mURL = getProject().getProjectFolderUrl();
        else
            mURL = isInWebApp() ?
                   getProject().getFolderMapper().resolveUri(mUri) :
                   UrlUtil.resolveUri(getProject().getProjectFolderUrl(), mUri);

        // Matches the no-trailing-slash form the constructor stores, so the same folder yields the
        // same URL on either path.
        mURL = UrlUtil.ensureNoTrailngSlash(mURL);
    }

	public String getDescription()
	{
        // Root artifacts describe themselves by their full URL; all others use their shorter URI.
        String fileUrl = this instanceof IRootArtifact ? getFullPathUrl().toString() : getUri();
        String file = getArtifactDefinition().getTypeName();
        return CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.description.message", file, fileUrl);	 //$NON-NLS-1$
	}

	public boolean isMissing()
    {
        // Checked against the disk on every call, which is why setIsMissing ignores its argument.
        return !new File(getFullPathUrl().getPath()).exists();
    }

    public void setIsMissing(boolean isMissing)
    {
        // do nothing
    }
    
    public boolean isFuzzy()
    {
        return false;
    }

    public void setIsFuzzy(boolean isFuzzy)
    {
        // do nothing
    }

    public ArtifactRef getRef()
    {
        // The reference is built from the definition file. FileArtifactRef uses that file's parent
        // folder as the owner file and the file's name as the name.
        return new FileArtifactRef(getDefinitionFile());
    }

    public boolean equalArtifact(IArtifact artifact)
	{
        // Two file artifacts are equal when their type ids match and their full URLs are equal.
        // The cast assumes that any artifact with this type id implements IFileArtifact.
        return artifact.getTypeID().equals(getTypeID()) &&
    	       ObjectUtil.equalObjects(getFullPathUrl(), ((IFileArtifact) artifact).getFullPathUrl(), true);
	}


    /**
     * default read object implementation. can be overridden by sub classes
     * if needed
     */
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    /**
     * default write object implementaion. can be overridden by sub classes
     * if needed
     */
    public void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();        
    }

    /**
     * @return string containing all the fields of this object.
     * should be used for debugging purposes only.
     */
    public String toString()
    {
        String s = super.toString();
        s += "uri: " + getUri() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
        s += "url: " + getFullPathUrl() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
        s += "is directory: " + mIsDirectory + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    public ArtifactDefinition getArtifactDefinition()
    {
        
        // Both definitions are created on the first call, whichever one is returned.
        if (sDefFolder == null)
        {
            sDefFolder = new ArtifactDefinition(
                    CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.folder.name"), //$NON-NLS-1$
                    FILE_ARTIFACT_TYPE, 
                    ResourceKeys.class.getResource("fldr_obj.gif")); //$NON-NLS-1$
        }   
        if (sDefFile == null)
        {
            sDefFile = new FileArtifactDefinition();
        } 
        // The directory flag chooses the definition. For example, a folder gets the folder name
        // and fldr_obj.gif, while a file gets FileArtifactDefinition.
        return mIsDirectory ? sDefFolder : sDefFile;
    }

	public static class FileArtifactDefinition extends ArtifactDefinition 
	{
	    public FileArtifactDefinition()
	    {
	        super(
	            CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.file.name"), //$NON-NLS-1$
	            FILE_ARTIFACT_TYPE, 
	            ResourceKeys.class.getResource("file_obj.gif")); //$NON-NLS-1$
	    }

	    /**
	     * Picks an icon by file extension, ignoring case: Logo.PNG maps to image.gif, page.htm to
	     * html.gif, and an unlisted extension such as css to file_obj.gif. A path with no
	     * extension, or a null artifact, falls back to the default icon. A non-null artifact must
	     * be a FileArtifact because of the cast.
	     */
	    public URL getIconUrl(IArtifact artifact) 
	    {
	        //fallback. maybe we don't have an artifact instance
	        if (artifact == null)
	            return super.getIconUrl(artifact);
	
	        URL url = ((FileArtifact) artifact).getFullPathUrl();
	        String extension = FileUtil.getFileExtension(url.getPath());
	        if (extension != null)
	        {
	            String uriStr;
	            if (extension.equalsIgnoreCase("gif") || //$NON-NLS-1$
	                    extension.equalsIgnoreCase("jpg") || //$NON-NLS-1$
	                    extension.equalsIgnoreCase("jpeg") || //$NON-NLS-1$
	                    extension.equalsIgnoreCase("png")) //$NON-NLS-1$
	            {
	                uriStr = "image.gif"; //$NON-NLS-1$
	            }
	            else if (extension.equalsIgnoreCase("html") || //$NON-NLS-1$
	                    extension.equalsIgnoreCase("htm")) //$NON-NLS-1$
	            {
	                uriStr = "html.gif"; //$NON-NLS-1$
	            }
	            else if (extension.equalsIgnoreCase("jsp")) //$NON-NLS-1$
	            {
	                uriStr = "jsp_obj.gif"; //$NON-NLS-1$
	            }
	            else if (extension.equalsIgnoreCase("java")) //$NON-NLS-1$
	            {
	                uriStr = "jcu_obj.gif"; //$NON-NLS-1$
	          
	            }
	            else if (extension.equalsIgnoreCase("class")) //$NON-NLS-1$
	            {
	                uriStr = "classf_obj.gif"; //$NON-NLS-1$
	            }
	            else if (extension.equalsIgnoreCase("xml")) //$NON-NLS-1$
	            {
	                uriStr = "generic_xml_obj.gif"; //$NON-NLS-1$
	            }
	            else if (extension.equalsIgnoreCase("jar") || //$NON-NLS-1$
	                     extension.equalsIgnoreCase("zip")) //$NON-NLS-1$
	            {
	                uriStr = "jar_obj.gif"; //$NON-NLS-1$
	            }
	            else
	            {
	                uriStr = "file_obj.gif"; //$NON-NLS-1$
	            }
	            // Every icon name chosen above is resolved against the resource base class.
	            return ResourceKeys.baseClass().getResource(uriStr);
	        }
	            
	        return super.getIconUrl(artifact);
	    }
	}

	/**
	 * informs when was the last time tracked resources of the artifact change
	 */
	public long getLastCollectionDate()
	{
		// isMissing touches the disk, so each call of this method costs a file-system check.
		return (isMissing() || isDirectory()) ? 0 : mLastCollectionDate;
	}
	
	public void setLastCollectionDate(long lastCollectionDate)
	{
		mLastCollectionDate = lastCollectionDate; 
	}
}
