/*
 * Adds a source offset and length to an artifact and combines them with the definition file's URL
 * into a Location.
 */
package com.m7.wide.project.artifact;

import com.m7.wide.Location;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An artifact with source location.
 */
public abstract class LocatedArtifact extends Artifact {
	public static final long serialVersionUID = 1L;
  // location information (offset and length)
  private int mOffset;
  private int mLength;
  
  public LocatedArtifact() {
	  // for rebinding purpose
  }

  /**
   * Passes true as the final flag to the Artifact constructor, while the no-argument constructor
   * leaves offset and length at zero.
   */
  public LocatedArtifact(String name, boolean missing, IArtifact owner, File defFile, WebProject project) {
    super(name, missing, owner, defFile, project, true);
  }

  /**
   * Both values are stored as given with no range check, and getLocation copies them unchanged.
   */
  public void setLocation(int offset, int length) {
    mOffset = offset;
    mLength = length;
  }

  public int getOffset() {
    return mOffset;
  }

  public int getLength() {
    return mLength;
  }

  /**
   * Returns null both for a missing artifact and when the definition file cannot be turned into a
   * URL, so callers must check the result.
   */
  public Location getLocation() {
    if (isMissing())
      return null;    
    URL url;
    try {
      url = this.getDefinitionFile().toURL();
    }
    catch (MalformedURLException e) {
      return null;
    }
    Location location = new Location();
    location.setUrl(url);
    location.setOffset(mOffset);
    location.setLength(mLength);
    return location;
  }

  public String toString() {
    String s = super.toString();
    s += "offset:" + mOffset + "\n";
    s += "length:" + mLength + "\n";
    return s;
  }
  
}
