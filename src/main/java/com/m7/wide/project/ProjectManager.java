/*
 * Keeps a single registry of open web projects, keyed by project folder, and connects it to the
 * host IDE's project manager. Folders that hold a project settings file are loaded into WebProject
 * instances, while file, type and batch events from the host are fanned out to the projects they
 * concern. Artifact loading for each project is returned as a Runnable and either run in place,
 * posted to the Swing event thread, or, while startup is still running, queued in mRunnableList.
 * That queue is then drained one runnable at a time, with each callback to runnableFinished
 * releasing the next one. Every access to the project map is synchronized on the map itself.
 */
package com.m7.wide.project;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.BatchModificationsListener;
import com.m7.wide.ConfigException;
import com.m7.wide.EnvFileListener;
import com.m7.wide.EnvProjectListener;
import com.m7.wide.EnvTypeListener;
import com.m7.wide.FileEvent;
import com.m7.wide.HostProjectMgr;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LogMgr;
import com.m7.wide.ProjectEvent;
import com.m7.wide.WideEnv;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

public class ProjectManager implements EnvFileListener, EnvTypeListener, BatchModificationsListener {

	/**
	 * Path of the settings file, relative to the project folder; a folder counts as a project only
	 * if this file or the fallback below exists.
	 */
	public static final String PROJECT_FILE_NAME = ".settings/com.bea.workshop.project";
	private static final String OLD_PROJECT_FILE_NAME = ".settings/com.bea.workshopstudio";

	/**
	 * Created during class initialization, before mLogger further down is assigned, so the
	 * constructor must not log.
	 */
	static private ProjectManager sInstance = new ProjectManager();

	/**
	 * Maps each project folder File to its WebProject; lookups depend on File.equals, so the same
	 * folder given through a different path form is treated as a separate key.
	 */
	private Map mProjectMap;
	private ArtifactQueue mArtifactQueue;
    /**
     * Holds artifact-load runnables deferred during startup; every access locks the list itself.
     */
    private final List mRunnableList = new LinkedList();
    /**
     * Stays true until the open-project loop in startup finishes, including when that loop throws,
     * and while it is true loads are deferred instead of posted.
     */
    private boolean mIsStartingUp = true;

	private ProjectManager() {
		mProjectMap = new HashMap();
		mArtifactQueue = new ArtifactQueue();
	}

	/**
	 * Listeners are registered before the early returns, so events are still received when the
	 * host reports no open projects. After the loop, if loads were deferred, all editors are
	 * closed and only the first runnable is dispatched; the rest wait for runnableFinished.
	 */
	public void startup() {
	    HostProjectMgr mgr = WideEnv.getEnv().getHostProjectMgr();
		startListening();
		if(mgr == null) {
			return;
		}
		try {
    		List openProjectList = mgr.getOpenProjectsLocation();
    		if(openProjectList == null || openProjectList.size() == 0) {
    			return;
    		}

    		Iterator iter = openProjectList.iterator();
    		while(iter.hasNext()) {
        		File pFile = (File) iter.next();
                projectOpened(new ProjectEvent(pFile, mgr.getProjectName(pFile), ProjectEvent.PROJECT_OPENED, false));
    			EventListener[] listeners = mgr.getEnvProjectListeners();
                // Extra project-opened notifications go out only when the host IDE name matches
                // this value; a failing listener is logged and does not stop the rest.
                if("eclipse".equals(WideEnv.getEnv().getHostIdeName()) && listeners != null) {
                	for(int i = 0;i < listeners.length; i++) {
                		EnvProjectListener l = (EnvProjectListener) listeners[i];
                		try {
                			l.projectOpened(new ProjectEvent(pFile, mgr.getProjectName(pFile), ProjectEvent.PROJECT_OPENED, false));
                		}
                		catch(Throwable e) {
                			LogMgr.getUnhandledExceptionLogger().error("fireProjectOpenEvent throws:", e);
                		}
                	}
                }
    		}
        } finally {
        	mIsStartingUp = false;
        }
        boolean hasRunnables;
        synchronized (mRunnableList) {
        	hasRunnables = (mRunnableList.size() > 0);
        }
        if(hasRunnables) {
            mgr.closeAllEditors(false);
            // The size is checked again under the lock because another thread may have emptied the
            // list since the first check.
            synchronized (mRunnableList) {
                if(mRunnableList.size() > 0) {
                    Runnable runnable = (Runnable) mRunnableList.remove(0);
                    SwingUtilities.invokeLater(runnable);
                }
            }
        }
	}
	
