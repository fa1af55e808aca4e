package com.m7.wide.project.artifact;

import java.io.File;

/**
 * interface of a file artifact factory
 */
public interface IFileArtifactFactory
{
	/**
	 * creates a file artifact based on the given file. 
	 */
	IFileArtifact createFileArtifact(File file, boolean isDirectory, IFileArtifact owner) throws ArtifactException;

	/**
	 * returns a file artifact based on the given file, an artifact is created
	 * if it does not already exist
	 */
	IFileArtifact ensureFileArtifact(File file, boolean isDirectory) throws ArtifactException;
}
