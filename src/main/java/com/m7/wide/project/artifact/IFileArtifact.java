package com.m7.wide.project.artifact;

import java.net.URL;

/**
 * represents an artifact that is based on a file and is stored in the project database.
 * This is a light weight object that only contains the minimum amount of information
 * required for the artifact. 
 * More information can be loaded by using the IRootArtifact interface.
 */

public interface IFileArtifact extends IArtifact
{
    /**
     * FileArtifact returns this without a trailing slash and computes it on first use.
     */
    URL getFullPathUrl();
    String getUri();
    boolean isDirectory();
    /**
     * In FileArtifact this changes only the name; the uri and URL stay as they are.
     */
    void setName(String name);

    /**
     * informs when was the last time tracked resources of the artifact change
     */
    long getLastCollectionDate();
    void setLastCollectionDate(long lastCollectionDate);

}