	/**
	 * Each call dispatches at most one queued runnable, so the queue advances only as callers
	 * report completion, and the loads never overlap on the event thread.
	 */
	public void runnableFinished() {
        synchronized (mRunnableList) {
            if(mRunnableList.size() > 0) {
                Runnable newRunnable = (Runnable) mRunnableList.remove(0);
                SwingUtilities.invokeLater(newRunnable);
            }
        }
	}

	/**
	 * Listeners are removed first so that no new work is queued while this thread blocks until the
	 * artifact queue drains.
	 */
	public void cleanUp() {
		stopListening();
		try {
			mArtifactQueue.waitTillFinish();
			
		} catch (InterruptedException e) {
			LogMgr.getUnhandledExceptionLogger().error("ProjectMgr cleanup failed", e);
		}
	}

	static public ProjectManager getProjectManager() {
		return sInstance;
	}

	static public ArtifactQueue getArtifactQueue() {
		assert(sInstance != null);
		return sInstance.mArtifactQueue;
	}

	public void startBackgroundProcessing() {

	}

	public void stopBackgroundProcessing() {

	}

	/**
	 * Checks the current settings path first and then the fallback, returning whichever exists, or
	 * null if neither does.
	 */
	private File getExistingProjectFile(File projectFolder) {
		// Currently "project" is a file inside the project folder.
		File projectFile = new File(projectFolder, ProjectManager.PROJECT_FILE_NAME);
		if(!projectFile.exists()) {
			projectFile = new File(projectFolder, OLD_PROJECT_FILE_NAME); // look for old file
			if(!projectFile.exists()) {
				return null;
			}
		}
		return projectFile;
	}

	/**
	 * Copies the values into a new array under the lock, so callers can iterate while projects are
	 * opened or closed.
	 */
	public WebProject[] getProjects() {
		WebProject[] projects;
		synchronized(mProjectMap) {
			Collection coll =  mProjectMap.values();
			projects= (WebProject[]) coll.toArray(new WebProject[coll.size()]);
		}
		return projects;
	}

	public boolean isValidProjectFolder(File projectFolder) {
		return (getExistingProjectFile(projectFolder) != null);
	}

	public WebProject getProject(File projectFolder) {
		WebProject project;
		synchronized(mProjectMap) {
			project = (WebProject) mProjectMap.get(projectFolder);
		}
		return project;
	}
	
	/**
	 * Linear scan over a snapshot; the first project whose name equals the argument wins, and the
	 * scan order follows HashMap iteration.
	 */
	public WebProject getProject(String name) {
		WebProject[] projects = getProjects();
		for ( int i = 0; i < projects.length; i++ ) {
			if(projects[i].getProjectName().equals(name)) return projects[i];
		}
		return null;		
	}


    /**
     * Returns an already registered project without touching the disk; otherwise, and only when
     * load is true and the folder holds a settings file, opens it with artifact loading and
     * listening on. The load is asynchronous, so artifacts may still be pending when the project
     * is returned.
     */
    public WebProject getProject(File projectFile, boolean load) throws ConfigException {
    	WebProject prj = getProject(projectFile);
    	if(prj != null) return prj;
    	if(!load) return null;		
   		if(isValidProjectFolder(projectFile)) {
			return openProject(projectFile, true/*load artifacts*/, true);
    	}
    	return null;
    }

