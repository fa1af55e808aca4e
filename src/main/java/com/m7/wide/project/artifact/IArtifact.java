package com.m7.wide.project.artifact;

import com.m7.wide.Location;
import com.m7.wide.project.WebProject;
import com.m7.wide.storage.PersistableRef;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;

/**
 * represents an artifact that is stored in the project database
 * This is a light weight object that only contains the minimum amount of information
 * required for the artifact. 
 * More information can be loaded by using one of the sub interfaces:
 *   IRootArtifact
 *   IFileArtifact
 */

public interface IArtifact extends Serializable
{
    /**
     * @return type of this artifact
     */
    String getTypeID();

    /**
     * @return the string identifying this artifact, e.g: ../../hello.html or MyNiceLabel
     */
    String getName();

    /**
     * gets the display name of the artifact.
     * the name is different from uri since uri may contain relative parts:
     * e.g: ../folder/file.html
     * the name of this file is file.html
     * returns null if element (such as crumb) doesn't require a name
     */
    String getDisplayName();
    
    /**
     * provides short human readable description for this artifacts
     */
    String getDescription();
    
    /**
     * @return owning artifact of this artifact
     */
    IArtifact getOwner();
    
    /**
     * Gets id of the owning artifact of this artifact
     * or null if it is top-parent of artifact-tree.
     * <br> This method is overloaded for efficient access when only ID
     * of the owning artifact without loading/preparing owning artifact's data
     */  
    Integer getOwnerId();

    /**
     * @return root of this artifact
     */
    IRootArtifact getRoot();

    /**
     * only used for navigation persistance.
     */
    ArtifactRef getRef();

    /**
     * For FileArtifact, isInWebApp decides whether the uri is resolved through the project's
     * folder mapper or against the project folder.
     */
    WebApp getWebApp();
    boolean isInWebApp();

    /**
     * FileArtifact resolves its URL through the project, so the project must be set by setUp
     * before the URL is computed.
     */
    WebProject getProject();

    URL getOwnerFileFullPathUrl();

    /**
     * @return full url of the file defining the root of this artifact
     */
    URL getRootFullPathUrl();
   
    /**
     * @return true iff the 2 artifacts represent the same object, so that if one was deleted the other must also be. Not 
     * sure this definition is 100% correct it is just another name instead of equals that has a different meaning. 
     */
    boolean equalArtifact(IArtifact artifact);

    void setPersistableRef(PersistableRef ref);
    PersistableRef getPersistableRef();

    /**
     * indicated if this artifact represents a missing artifact.
     * the state of the artifact is not kept in the database.
     * we only read this info (from file system or database) when
     * we know we are going to display the artifact info.
     * see implementation's specific constructors for a list of
     * when this method returns true.
     */
    boolean isMissing();
    /**
     * Implementations may ignore this. FileArtifact derives the missing state from disk and does
     * nothing here.
     */
    void setIsMissing(boolean isMissing);

    /**
     * indicated wether this artifact is a fuzzy artifact from
     * another library/module directory.
     */
    boolean isFuzzy();
    /**
     * FileArtifact is never fuzzy and ignores this setter.
     */
    void setIsFuzzy(boolean isFuzzy);
    /**
     * FileArtifact passes this straight to its superclass.
     */
    void setOwner(IArtifact owner);

    /**
     * initialize this artifact with the given information. this information
     * is generally not persisted due to its size.
     * also performs other set up operations that are not initialization nor
     * restore. 
     */
    void setUp(IArtifact owner, IRootArtifact root, WebProject project, boolean inWebApp);
    
    /**
     * indicated wether this artifact was already set up by the setUp method.
     * e.g. wether initial or restore artifact initialization was performed
     */
    boolean isSetUp();
    
    /**
     * @return a collection of references, which are reference tuples of <IArtifact,Location>
     * of whoever referes to this artifact.
     */
    Collection getDisplayReferences();
    
    /**
     * @return the file on disk defining this artifact  
     */
    File getDefinitionFile();

    /**
     * Get the artifact definition of this artifact type.
     */
    ArtifactDefinition getArtifactDefinition();

    /**
     * Gets the location of the artifact. If the artifact type has no location (such as CSS rules, directories), the 
     * return value is null. Otherwise, returns an instance of com.m7.wide.Location, with at least the URL set. 
     */
	Location getLocation();
}
