/*
 * Locates the folder inside a project that holds its deployable content. getWebContentDir first
 * asks the project's WebProject folder mapping for the web root. If that yields nothing, it falls
 * back to getRootContentDir, which reads the root folder of the WTP virtual component.
 * getRootContentDir caches its answers per project path under a single lock shared by all callers.
 */
package com.m7.wide.project.libmodules;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.StructureEdit;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;


class ProjectHelper {

    public static final IContainer getWebContentDir(IProject project) {
        IContainer container = null;
        container = getWebAppRootContainer(project);
        if (container == null) {
            container = getRootContentDir(project);
        }
        return container;
    }


    /**
     * Returns null when the project has no local location, has no WebProject, the relative URI
     * cannot be formed, or a ConfigException or IllegalArgumentException is raised;
     * getWebContentDir then falls back to the component root.
     */
    public static IContainer getWebAppRootContainer(IProject project) {
        IPath projectPath = project.getLocation();
        if (projectPath == null) {
            return null;
        }
        File projectFolder = projectPath.toFile();
        try {
            WebProject web = ProjectManager.getProjectManager().getProject(projectFolder, true);
            if (web == null) {
                return null;
            }
            URL url = web.getFolderMapper().getLocalRootUrl();
            String relativeUri = null;

            try {
                relativeUri = web.getFolderMapper().makeRelative(projectFolder.toURL(), url);
            } catch (MalformedURLException mue) {
                LogMgr.getUnhandledExceptionLogger().warn(mue);
            }

            if (relativeUri == null) {
                return null;
            }

            // A relative URI of ./ means the web root is the project folder itself; mapping it to
            // / gives a root path, so the project is returned.
            if ("./".equals(relativeUri)) {
                relativeUri = "/";
            }

            IPath webContainerPath = Path.fromOSString(relativeUri);
            IContainer container = null;

            if (webContainerPath != null) {

                if (webContainerPath.isRoot() || webContainerPath.isEmpty()) {
                    container = project;
                } else {
                    container = (IContainer) project.getFolder(webContainerPath);
                }
            }

            return container;

        } catch (ConfigException ce) {
            LogMgr.getUnhandledExceptionLogger().warn(ce.getMessage(), ce);
            return null;
        } catch (java.lang.IllegalArgumentException iae) {
            LogMgr.getUnhandledExceptionLogger().warn(iae.getMessage(), iae);
            return null;
        }
    }
    
	/**
	 * Maps a project's full path to its content folder; a null value is a cached answer meaning
	 * the component has no root folder.
	 */
	private static HashMap<String,IContainer> rootContentDirCache = new HashMap<String,IContainer>();
	private static Object rootContentDirLock = new Object();

	private static final int MAX_ATTEMPTS = 5;

	public static final IContainer getRootContentDir(IProject project) {
		
		String projKey = project.getFullPath().toString();

		synchronized(rootContentDirLock) {
	
			IContainer contentDir = null;
			boolean validCachedCopy = false;
			// A cached folder that no longer exists is evicted and looked up again, while a cached
			// null is kept as it is.
			if (rootContentDirCache.containsKey(projKey)) {
				contentDir = rootContentDirCache.get(projKey);
				validCachedCopy = (contentDir == null) ||
                                  ((contentDir != null) && contentDir.exists());
				if (!validCachedCopy) {
					rootContentDirCache.remove(projKey);
				}
			}
			if (!validCachedCopy) {
				StructureEdit moduleCore = null;
				boolean found = false;
				// Makes up to MAX_ATTEMPTS tries; if none finds a component and folder, nothing is
				// cached, so the next call tries again.
				for (int i=0; !found && i < MAX_ATTEMPTS; i++) {
					try {
						try {
							// The write handle is obtained on each try and disposed in the finally
							// block; a failure to obtain it is ignored and the lookup goes on.
							moduleCore = StructureEdit.getStructureEditForWrite(project);
						} catch (Exception e) {
						}
						IVirtualComponent component = ComponentCore.createComponent(project);
						if (component != null) {
							IVirtualFolder rootFolder = component.getRootFolder();
							try {
								contentDir = rootFolder != null ? rootFolder.getUnderlyingFolder() : null;
								rootContentDirCache.put(projKey, contentDir);
								found = true;
							} catch (IllegalArgumentException iae) {
							}
						}
					} finally {
						if (moduleCore != null) {
							moduleCore.dispose();
						}
					}
				}
			}
			return contentDir;
		}
	}
}