    /**
     * Returns null for a null folder or a folder without a settings file. The project is put in
     * the map before its name is set, so later lookups return this same instance.
     */
    private WebProject ensureProjectLoaded(File projectFolder, boolean load, boolean loadSync) throws ConfigException {
		if(projectFolder == null) 
			return null;
		mLogger.info("Opening web project--" + projectFolder);
		WebProject project = getProject(projectFolder);
		if(project != null) return project;
		File projectFile = getExistingProjectFile(projectFolder);
		if (projectFile != null){
		    project = new WebProject(projectFolder, projectFile);
			assert(project != null);
			synchronized(mProjectMap) {
				if (project != null)
					mProjectMap.put(projectFolder, project);
			}
			String projectName;
			HostProjectMgr mgr = WideEnv.getEnv().getHostProjectMgr();
			// Without a host manager the folder name becomes the project name, e.g. folder
			// /ws/shop gives "shop".
			if(mgr == null) {
				projectName = projectFolder.getName();
			}
			else {
				projectName = mgr.getProjectName(projectFolder);
			}
            project.setProjectName(projectName); 
            
			if(mgr == null) { // no host project manager: artifacts are not loaded
				return project;
			}
            // Artifacts load when requested or when the project reports that its database needs
            // rebuilding, even if load is false.
            if(load || project.needDbRebuild())  {
            	Runnable runnable = project.startLoadArtifacts();
            	if(runnable != null) {
            		if(loadSync) {
            			runnable.run();
            		}
            		else {
	                    if(mIsStartingUp) {// during start up
	                        synchronized (mRunnableList) {
		                    	mRunnableList.add(runnable);
	                        }            	
	                    }
	                    else {
	                        SwingUtilities.invokeLater(runnable);
	                    }
            		}
            	}
            }
		}
		else {
			return null;
		}
		return project;
    }

    /**
     * Returns a load runnable only for a registered project that has no artifact manager yet; the
     * caller decides where to run it.
     */
    public Runnable checkLoadArtifacts(File projectFile) {
    	WebProject project = getProject(projectFile);
    	if((project != null) && !project.hasArtifactMgr()) {
    		return project.startLoadArtifacts();
    	}
    	return null;
    }

	/**
	 * Removes the entry under the lock, then unloads artifacts and closes each web app outside the
	 * lock.
	 */
	public void closeProject(File projectFolder) {
		if(projectFolder == null) return;

		mLogger.info("Closing web project--" + projectFolder);
		WebProject project = getProject(projectFolder);
		if(project != null) {
			WebProject rem;
			synchronized(mProjectMap) {
				rem = (WebProject) mProjectMap.remove(projectFolder);
			}
			assert(rem == project);
			if(rem != null) {
				rem.unloadArtifacts();
				for ( int i = 0; i < rem.getCountWebApps(); i++ ){
					WebApp webApp = rem.getWebApp(i, false);
					if ( webApp != null )
						webApp.close();
				}
			}
		}
	}

	public WebProject createProject(File projectFolder, String projectName, WebAppFolderMapper.MappingInfo[] mappings, 
            				String appType, boolean open, boolean load, boolean listen) 
            	throws IOException, ConfigException {
	    return createProject(projectFolder, projectName, mappings, appType, open, load, listen, false);
	}

	/**
	 * The settings file is always written at the current path, never at the fallback. When open is
	 * false, the returned project is not registered in the map; when true, it is replaced by the
	 * instance that internalOpenProject registers.
	 */
	public WebProject createProject(File projectFolder, String projectName, WebAppFolderMapper.MappingInfo[] mappings,
									String appType, boolean open, boolean load, boolean listen, boolean sync) throws IOException, ConfigException {
	    WebProject project = null;
		project = WebProject.createProject(projectFolder, PROJECT_FILE_NAME, projectName, mappings,appType);
		if(open) {
			// project created. Open it
			project = internalOpenProject(projectFolder, load, listen, sync);
		}
		return project;
	}

	/**
	 * Each event goes to every project returned by getEventProjects, with the project that
	 * directly contains the file first.
	 */
	public void fileAdded(FileEvent fileEvent) {
	    mLogger.info("fileAdded=" + fileEvent.getFile() + " In project:" + fileEvent.getProjectName());
        final WebProject[] projects = getEventProjects(fileEvent);
		for(int i = 0; i < projects.length; i++) {
			projects[i].fileAdded(fileEvent);
		}
	}

