/*
 * Represents a named type owned by the project artifact. Its location comes from a marker in the
 * first web app, and its display name, description and TypeArtifactRef are all derived from the
 * name.
 */
package com.m7.wide.project.artifact;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.Location;
import com.m7.wide.Marker;
import com.m7.wide.project.artifact.resources.ResourceKeys;

import java.io.File;

/**
 * A project artifact that represents a type defined in a java source file.
 */
public class TypeArtifact extends Artifact {
	public static final long serialVersionUID = 1L;
  public static final String TYPE_ID = "object-type"; //$NON-NLS-1$

	private static ArtifactDefinition sDef;
	
  public TypeArtifact() {
  	// for rebinding purpose
  }

  /**
   * The project artifact is passed as the owner, which getRef later relies on when it casts the
   * owner back.
   */
  public TypeArtifact(String name, boolean missing, File file, ProjectArtifact project) {
    super(name, missing, project, file, project.getProject(), false);
  }

  public Location getLocation() {
  	// Asks web app 0 for the marker keyed by the type's full name; without a marker there is no
  	// location.
  	Marker marker = getProject().getWebApp(0).getTypeMarker(getName());
  	if (marker == null)
      return null;
    else
      return marker.getLocation();
  }

  public ArtifactDefinition getArtifactDefinition() {
    if (sDef == null) {
    	// Built on first call and then shared by every TypeArtifact.
    	sDef  = new ArtifactDefinition(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.type.name"), TYPE_ID, 
               ResourceKeys.class.getResource("class_obj.gif"));
    }
    return sDef;
  }

  public String getDisplayName() {
    String typeName = getName();
    // Keeps the text after the last dot and turns '$' into '.', so "a.b.Outer$Inner" becomes
    // "Outer.Inner"; a name with no dot only has '$' replaced.
    int dotIndex = typeName.lastIndexOf('.');
    if (dotIndex >= 0)
      typeName = typeName.substring(dotIndex + 1);
    return typeName.replace('$', '.');
  }
  
  public String getDescription() {
    String type = getArtifactDefinition().getTypeName();
  	return CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.description.message", new Object[] {type, getName()});
  }
  
  public ArtifactRef getRef() {
    // The cast holds because the constructor sets the project artifact as the owner.
    ProjectArtifact projectArtifact = (ProjectArtifact) getOwner();
    return new TypeArtifactRef(projectArtifact, getName());
  }

}
