/*
 * Represents the project folder as the root artifact of type "project", whose URI is always "./"
 * and whose name comes from the project when the project has one.
 */
package com.m7.wide.project.artifact;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.resources.ResourceKeys;

import java.net.URL;

/**
 * The root artifact for a project.
 */
public class ProjectArtifact extends FileArtifact implements IRootArtifact {
	public static final long serialVersionUID = 1L;
	private static ArtifactDefinition sDef;
	
	public static final String PROJECT_ARTIFACT_TYPE = "project"; //$NON-NLS-1$

  public ProjectArtifact(WebProject project) {
    	super(project.getProjectFolderUrl(), true, null, project, false);
		// The name set by the superclass is replaced only when the project reports a non-null
		// name.
		if (project.getProjectName() != null) {
			mName = project.getProjectName();
		}
  }
  
  public String getTypeID() {
    return PROJECT_ARTIFACT_TYPE;
  }

  public String getTypeName() {
    return CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.projet.name");
  }

  public String getUri() {
    return "./";   
  }
  
  /**
   * The given URL is not used: the URI is reset to "./" and the full path URL is recomputed from
   * it.
   */
  public void setRootUrl(URL newUrl) {
    mUri = "./";
    computeFullPathUrl();
  }
  
  public ArtifactDefinition getArtifactDefinition() {
    // The definition is built on first use and then shared by all instances, with the folder name
    // message, the "file" type and the folder icon.
    if (sDef == null) {
    	sDef = 
    		new ArtifactDefinition(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.folder.name"), "file", 
    				ResourceKeys.class.getResource("fldr_obj.gif"));
    }
    return sDef;	
  }
}