	public void fileRemoved(FileEvent fileEvent) {
	    mLogger.info("fileRemoved=" + fileEvent.getFile() + " In project:" + fileEvent.getProjectName());
        final WebProject[] projects = getEventProjects(fileEvent);
        for(int i = 0; i < projects.length; i++) {
            projects[i].fileRemoved(fileEvent);
        }
	}

	public void fileChanged(FileEvent fileEvent) {
	    mLogger.info("fileChanged=" + fileEvent.getFile() + " In project:" + fileEvent.getProjectName());
        final WebProject[] projects = getEventProjects(fileEvent);
        for(int i = 0; i < projects.length; i++) {
            projects[i].fileChanged(fileEvent);
        }
	}

	public void fileMoved(FileEvent fileEvent) {
	    mLogger.info("fileMoved from=" +  fileEvent.getFile() + " to:" + fileEvent.getMovedToLocation() + " In project:" + fileEvent.getProjectName());
        WebProject[] projects = getEventProjects(fileEvent);
        for(int i = 0; i < projects.length; i++) {
            projects[i].fileMoved(fileEvent);
        }
	}

	/**
	 * Combines projects whose web app mappings include the file with the project that owns the
	 * event folder, without duplicates. Example: mapped projects [A, B] and owning project C give
	 * [C, A, B]; if the owner is A, the result stays [A, B].
	 */
	private WebProject[] getEventProjects(FileEvent fileEvent) {
		// Projects whose web app mappings contain the event file
        WebProject[] projects = getMappedProjectsForFile(FileUtil.getFileUrl(fileEvent.getFile()));
        // Now make sure the direct containing project is in the list
        WebProject prj = getProject(fileEvent.getProjectFolder());
        if(prj != null) {
        	// Check if project is already in list
        	for(int i = 0; i < projects.length; i++) {
        		if(projects[i] == prj) {
        			prj = null; // do not add
        			break;
        		}
        	}        	   
        	if(prj != null) {
        		// Create a bigger list to include prj
        		WebProject[] bigger = new WebProject[projects.length+1];
        		bigger[0] = prj; // direct child comes first
        		System.arraycopy(projects, 0, bigger, 1, projects.length);
        		projects = bigger;
        	}
        	return projects;
        }   
        else {
            return projects;
        }
	}

	public WebProject openProject(File projectFolder, boolean load, boolean listen) {
		return internalOpenProject(projectFolder, load, listen, /*sync*/false);
	}
	
	/**
	 * Any exception during opening is logged and null is returned, so callers of openProject must
	 * handle null.
	 */
	private WebProject internalOpenProject(File projectFolder, boolean load, boolean listen, boolean sync) {
		try
		{
			WebProject project = ensureProjectLoaded(projectFolder, load, sync);
			// Listening is switched off only for a project whose artifact manager already exists.
			if ( listen == false && project.hasArtifactMgr()){
				project.stopListening();
			}
			assert(project != null);
			// Covers a project that was already registered without artifacts, since
			// ensureProjectLoaded returns an existing entry without starting a load.
			if(load && !project.hasArtifactMgr()) { // still not loaded
				Runnable runnable = project.startLoadArtifacts(); // we may return a runnable to be executed later
				if(runnable != null) {
	                if(sync) {
	                	runnable.run();
	                }
	                else {
	                    if(mIsStartingUp) {// during start up
	                        synchronized (mRunnableList) {
		                    	mRunnableList.add(runnable);
	                        }            	
	                    }
	                    else {
	                        SwingUtilities.invokeLater(runnable);
	                    }
	                }
				}
			}
			return project;		
		}
		catch(Exception e) {
		    LogMgr.getUnhandledExceptionLogger().error("processProjectOpen failed", e);
		}
		return null;
	}


