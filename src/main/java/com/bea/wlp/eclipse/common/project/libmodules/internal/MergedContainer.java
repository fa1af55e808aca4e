/*
 * Presents a folder or project as the union of a workspace container and the same-named folders
 * under each library module root. The roots array stays parallel to the library module array, so
 * root i belongs to module i, and children carry those roots down one name level. Listings are
 * rebuilt on every call, and lookups by name, path, resource or file walk those listings.
 */
package com.bea.wlp.eclipse.common.project.libmodules.internal;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedFile;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.m7.wide.LogMgr;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class MergedContainer extends MergedResource implements IMergedContainer {
	private static final ResourceLoader _resourceLoader = new ResourceLoader(MergedContainer.class);

	/**
	 * Parallel to the underlying files: entry i is the library module whose root folder is
	 * files[i].
	 */
	private LibraryModuleRef[] libMods;
	
	public MergedContainer(IMergedContainer parent, Type type, IContainer resource, LibraryModuleRef[] libMods, File[] roots) {
		super(parent, type, resource, roots);
		// Roots and modules must both be null or have equal length, because children pair files[i]
		// with libMods[i]; for example 2 modules with 3 roots throws.
		if (roots == null && libMods != null ||
				roots != null && libMods == null ||
				roots != null && libMods != null && roots.length != libMods.length) {
			throw new IllegalArgumentException("Mismatched library modules (" + (libMods != null ? String.valueOf(libMods.length) : "null") + ") " +
					"and root folders (" + (roots != null ? String.valueOf(roots.length) : "null") + ")");
		}
		this.libMods = libMods;
	}
	
	public MergedContainer(IMergedContainer parent, IContainer resource, LibraryModuleRef[] libMods, File[] roots) {
		this(parent, Type.FOLDER, resource, libMods, roots);
	}
	
	public LibraryModuleRef[] getLibraryModuleRoots() {
		return libMods;
	}
	
	public IContainer getUnderlyingContainer() {
		return (IContainer)getUnderlyingResource();
	}
	
	/**
	 * Workspace members are added before library entries, and the set merges entries that
	 * MergedResource.equals treats as equal (same type, project and path), so a workspace copy
	 * hides same-named library copies, and the first root listing a name wins among libraries.
	 */
	public IMergedResource[] getChildren() {
		Set<IMergedResource> results = new LinkedHashSet<IMergedResource>();
    	IContainer container = getUnderlyingContainer();
    	File[] curRoots = getUnderlyingFiles();
    	LibraryModuleRef[] curLibMods = getLibraryModuleRoots();
    	
    	if (container != null && container.isAccessible()) {
    		try {
    			IResource[] children = container.members(false);
    			if (children != null) {
	        		for (IResource child : children) {
	        			if (child instanceof IContainer) {
	        				
	            			// Keeps one slot per root, even for roots that are null or lack this
	            			// folder, so the array stays aligned with curLibMods; a missing folder
	            			// just lists nothing later.
	            			File[] newRoots = new File[curRoots != null ? curRoots.length : 0];
	            			for (int i = 0; i < newRoots.length; i++) {
	            				if (curRoots[i] != null) newRoots[i] = new File(curRoots[i], child.getName());
	            			}	        			
	        				results.add(new MergedContainer(this, (IContainer)child, curLibMods, newRoots));
	        			} else {
	        				results.add(new MergedFile(this, child));
	        			}
	        		}
    			}
    		} catch (CoreException ex) {
    			LogMgr.getUnhandledExceptionLogger().warn(_resourceLoader.resource("unableToGetChildren", 
    					new Object[] { container.getFullPath() }), ex);
    		}
    	}
    	
    	if (curRoots != null) {
    		for (int i = 0; i < curRoots.length; i++) {
    			File root = curRoots[i];
    			if (root != null) {
    				File[] children = root.listFiles();
    				if (children != null) {
    					for (File child : children) {
    	        			if (child.isDirectory()) {
    	            			File[] newRoots = new File[curRoots != null ? curRoots.length : 0];
    	            			for (int j = 0; j < newRoots.length; j++) {
    	            				if (curRoots[j] != null) newRoots[j] = new File(curRoots[j], child.getName());
    	            			}
    	        				// A library-only folder has no workspace resource; its roots are
    	        				// every current root extended by the name, not just root i, so the
    	        				// same folder in other libraries is merged in.
    	        				results.add(new MergedContainer(this, null, curLibMods, newRoots));
    	        			} else {
    	        				// The file is tagged with the module at the same index as the root
    	        				// it came from.
    	        				results.add(new MergedFile(this, curLibMods[i], child));
    	        			}
    				    }
    				}
    			}
    		}
    	}
    	
    	try {
    		return results.toArray(new IMergedResource[results.size()]);
    	} finally {
    		results.clear();
    	}
    }

	/**
	 * Resolves one segment at a time through findByName; an empty path returns this, and stepping
	 * through a file yields null.
	 */
	public IMergedResource findByPath(IPath path) {
		IMergedResource res = this;
		for (String part : path.segments()) {
			if (!(res instanceof IMergedContainer)) return null;
			res = ((IMergedContainer)res).findByName(part);
			if (res == null) return null;
		}
		return res;
	}
	
	public IMergedResource findByName(String fileName) {
		for (IMergedResource child : getChildren()) {
			// Returns the first match in getChildren order, so a workspace entry wins over a
			// library one with the same name.
			if (FileHelper.filePathEquals(fileName, child.getName())) return child;
		}
		return null;
	}
	
	/**
	 * Depth-first search that compares only workspace-backed children with the resource, listing
	 * each subtree as it descends.
	 */
	public IMergedResource find(IResource res) {
		if (res == null) return null;
		if (res.equals(getUnderlyingResource())) return this;
		for (IMergedResource child : getChildren()) {
			if (child.isResource() && res.equals(child.getUnderlyingResource())) return child;
			if (child instanceof IMergedContainer) {
				IMergedResource possibleChild = ((IMergedContainer)child).find(res);
				if (possibleChild != null) return possibleChild;
			}
		}
		return null;
	}
	
	/**
	 * Matches the files backing each node; a folder holds one path per library root, so any of
	 * them finds it, while workspace-only files carry no files and are never found here.
	 */
	public IMergedResource find(File file) {
		if (file == null) return null;
		for (File f : getUnderlyingFiles()) {
			if (file.equals(f)) return this;
		}
		for (IMergedResource child : getChildren()) {
			for (File f : child.getUnderlyingFiles()) {
				if (file.equals(f)) return child;
			}
			if (child instanceof IMergedContainer) {
				IMergedResource possibleChild = ((IMergedContainer)child).find(file);
				if (possibleChild != null) return possibleChild;
			}
		}
		return null;
	}
	
	/**
	 * Unlike getChildren nothing is merged: the workspace file and every library file with the
	 * name are all returned, which lets isLibraryModuleOverride count copies.
	 */
	public IMergedFile[] findAllFiles(String fileName) {
		List<IMergedFile> files = new LinkedList<IMergedFile>();
    	IContainer container = getUnderlyingContainer();
    	if (container != null && container.isAccessible()) {
    		try {
    			IResource[] children = container.members();
    			if (children != null) {
	        		for (IResource child : children) {
	        			if (FileHelper.filePathEquals(fileName, child.getName()) && child instanceof IFile) {
	        				files.add(new MergedFile(this, child));
	        			}
	        		}
    			}
    		} catch (CoreException ex) {
    			LogMgr.getUnhandledExceptionLogger().warn(_resourceLoader.resource("unableToGetChildren", 
    					new Object[] { container.getFullPath() }), ex);
    		}
    	}

    	File[] roots = getUnderlyingFiles();
    	LibraryModuleRef[] curLibMods = getLibraryModuleRoots();		
    	if (roots != null) {
    		for (int i = 0; i < roots.length; i++) {
    			File root = roots[i];
    			if (root != null) {
    				File[] children = root.listFiles();
    				if (children != null) {
    					for (File child : children) {
    	        			if (FileHelper.filePathEquals(fileName, child.getName()) && child.isFile()) {
    	        				files.add(new MergedFile(this, curLibMods[i], child));
    	        			}
    				    }
    				}
    			}
    		}
    	}    	
    	try {
    		return files.toArray(new IMergedFile[files.size()]);
    	} finally {
    		files.clear();
    	}	
	}
}
