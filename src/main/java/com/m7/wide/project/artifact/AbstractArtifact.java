package com.m7.wide.project.artifact;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.resources.ResourceKeys;
import com.m7.wide.project.artifact.storage.ArtifactPersistable;
import com.m7.wide.storage.PersistableRef;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

/**
 *  Abstract base class for all framework independent artifacts.
 * 
 */
public abstract class AbstractArtifact implements IArtifact
{
    public static final long serialVersionUID = 1L;

    protected String         mName;
    protected Integer        mOwnerId;
    /**
     * Only mName and mOwnerId are serialized. After deserialization the owner, project, web-app
     * flag and persistable ref are empty, and isSetUp() returns false until setUp() runs.
     */
    protected transient IArtifact      mOwner;
    protected transient boolean        mIsInWebApp;
    protected transient WebProject     mProject;

    protected transient PersistableRef mPersistableRef;
    
    
    /**
     *  Constructs an artifact, which has null content.
     *  Not intended for creating new artifacts, but for making artifact classes persistable.
     *  
     *  <br/>It's more convenient to use the other constructor where all properties are initialized.
     *  <br/>Please use the default constructor only with this knowledge.
     *  
     */
    public AbstractArtifact()
    {
        super();
    }

    /**
     *  Constructs an IArtifact instance
     *
     *  @param name the artifact's name
     */
    public AbstractArtifact(String name, IArtifact owner,
            WebProject  poject,boolean isInWebApp)
    {
        // The name must not be null, because hashCode() calls getName().hashCode().
        assert name != null;

        mName       = name;
        mOwner       =owner;
        mIsInWebApp =isInWebApp;
        mProject    =poject;
     }


    /**
     *  Called for disconnected(containedOnly) artifacts so that they can set their references when they are asked to connect.
     *  After that isSetUp() must return true.
     * 
     */
    public void setUp(IArtifact owner, IRootArtifact root, WebProject project, boolean isInWebApp)
    {
        // The project is set before setOwner() runs. A non-null owner must already carry a
        // PersistableRef, since setOwner() reads its unique id.
        mIsInWebApp = isInWebApp;
        mProject    = project;
        setOwner(owner);
    }
    
    public boolean isSetUp()
    {
        // Set-up state depends only on having a project; the owner may legitimately be null for
        // roots.
        return mProject != null;
    }
    
    abstract public String getTypeID();
    abstract public boolean equalArtifact( IArtifact artifact);

    public String getName()
    {
        return mName;
    }


    public String getDisplayName()  {  return mName;  }