	/**
	 * Acts only for a folder that has a settings file and is not already open. For user actions a
	 * temporary WebProject checks the GUID and rewrites the settings file if the GUID is rejected;
	 * if that fails, the project is not opened.
	 */
	public void projectOpened(ProjectEvent projectEvent) {
	    File projectFolder = projectEvent.getProjectFolder();
	    File projectFile = getExistingProjectFile(projectFolder);
		WebProject project = getProject(projectFolder);
		if(projectFile != null && project == null) {
		    if(projectEvent.isUserAction()) {
		        // ensure the GUID is good for the project opened
    	        try {
    	            WebProject proj = new WebProject(projectFolder, projectFile);
                    String guid = proj.getProjectGUID();
                    String projectName = getProjectNameFromFolder(projectFolder);
                    if(!isValidGUID(guid, projectName)) {
                        proj.setProjectName(projectName);
                        proj.recreateGuid();
                        proj.saveProjectFile();
                    }
    	        }
    	        catch (Exception e) {
    	            LogMgr.getUnhandledExceptionLogger().error("projectOpened failed", e);
                    return;
    	        }
		    }

			openProject(projectFolder, true/*load*/, true);
		}
	}


	/**
	 * Closes only projects that are registered and whose folder still holds a settings file.
	 */
	public void projectClosed(ProjectEvent projectEvent) {
	   File project = projectEvent.getProjectFolder();
		if(getProject(project) != null) {
			if(isValidProjectFolder(project)) 	
		    	closeProject(project);
		}
	}

	/**
	 * The map lock is held for the whole loop, so other threads that touch the project map wait
	 * until every matching project has handled the type.
	 */
	public void typeAdded(String typeName, File fsContainer, ITaskProgress monitor) {
		synchronized(mProjectMap) {
			Collection coll = mProjectMap.values();
			Iterator iter = coll.iterator();
			while(iter.hasNext()) {
				WebProject project = (WebProject) iter.next();
				if(project.isTypeInProject(typeName, fsContainer)) {
				    mLogger.info("typeAdded=" + typeName + " In project:" + project.getProjectName() + " in file:" + fsContainer);
					project.typeAdded(typeName, fsContainer, monitor);
				}
			}
		}
	}

	public void typeRemoved(String typeName, File fsContainer, ITaskProgress monitor) {
		synchronized(mProjectMap) {
			Collection coll = mProjectMap.values();
			Iterator iter = coll.iterator();
			while(iter.hasNext()) {
				WebProject project = (WebProject) iter.next();
				if(project.isTypeInProject(typeName, fsContainer)) {
				    mLogger.info("typeRemoved=" + typeName + " In project:" + project.getProjectName() + " in file:" + fsContainer);
					project.typeRemoved(typeName, fsContainer, monitor);
				}
			}
		}
	}

	public void typeModified(String typeName, File fsContainer, ITaskProgress monitor) {
		synchronized(mProjectMap) {
			Collection coll = mProjectMap.values();
			Iterator iter = coll.iterator();
			while(iter.hasNext()) {
				WebProject project = (WebProject) iter.next();
				if(project.isTypeInProject(typeName, fsContainer)) {
				    mLogger.info("typeModified=" + typeName + " In project:" + project.getProjectName() + " in file:" + fsContainer);
					project.typeModified(typeName, fsContainer, monitor);
				}
			}
		}
	}
	
	/**
	 * Sends a project-opened event for the folder to every host project listener, logging each
	 * listener failure and carrying on.
	 */
	public void notifySwitchToWebProject(File projectFolder) {
	    HostProjectMgr mgr = WideEnv.getEnv().getHostProjectMgr();
        EventListener[] listeners = mgr.getEnvProjectListeners();
        for(int i = 0;i < listeners.length; i++) {
        	EnvProjectListener l = (EnvProjectListener) listeners[i];
        	try {
        		l.projectOpened(new ProjectEvent(projectFolder, mgr.getProjectName(projectFolder), ProjectEvent.PROJECT_OPENED, false));
        	}
        	catch(Throwable e) {
        		LogMgr.getUnhandledExceptionLogger().error("fireProjectOpenEvent throws:", e);
        	}
        }
	}

