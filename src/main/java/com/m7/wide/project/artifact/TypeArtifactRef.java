package com.m7.wide.project.artifact;

import com.m7.wide.WideEnv;
import com.m7.wide.project.WebProject;

import java.io.File;

/**
 * The reference for a type artifact that represents a type defined in a source
 * file.
 */
public class TypeArtifactRef extends ArtifactRef {

  // The name of the type that is referred to
  private String mTypeName;

  /**
   *
   * @param prjArtifact    The project in which the reference is defined
   * @param typeName       The name of the type that is referred to
   */
  public TypeArtifactRef(ProjectArtifact prjArtifact, String typeName) {
    super(prjArtifact, TypeArtifact.TYPE_ID, null, typeName);
    mTypeName = typeName;
  }

  /**
   * The artifact is marked missing when the host project manager finds no file for the type. The
   * owner must be a ProjectArtifact; the assert checks this only when assertions are on.
   */
  public IArtifact createArtifact(IArtifact owner, WebProject project, boolean isInWebApp) {
    assert owner instanceof ProjectArtifact;
    File typeFile = WideEnv.getEnv().getHostProjectMgr().getTypeLocation(project.getProjectFolder(), mTypeName);
    return new TypeArtifact(mTypeName, typeFile == null, typeFile, (ProjectArtifact) owner);
  }

}
