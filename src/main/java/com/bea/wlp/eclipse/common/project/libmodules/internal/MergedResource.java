/*
 * Holds the state shared by merged files and folders: a parent link, an optional workspace
 * resource and the library files behind it. Names and project-relative paths are derived lazily by
 * walking parent links, and equals and hashCode depend on type, project and that path, not on
 * which source backs the resource.
 */
package com.bea.wlp.eclipse.common.project.libmodules.internal;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public abstract class MergedResource implements IMergedResource {
	private IMergedContainer parent;
	protected IResource resource;
	protected File[] files;
	protected Type type;
	private IPath projRelPath = null;
	private String name = null;
	
	protected MergedResource(IMergedContainer parent, Type type, IResource resource, File...files) {
		this.parent = parent;
		
		assert(type != null): "null type";
		
		// At least one backing source is required; a null files argument then becomes an empty
		// array, so getUnderlyingFiles never returns null.
		if (resource == null && (files == null || files.length <= 0)) throw new InternalError("resource is null and files are null or empty");
		
		this.type = type;
		this.resource = resource;
		
		if (files == null) files = new File[0];
		this.files = files;
	}
	
	public boolean isValid() {
		return getUnderlyingResource() != null ||
			   getUnderlyingFiles().length > 0;
	}
	
	/**
	 * Cached on first use: a project uses its project's name, a workspace resource its own name,
	 * and a library-only one the name of its first file.
	 */
	public String getName() {
		if (name == null) {
			if (getType() == Type.PROJECT) {
				name = getUnderlyingResource().getProject().getName();
			} else if (isResource()) {
				name = getUnderlyingResource().getName();
			} else {
				name = getUnderlyingFile().getName();
			}
		}
		return name;
	}
	
	public Type getType() {
		return type;
	}
	
	public IMergedContainer getParent() {
		return parent;
	}
	
	public IMergedContainer getProject() {
		// A container may itself be the project, so the walk starts here; a file starts at its
		// parent.
		IMergedContainer res = this instanceof IMergedContainer ? (IMergedContainer)this : getParent();
		while (res != null) {
			if (res.getType() == Type.PROJECT) return res;
			res = res.getParent();
		}
		return null;
	}
	
	/**
	 * Collects names from this node up to but excluding the project and appends them in reverse,
	 * so file b.xml in folder a gives a/b.xml; the result is cached.
	 */
	public IPath getProjectRelativePath() {
		if (getType() == Type.PROJECT) return null;
		if (projRelPath == null) {
			List<String> paths = new ArrayList<String>();
			IMergedResource res = this;
			while (res != null && res.getType() != Type.PROJECT) {
				paths.add(res.getName());
				res = res.getParent();
			}
			Collections.reverse(paths);
			
			IPath path = new Path("");
			for (String part : paths) {
				path = path.append(part);
			}
			projRelPath = path;
		}
		return projRelPath;
	}
	
	public boolean isResource() {
		return resource != null;
	}
	
	public boolean exists() {
		if (isResource()) {
			return getUnderlyingResource().exists();
		}
		for (File f : getUnderlyingFiles()) {
			if (f.exists()) return true;
		}
		return false;
	}
	
	public IResource getUnderlyingResource() {
		return resource;
	}
	
	/**
	 * For a library-only file or folder, builds a handle in the project at the same
	 * project-relative path, which need not exist; projects and the false case give null.
	 */
	public IResource getUnderlyingResource(boolean ignoreIsResource) {
		if (isResource()) return resource;
		if (ignoreIsResource && getProject() != null) {
			IResource projectRes = getProject().getUnderlyingResource();
			if (!(projectRes instanceof IContainer)) return null;
			
			if (getType() == Type.FILE) {
				return ((IContainer)projectRes).getFile(getProjectRelativePath());
			} else if (getType() == Type.FOLDER) {
				return ((IContainer)projectRes).getFolder(getProjectRelativePath());
			}
		}
		return null;
	}
	
	public File getUnderlyingFile() {
		File[] files = getUnderlyingFiles();
		return files != null && files.length > 0 ? files[0] : null;
	}
	
	public File[] getUnderlyingFiles() {
		return files;
	}
	
	public Object getAdapter(Class adapter) {
		if (adapter == IResource.class) return getUnderlyingResource();
		if (adapter == File.class) return getUnderlyingFile();
		if (adapter == File[].class) return getUnderlyingFiles();
		
		Object o = Platform.getAdapterManager().getAdapter(this, adapter);
		if (o != null) return o;
		return null;
	}

	@Override
	public int hashCode() {
		IPath path = getProjectRelativePath();
		// Projects have no path, so they hash by name, as the equals branch that compares names
		// does.
		if (path == null) return getName().hashCode();
		return path.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof IMergedResource) {
			IMergedResource r = (IMergedResource)o;
			// The backing source is not compared, so a workspace folder and a library folder at
			// the same path are equal; two projects have null paths and compare by name.
			if (getType() == r.getType() && (getType() == Type.PROJECT || getProject().equals(r.getProject()))) {
				IPath path1 = getProjectRelativePath();
				IPath path2 = r.getProjectRelativePath();
				if (path1 == null && path2 == null) return FileHelper.filePathEquals(getName(), r.getName());
				return FileHelper.filePathEquals(path1, path2);
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(super.toString());
		buf.append('[').append(getName());
		buf.append(",type=").append(getType().toString());
		if (getType() != Type.PROJECT) buf.append(",path=" + getProjectRelativePath());
		return buf.append(']').toString();
	}
}