	/**
	 * Registers the singleton for batch, file and type events from the host.
	 */
	private void startListening() {
		HostProjectMgr hostPtjMgr = WideEnv.getEnv().getHostProjectMgr();
		if (hostPtjMgr != null) {
			hostPtjMgr.addBatchModificationsListener(sInstance);
			hostPtjMgr.addFileListener(sInstance);
			hostPtjMgr.addEnvTypeListener(sInstance);
		}
	}

	private void stopListening() {
		HostProjectMgr hostPtjMgr = WideEnv.getEnv().getHostProjectMgr();
		if (hostPtjMgr != null) {
			hostPtjMgr.removeFileListener(sInstance);
			hostPtjMgr.removeEnvTypeListener(sInstance);
		}
	}
	
	protected static Log mLogger = LogMgr.getLog("project.fileEvents");

	/**
	 * Which project comes back depends on HashMap iteration order, not on when projects were
	 * opened.
	 */
	public WebProject getFirstProject() {
		synchronized (mProjectMap) {
			if (mProjectMap.values() == null || mProjectMap.values().size() == 0 ) return null;
			return (WebProject)mProjectMap.values().iterator().next();
		}
	}
	
	public void startBatchModifications( ITaskProgress monitor ) {
		WebProject[] projects = getProjects();
		for ( int i = 0; i < projects.length; i++ ){
			projects[i].startBatchModifications(monitor);
		}
		
	}
	public void endBacthModifications( ITaskProgress monitor ) {
		WebProject[] projects = getProjects();
		for ( int i = 0; i < projects.length; i++ ){
			projects[i].endBatchModifications(monitor);
		}
	}
	
	/**
	 * Folder containment is checked over all projects before any mapping, so the owning project is
	 * preferred over a project that only maps the file.
	 */
	public WebProject getProjectForFile(File file, boolean considerMappings) {
		synchronized (mProjectMap) {
			if(mProjectMap.size() > 0) {
				URL fileUrl = FileUtil.getFileUrl(file);
				Iterator iter = mProjectMap.values().iterator();
				while(iter.hasNext()) {
					WebProject project = (WebProject) iter.next();
					if(UrlUtil.isParentUrl(project.getProjectFolderUrl(), fileUrl)) {
						return project;
					}
				}
				if(considerMappings) {
					// look for mapped file
					WebProject[] projects = getMappedProjectsForFile(fileUrl);
					if(projects.length != 0) {
						return projects[0]; // just take the first
					}
				}
			}
		}
		return null;
	}

	
	/**
	 * Returns an empty array, not null, when no project maps the URL.
	 */
	private WebProject[] getMappedProjectsForFile(URL fileUrl) {
		List projects = new ArrayList();
		synchronized (mProjectMap) {
			Iterator iter = mProjectMap.values().iterator();
			while(iter.hasNext()) {
				WebProject project = (WebProject) iter.next();
				if(project.getFolderMapper().isInWebApp(fileUrl)) {
					projects.add(project);
				}
			}
		}
		return (WebProject[]) projects.toArray(new WebProject[projects.size()]);
	}

    /**
     * A GUID is rejected when any open project already uses it, or when it does not start with the
     * project name and an underscore. Example: name "shop" accepts "shop_42" and rejects
     * "store_42".
     */
    private boolean isValidGUID(String guid, String projectName) {
        WebProject[] projects = getProjects();
        for(WebProject project : projects) {
            if(project.getProjectGUID().equals(guid)) return false;
        }
        return guid.startsWith(projectName + '_');
    }

    /**
     * Uses the host manager's name when one exists, and the folder name otherwise, in the same way
     * as ensureProjectLoaded.
     */
    private String getProjectNameFromFolder(File projectFolder) {
    	HostProjectMgr mgr = WideEnv.getEnv().getHostProjectMgr();
    	if( mgr == null) {
    		return projectFolder.getName();
    	}
        return mgr.getProjectName(projectFolder);
    }
}
