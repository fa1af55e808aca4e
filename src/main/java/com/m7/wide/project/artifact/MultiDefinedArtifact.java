package com.m7.wide.project.artifact;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for artifacts which represent reusable
 * types, such as an object type or an aspect. All references to such types
 * are distinguished based on the name, so all references in a
 * project to a type with a given name resolve to the same type.
 */
public abstract class MultiDefinedArtifact extends AbstractArtifact implements IMultiDefinedArtifact {
	public static final long serialVersionUID = 1L;
  /**
   * @param name            The name of the artifact
   * @param projectArtifact The project artifact that owns this artifact
   */
  public MultiDefinedArtifact(String name, ProjectArtifact projectArtifact) {
   	// The project artifact and its project are both taken from the given argument, so it must not
   	// be null.
   	super(name, projectArtifact, projectArtifact.getProject(), false);
  }

  public MultiDefinedArtifact() {
  	// for rebinding purpose
  }
  
  /**
   * A duplicate owner is ignored, so each owner appears at most once in the list.
   */
  public void addOwner(IArtifact owner) {
    if (!mOwnerList.contains(owner))
      mOwnerList.add(owner);
  }

  public void removeOwner(IArtifact owner) {
    if (mOwnerList.contains(owner))
      mOwnerList.remove(owner);
  }

  public void removeAllOwners() {
    mOwnerList.clear();
  }

  /**
   * Returns the live list, so changes made through it change this artifact's owners.
   */
  public List getOwners() {
    return mOwnerList;
  }

  public void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }

  
  public void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }


  /**
   * Transient, so the owners are not written out with the artifact.
   */
  transient List mOwnerList = new ArrayList();
  static final int CURRENT_VERSION = 1;
  protected int mVersion = CURRENT_VERSION;
}
