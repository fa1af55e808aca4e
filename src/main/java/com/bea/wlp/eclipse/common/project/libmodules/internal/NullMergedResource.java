/*
 * Stands in where no merged resource exists: every query returns null, false, empty or the project
 * type, and all instances are interchangeable.
 */
package com.bea.wlp.eclipse.common.project.libmodules.internal;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IActionFilter;

/**
 * Placeholder IMergedResource with no underlying resource or files; it reports itself as a project.
 */
public class NullMergedResource implements IMergedResource, IActionFilter {
	public NullMergedResource() {
	}

	public Object getAdapter(Class adapter) {
		return null;
	}
	
	public File[] getUnderlyingFiles() {
		return new File[0];
	}
	
	public File getUnderlyingFile() {
		return null;
	}
	
	public IResource getUnderlyingResource(boolean includeFromLibs) {
		return null;
	}
	
	public IResource getUnderlyingResource() {
		return null;
	}
	
	public boolean exists() {
		return false;
	}
	
	public boolean isResource() {
		return false;
	}
	
	public IMergedContainer getProject() {
		return null;
	}
	
	public IMergedContainer getParent() {
		return null;
	}
	
	public Type getType() {
		return Type.PROJECT;
	}
	
	public IPath getProjectRelativePath() {
		return null;
	}
	
	public String getName() {
		return "";
	}
	
	/**
	 * Answers action filters as a read-only, invalid, missing resource: readOnly, matched ignoring
	 * case, holds only for true; valid and exists hold only for false; any other attribute never
	 * matches.
	 */
	public boolean testAttribute(Object target, String name, String value) {
		if ("readOnly".equalsIgnoreCase(name)) {
			return "true".equals(value);
		}
		if (name.equals("valid") || name.equals("exists")) {
			return "false".equals(value);
		}
		return false;
	}
	
	public boolean isValid() {
		return false;	
	}
	
	@Override
	public boolean equals(Object o) {
		// Every NullMergedResource equals every other, which the constant hash code keeps
		// consistent.
		return o instanceof NullMergedResource;
	}
	
	@Override
	public int hashCode() {
		return 1;
	}
}
