/*
 * Declares an artifact with an owner list whose owners can be added, removed, cleared and read.
 */
package com.m7.wide.project.artifact;

import java.util.List;

public interface IMultiDefinedArtifact extends IArtifact {

  public void addOwner(IArtifact owner);

  public void removeOwner(IArtifact owner);

  public void removeAllOwners();

  public List getOwners();

}
