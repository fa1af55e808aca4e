package com.bea.wlp.eclipse.common.project.libmodules;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * A merged container combines the members of a workspace container with the matching
 * folders inside the library module roots.
 */
public interface IMergedContainer extends IMergedResource {
	/**
	 * Parallel to getUnderlyingFiles(): entry i is the library module whose root supplied file i.
	 */
	public LibraryModuleRef[] getLibraryModuleRoots();
	
	public IMergedResource[] getChildren();
	public IMergedResource findByPath(IPath path);
	public IMergedResource findByName(String fileName); // search for an immediate file, or folder
	public IMergedResource find(IResource resource);
	public IMergedResource find(File filePath);
	
	/**
	 * Returns every immediate file with this name, one per backing source, with no merging.
	 */
	public IMergedFile[] findAllFiles(String fileName);
}
