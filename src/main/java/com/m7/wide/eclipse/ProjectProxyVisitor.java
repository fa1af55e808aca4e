/*
 * Adapts Eclipse's resource-proxy walk over a project to an IFileVisitor that works on
 * java.io.File. Linked resources become Files through their resolved location. Other resources
 * have "/<project>" cut from the workspace path and the rest resolved under the project folder.
 * The wrapped visitor decides whether to descend, but descent is allowed only into existing
 * directories, and a null visitor never descends below the project root.
 */
package com.m7.wide.eclipse;

import com.m7.wide.IFileVisitor;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ProjectProxyVisitor implements IResourceProxyVisitor {

	File mProjectFolder;
	String mProjectName;
	IFileVisitor mVisitor;
	IProject mProject;
	int mStartPatternLen;
	
	public ProjectProxyVisitor(IProject project, IFileVisitor visitor) {
		mProject = project;
		mProjectName = project.getName();
		mProjectFolder = project.getLocation().toFile();
		mVisitor = visitor;
		// The length of "/" plus the project name. For example, project "web" gives 4, so
		// "/web/src" becomes "/src" under the project folder and "/web" itself becomes empty.
		mStartPatternLen = mProjectName.length() + 1;
	}
	
	public boolean visit(IResourceProxy proxy) throws CoreException {
		if (proxy == null)
			return false;

		boolean goInto = false;
		File file;
		if (proxy.isLinked()) {
			IResource requestResource = proxy.requestResource ();
			if (requestResource == null)
				return false;
			
			IPath location = requestResource.getLocation ();
			if (location == null)
				return false;
			
			file = location.toFile ();
		}
		else {
			IPath path = proxy.requestFullPath();
			if (path == null)
				return false;

			String pathStr = path.toString();
			if (pathStr == null)
				return false;

			// Strip the leading "/<project>" part to get a path relative to the project folder
			pathStr = pathStr.substring(mStartPatternLen);
			if (pathStr.length() == 0) {
				// Skip project folder - Go into to the project proxies
				return true;
			}
			
			file = new File(mProjectFolder, pathStr.substring(0));
		}
		
		if (mVisitor != null) {
		    goInto = mVisitor.visit(file, proxy.isLinked());
		}
		// A true answer for a plain file or a path that does not exist is turned into false, since
		// only folders have children to visit.
		if (goInto && (file == null || file.isDirectory() == false)) {
			goInto = false;
		}
		
		return goInto;
	}

}