    /*
     *  Gets an String with a human readable representation of the artifact
     */
    public String getDescription()
    {
        String type = getArtifactDefinition().getTypeName();
        String uri = null;
        File definitionFile = getDefinitionFile();
        // Inside a web app the folder mapper gives an absolute uri; otherwise the path is shown
        // relative to the project folder. Both branches need mProject to be set.
        if( isInWebApp())
        {
            uri = mProject.getFolderMapper().makeAbsoluteUri( FileUtil.getFileUrl( definitionFile ));
        }
        else
        {
            uri = projectRelative(definitionFile);
        }

        // File artifacts are their own definition, so the "defined in" wording is used only for
        // non-missing artifacts that have a separate definition file.
        boolean useDeFile = !isMissing() && definitionFile != null && !(this instanceof IFileArtifact);

        String key = useDeFile ? "artifact.description.definedin.message" : "artifact.description.message";
        return CoreResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), key, new Object[]{type, getDisplayName(), uri}) ;
   }


    public IArtifact getOwner()
    {
        return mOwner;
    }

    public WebApp getWebApp()
    {
        if( !mIsInWebApp)
         return null;

        // The first web app of the project is used.
        return mProject.getWebApp( 0);
    }

    public boolean isInWebApp()
    {
        return mIsInWebApp;
    }


    /*
     *  Implements IArtifact.getOwnerFileFullPathUrl
     */
    public URL getOwnerFileFullPathUrl()
    {
       IArtifact owner = this.getOwner();

       // The walk starts at the owner, not at this artifact, and stops at the nearest file or root
       // ancestor. A file owner is checked first. The result is null when the chain ends without
       // either.
       while( owner != null)
       {
          if( owner instanceof IFileArtifact)
          {
             return ((IFileArtifact)owner).getFullPathUrl();
          }

          if( owner instanceof IRootArtifact)
          {
             return ((IRootArtifact)owner).getFullPathUrl();
          }

          owner = owner.getOwner();
       }

       return null;
    }

    /**
     *  Implements IArtifact.getRootFullPathUrl
     */
    public URL getRootFullPathUrl()
    {
       IArtifact artifact;

       // The loop has an empty body and only climbs to the topmost owner. That owner is expected
       // to be a root artifact; the cast below fails otherwise.
       for( artifact = this; artifact.getOwner() != null; artifact = artifact.getOwner());

       assert artifact instanceof IRootArtifact;

       return ((IRootArtifact) artifact).getFullPathUrl();
    }
    
    public IRootArtifact getRoot()
    {
       // An artifact without an owner is treated as its own root, so it must implement
       // IRootArtifact.
       if( getOwner() == null)
         return (IRootArtifact) this;
        
       IArtifact artifact;

       for( artifact = this; artifact.getOwner() != null; artifact = artifact.getOwner());

       assert artifact instanceof IRootArtifact;
       return (IRootArtifact) artifact;
       
    }

    public WebProject getProject()
    {
        return mProject;
    }
    
    /*
     *  Gets the persistableRef
     *  
     *  @return null if object is not yet persated
     */
    public PersistableRef getPersistableRef()
    {
        return mPersistableRef;
    }

    /*
     *  Set's  the persistable ref. 
     *  To be called after object is persisted by the persistenceMgr.
     *        
     *  @param ref must be not null and its persistable has to be an ArtifactPersistable
     */
    public void setPersistableRef(PersistableRef ref)
    {
        // mOwnerId is then taken from the persisted data, replacing any value set earlier through
        // setOwner().
        mPersistableRef = ref;
        
        assert mPersistableRef != null && ref.getPersistable() instanceof ArtifactPersistable;
        mOwnerId = ((ArtifactPersistable)ref.getPersistable()).getOwnerId();
    }
    
    /**
     *  Sets the owner and sets the ownerId accordingly. Storage and retrieval mechanism use the ownerId.
     * 
     */
    public void setOwner( IArtifact owner)
    {
        mOwner = owner;
        // The owner id is the owner's persistent unique id, so the owner must be persisted before
        // it is assigned.
        mOwnerId = (owner== null) ? null: owner.getPersistableRef().getUniqueId();
    }
    
    public Integer getOwnerId()
    {
        // Only root artifacts may have no owner id.
        assert mOwnerId != null || this instanceof IRootArtifact;
        return mOwnerId;
    }
    
    /*
     *  Get a list of strings which may be displayed, to give more information about this artifact. 
     * 
     *  @see IArtifact.getDisplayReferences
     */
    public Collection getDisplayReferences()
    {
        return Collections.EMPTY_LIST;
    }

    public String  toString()
    {
        StringBuffer b = new StringBuffer();
        
        b.append( "name:" + getName() + "\n");
        b.append( "type:" + getArtifactDefinition().getTypeName() + "\n");
        b.append( "type id:" + getTypeID() + "\n");
        b.append( "Owner:" + ((mOwner == null) ? "none" : mOwner.getName()) + "\n");
        IRootArtifact root = getRoot();
        b.append( "root:" + (root == null ? "none" : getRoot().getName()) + "\n");
        b.append( "inWebApp?:" + mIsInWebApp + "\n");
        b.append( "isPersisted:" + (mPersistableRef != null) + "\n");
        b.append( "definitionfile:" + projectRelative( getDefinitionFile()) + "\n");
        if( mPersistableRef != null) b.append( "Object Id:" + mPersistableRef.getUniqueId() + "\n");
        b.append( "isMissing:" + isMissing() + "\n");
        
         return b.toString();
    }
    
    @Override
    public boolean equals( Object obj)
    {
        if( obj == null || !(obj instanceof AbstractArtifact))
            return false;
        
        // Equality is delegated to the subclass once the argument is known to be an
        // AbstractArtifact.
        return equalArtifact( (AbstractArtifact) obj);
    }
    
    @Override
    public int hashCode()
    {
        // The owner's hash recurses up the owner chain. Renaming an artifact or changing its owner
        // changes its hash, so it must not happen while the artifact sits in a hashed collection.
        // The shifts below spread the summed bits.
        int h = getTypeID().hashCode()*2 + getName().hashCode() + ((getOwner() == null) ? 0 : getOwner().hashCode());
        
        // intern hash
        h += ~(h << 9);
        h ^=  (h >>> 14);
        h +=  (h << 4);
        h ^=  (h >>> 10);
        return h;
    }
    
    protected String projectRelative( File file)
    {
        if( mProject == null || file == null)
         return (file != null ) ? file.toString() : "unknwon";
        
        return UrlUtil.getRelativePath( mProject.getProjectFolder().toString(), file.toString());
    }
    
} // class AbstractArtifact
