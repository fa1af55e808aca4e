package com.m7.wide.project.artifact;

/**
 * This interface is implemented by artifacts that can compare if two artifacts have similar content.
 */
public interface ContentComparable
{
	/**
	 * Compares content only, unlike equalArtifact, which decides whether two artifacts are the
	 * same object.
	 */
	boolean sameContent(IArtifact artifact);

}
