/*
 * Declares the contract for managing file artifacts: adding and updating them, looking one up by
 * its File, reaching the project and web-app root artifacts, collecting document and web.xml
 * artifacts into caller-supplied file sets while reporting to an ITaskProgress, and updating an
 * artifact's collection date.
 */
package com.m7.wide.project.artifact;

import com.m7.wide.ITaskProgress;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.Set;

public interface IFileArtifactMgr {

	public void addFileArtifact(IFileArtifact iFileArtifact) throws ArtifactException ;

	public void updateFileArtifact(IFileArtifact fileArtifact) throws ArtifactException ;

	public IFileArtifact getFileArtifact(File file) throws ArtifactException ;

	public ProjectArtifact getProjectArtifact() ;

	public void collectDocumentArtifacts(Set<File> filesSet, IFileArtifact documentArtifact, boolean collectDependentArtifacts,
		ITaskProgress progress, Set<File> collectedArtifactFiles) throws ArtifactException;

	public boolean collectWebXml(Set<File> filesSet, Set<File> collectedArtifactFiles, WebAppArtifact webAppArtifact, ITaskProgress progress) throws ArtifactException;

	public WebAppArtifact getWebAppArtifact(WebApp webApp) throws ArtifactException;
	public void updateCollectionDate(IFileArtifact fileArtifact);
}
