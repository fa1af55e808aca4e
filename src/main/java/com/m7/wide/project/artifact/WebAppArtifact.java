/*
 * Represents the web application root: a file artifact at the project's local root URL, of type
 * "webApp", with URI "/".
 */
package com.m7.wide.project.artifact;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.resources.ResourceKeys;

public class WebAppArtifact extends FileArtifact implements IRootArtifact {
	public static final long serialVersionUID = 1L;
	public static final String WEBAPP_ARTIFACT_TYPE = "webApp"; //$NON-NLS-1$
	
	public WebAppArtifact(WebProject project) {
		super(project.getFolderMapper().getLocalRootUrl(), true, null, project, true);
	}

	public String getTypeID() {
		return WEBAPP_ARTIFACT_TYPE;
	}

	public String getTypeName() {
		return CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.webapp.name"); //$NON-NLS-1$
	}
	
	public String getDisplayName() {
		// Appends a space and a localized suffix to the inherited name, so "site" becomes "site "
		// followed by the resolved addition text.
		String name = super.getDisplayName();
		String addition = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "webapp.display.addition"); //$NON-NLS-1$
		return name + " " + addition; //$NON-NLS-1$
	}
	
  public String getUri() {
    return "/";   
  }

}
