package com.bea.wlp.eclipse.common.project.libmodules;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * A resource that is backed by a workspace resource, by files in library module roots, or both.
 */
public interface IMergedResource extends IAdaptable {
	public static enum Type {
		FILE(IResource.FILE),
		FOLDER(IResource.FOLDER),
		PROJECT(IResource.PROJECT);
		
		private int resType;

		Type(int resType) {
			this.resType = resType;
		}
		
		public int getResourceType() {
			return resType;
		}
	}
	
	public String getName();
	public IPath getProjectRelativePath();
	public Type getType();
	
	public IMergedContainer getParent();
	public IMergedContainer getProject();
	
	public boolean isResource();
	public boolean exists();
	public IResource getUnderlyingResource();
	/**
	 * With true, a resource found only in library roots gets a workspace handle at its
	 * project-relative path, and that handle need not exist.
	 */
	public IResource getUnderlyingResource(boolean includeFromLibs);
	public File getUnderlyingFile();
	public File[] getUnderlyingFiles();
    
    public boolean isValid();	// has an underlying resource or at least one underlying file
}
