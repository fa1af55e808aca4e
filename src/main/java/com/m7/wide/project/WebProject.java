/*
 * Loads a project's XML file into a DOM, wraps each web-app element in a WebAppEntry, upgrades
 * files older than CURR_FILE_VERSION step by step, and writes the DOM back whenever settings
 * change. The class also owns an ArtifactMgr. It creates the manager under mArtifactMgrLock and
 * keeps its version in a db_version properties file inside a scratch folder mapped by the project
 * GUID. When the stored version differs from CURR_DB_VERSION, a rebuild flag is set, and
 * startLoadArtifacts or rebuildAllArtifacts acts on it. File and type notifications go first to
 * registered ProjectResourceChangeListeners as events, then to the artifact manager when it is
 * listening and the host reports the feature enabled. Folder mapping, exclusions, the scratch
 * folder and the context root come from the first web app entry only.
 */
package com.m7.wide.project;

import com.m7.util.DebugUtil;
import com.m7.util.FileUtil;
import com.m7.util.GUIDFactory;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlDocumentWriter;
import com.m7.util.XmlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.FileEvent;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LocatedType;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFactory;
import com.m7.wide.webapp.WebAppFolderMapper;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a project file.
 */
public class WebProject 
{
    /**
     * Legacy name of the db version file is the project GUID plus this extension. getDbVersionFile
     * keeps using that file for as long as it exists.
     */
    private static final String OLD_DB_VERSION_EXT = ".m7dbversion";
    private static final String DB_VERSION_FILE = "db_version";
    private static final String DB_VERSION_PROP = "dbVersion";
    private static final String WEB_PROJECT_TAG = "web-project";
    private static final String VERSION_ATTR = "version";
    private static final String WEB_APP_TAG = "web-app";
    private static final String PATH_EXCLUDE_TAG = "exclude-path";
    private static final String PATH_ATTR = "path";
    private static final String GUID_ATTR = "guid";
    private static final String WEB_ROOT_PATH_TAG = "root-path-uri";
    private static final String WEB_APP_TYPE_TAG = "web-app-type";
    /**
     * load calls updateProjectFile when the file's version attribute is lower than this. The
     * upgrade steps there are keyed on versions 1 to 4, so raising this value needs a matching new
     * step.
     */
    private static final int CURR_FILE_VERSION = 5;
    /**
     * Written to the db version file after builds and at project creation. A stored value that
     * differs from this one makes load set mNeedDbRebuild.
     */
    private static final int CURR_DB_VERSION = 57;
    
    private static final String DB_FOLDER_NAME = "ArtifactDb";

    /**
     * Cached once created by one of the retriever getters. Neither getter clears it again.
     */
    private IArtifactRetriever mArtifactRetriever;

    /**
     * Set by load when the stored db version mismatches, and by makeNeedDbRebuild. Cleared at the
     * start of rebuildAllArtifacts and read by startLoadArtifacts to decide whether to return a
     * rebuild runnable.
     */
    private boolean mNeedDbRebuild;
    /**
     * Root web-project element. Every edit (guids, exclusions, mappings, properties) changes this
     * DOM, and saveProjectFile writes the owning mDocument to mProjectFile.
     */
    private Element mProjectElement;
    private Document mDocument;
    /**
     * Becomes true only when the unload task built in unloadArtifacts runs. Nothing here sets it
     * back to false.
     */
    private boolean mIsClosed = false;
    /**
     * Guarded by this object's monitor in rebuildAllArtifacts and setIsBuilding. It is also
     * checked by the rebuild runnable so that two full builds do not overlap.
     */
    private boolean mIsBuilding;

    /**
     * One entry per web-app element, in document order. load asserts that at least one exists.
     */
    WebAppEntry[] mWebApps; // only the first entry is used
    private File mProjectFile;
    private String mProjectName;
    private final File mProjectFolder;
    /**
     * Base URL for resolving the tracked settings files and for making the web root URI relative.
     */
    private final URL mProjectFolderUrl;
    /**
     * Resolved from the workspace at construction. A folder outside any workspace container makes
     * both constructors fail.
     */
    private final IProject mEclipseProject;
    private String mProjectGuid;
    /**
     * Cached context root. Null means it is recomputed on the next getContextRoot, and the change
     * listener resets it to null.
     */
    private String mContextRoot;
    private ContextRootChangeListener mContextRootChangeListener;
    /**
     * Created lazily, and nulled by the unload task. Many methods read it without the lock, so
     * they check it for null or go through getArtifactMgr.
     */
    private ArtifactMgr mArtifactMgr;
    /**
     * Holds ProjectResourceChangeListener objects. The add method skips an equal listener already
     * present, and dispatch iterates by index over the size taken before the loop.
     */
    private List mProjectResourceChangeListeners = new ArrayList();
    private List<ArtifactCollectionListener> mArtifactCollectionListeners = 
            new ArrayList<ArtifactCollectionListener>();
    /**
     * Lazily resolved by getProjectScratchFolder and then kept for the life of this object.
     */
    private File mScratchFolder;
    private ProjectProperties mProjectProps;
    /**
     * Guards only the null check and creation of mArtifactMgr, in startLoadArtifacts and
     * rebuildAllArtifacts, so that only one manager is created.
     */
    private final Object mArtifactMgrLock = new Object();

    /**
     * Load contents associated with a project file.
     */
    protected WebProject(File projectFolder, File projectFile) throws ConfigException
    {
    	// These asserts check only when assertions are enabled. A null argument otherwise fails at
    	// the first dereference.
    	assert projectFolder != null;
    	assert projectFile != null;
    	mProjectName = projectFolder.getName();
        mProjectFolder = projectFolder;
        mProjectFolderUrl = FileUtil.getFileUrl(mProjectFolder);
        mProjectFile = projectFile;
        // load runs before the workspace lookup. A parse failure surfaces as a ConfigException
        // with a localized message, and an IOException from the lookup is wrapped into one as
        // well.
        load();
        try {
			mEclipseProject = getEclipseProjectFromFolder(projectFolder);
		}
		catch(IOException ioe) {
			throw new ConfigException(ioe);
		}
    }
    
    private IProject getEclipseProjectFromFolder(File projectFolder) 
			throws IOException {
		// The canonical path resolves relative segments and links, so the location matches what
		// the workspace stores for the project.
		IPath path = 
					Path.fromOSString
			          (projectFolder.getCanonicalPath()); 
		org.eclipse.core.resources.IWorkspace workspace=ResourcesPlugin.getWorkspace(); 
		 // getContainerForLocation gives null when no workspace container maps to that file-system
		 // location; this is turned into an IOException below.
		 IContainer container = 
				 workspace.getRoot().getContainerForLocation(path); 
		  if (container == null) {
			  throw new IOException("Could not retrieve eclipse project " +
			  		"from folder " + projectFolder);
		  }
		  
		  
		 // getProject returns the project that holds the container, so a folder nested inside a
		 // project also resolves to that project.
		 return container.getProject();
	}
    
    /**
     * @return a runnable which will load the artifact database for the project.
     */
    protected Runnable startLoadArtifacts() {
    	// Check-and-create happens under the lock, so a concurrent rebuildAllArtifacts cannot
    	// create a second manager. A repeated call returns null, or trips the assert when
    	// assertions are on.
    	synchronized(mArtifactMgrLock) {
    		assert mArtifactMgr == null;
    		if(mArtifactMgr != null) {
    			return null;
    		}
        	mArtifactMgr = new ArtifactMgr(this);
    	}
    	// A runnable is returned only for a known rebuild. Otherwise the result is null and the
    	// store loads when something later calls getArtifactMgr(true).
    	if(mNeedDbRebuild) 
    	{
    		// for known db rebuilds make sure we dont load from db
    		mArtifactMgr.stopListening();
    		Runnable runnable = new Runnable() {
    			public void run() {
    				//rebuild the db
    				try{
    					// Returning here still runs the finally block, so the version file is
    					// written and the project manager hears that the runnable finished even
    					// when another build is in progress.
    					if (isBuilding()) {
    						return;
    					}
    					// A full build is asked of the host only when there is no store or the
    					// stored version differs. For example, a stored 56 against 57 triggers a
    					// build, while 57 written by a build that ran in between skips it.
    					if (!mArtifactMgr.hasStore() || getProjectDbVersion() != CURR_DB_VERSION) {
							WideEnv.getEnv().getHostProjectMgr().fullBuild(getProjectFolder());
    					}
    					} catch (Throwable e) {
						// Any Throwable is logged and not rethrown, because this runs detached
						// from the caller of startLoadArtifacts.
						LogMgr.getUnhandledExceptionLogger().error(
								"error rebuilding database:" 
		    					+ getProjectFolder(), e);
					}
					finally {
						// The version file gets CURR_DB_VERSION in every outcome, skipped, built
						// or failed, so the next load does not set the rebuild flag again.
						updateDbVersionInProjectFile();
				    	// Called exactly once per runnable, whichever path was taken through the
				    	// try block.
				    	ProjectManager.getProjectManager().runnableFinished();
					}

    			}
    		};
    		return runnable;
    	}
    	return null;
    	
    }

    /**
     * rebuilds all the artifacts associated with this project.  a progress monitor may
     * be specified but this method can be called with a null progress monitor.
     * 
     * if a full build is already running, the request is ignored.
     */
    public void rebuildAllArtifacts(ITaskProgress progress) throws ArtifactException {
    	// Test-and-set under this object's monitor means only one caller proceeds, and concurrent
    	// requests return without waiting. setIsBuilding uses the same monitor.
    	synchronized(this) {
    		if(mIsBuilding) {
    			return;
    		}
    		mIsBuilding = true;
    	}
    	// Cleared before the work starts, so a failed build does not leave the flag set for a
    	// later startLoadArtifacts.
    	mNeedDbRebuild = false;
		long t = System.currentTimeMillis();
		try {
	    	// notify each listener that a full build is about to start
	    	List listeners = getProjectResourceChangeListeners();
			// Listeners get preFullBuild before messages are reset and queued tasks are dropped,
			// so they see the build start before any state changes.
			int n = listeners.size();
	    	for(int i = 0; i < n; i++) {
	    		ProjectResourceChangeListener l = 
	    			(ProjectResourceChangeListener)listeners.get(i);
	    		l.preFullBuild();
	    	}
			
			// reset all the project messages
			WideEnv.getEnv().resetProjectMessages(mProjectFolder);

			// Pending tasks for this project are removed so that queued incremental updates do not
			// run against the store that is about to be recreated.
			ProjectManager.getArtifactQueue().removeProjectTasks(this);
			
			// The manager may be null after unloadArtifacts; a rebuild recreates it under the same
			// lock as startLoadArtifacts.
			synchronized(mArtifactMgrLock) {
				if(mArtifactMgr == null) {
	        		mArtifactMgr = new ArtifactMgr(this);
				}
			}
			if(progress != null) {
	            String msg = CoreResourceUtil.getInstance().getMessage(
	                   ResourceKeys.baseName(), 
	                   "project.start.fullConsistency");
	            msg = MessageFormat.format(msg, new String[] {getProjectName()});
	            // The progress total is the task count plus two units, one ticked after
	            // stopListening and one after recreateStore. For example, 40 prepared tasks give a
	            // total of 42. prepareRecreateStore is called only when a progress monitor is
	            // given.
	            int countTasks = mArtifactMgr.prepareRecreateStore();
	            progress.start(msg, countTasks +  2); // countTasks + delete tasks + load tasks
	            progress.setMessage(CoreResourceUtil.getInstance().getMessage(
	                    ResourceKeys.baseName(), 
	                    "project.artifact.build"));
	        }
    		// While the manager is not listening, the file and type handlers below skip forwarding
    		// events, so changes made during the rebuild do not reach the store being rebuilt.
    		mArtifactMgr.stopListening();
    		if(progress != null) {
    			progress.tasksCompleted(1);
    		}
            mArtifactMgr.recreateStore(progress);
    		if(progress != null) {
    			progress.tasksCompleted(1);
    		}
            mArtifactMgr.loadArtifacts(progress, false);
    		mArtifactMgr.startListening();
            // Reached only if every step above succeeded. An ArtifactException skips the version
            // update and propagates to the caller after the finally block.
            updateDbVersionInProjectFile();
		}
		finally {
			
			if(progress != null) { 
				progress.finish();
			}
	    	if(DebugUtil.isDebugBuild()) {
	    		// Both values are divided by 1048576 bytes to give MB: totalMemory is the heap
	    		// currently reserved, and freeMemory is the unused part of it.
	    		long tMem =(Runtime.getRuntime().totalMemory()/1048576);
	    		long tAv =(Runtime.getRuntime().freeMemory()/1048576);
	    		
	    		System.out.println("built artifacts for " + getProjectName() 
	    					+ " in " 
	    					+ ((System.currentTimeMillis() - t)/1000)
	    					+ " seconds"
	    					+ "+ total mem:" 
	    					+ tMem
	    					+ " MB"
	    					+ "---- remaining " 
	    					+ tAv
	    					+ " MB"
	    					
	    		);
	    		
	    	}
	    	// Reset in finally so that a failed build does not block later builds. startListening
	    	// then runs again, so the manager listens even when the build threw before the call in
	    	// the try block.
	    	mIsBuilding = false;
			mArtifactMgr.startListening();

	    }

    }
    
    /**
     * unloads the database for this project.
     */
    protected void unloadArtifacts() {
    	// Unloading happens only for a manager that is loaded or still loading; in every case the
    	// collection listeners are cleared below.
    	if (mArtifactMgr != null && (mArtifactMgr.isLoaded()|| mArtifactMgr.isLoading())) {
    		try {
    			// ensureLoad is called first, the same step other paths take before working with
    			// the manager.
    			getArtifactMgr(true);
    			mArtifactMgr.stopListening();
    			// Queued work for this project is dropped so that it does not run after the store
    			// is unloaded.
    			ProjectManager.getArtifactQueue().removeProjectTasks(this);
    			ArtifactTask task = new ArtifactTask(this) {
    				@Override
    				public void process() {
    					// Set inside the task, so isClosed turns true when the unload is actually
    					// processed rather than when it is requested.
    					mIsClosed=true;
    					try {
    						mArtifactMgr.unload();
    					} catch (ArtifactException e) {
    						LogMgr.getUnhandledExceptionLogger().error("unable to unload", e);
    					}
    					finally {
    						// Nulled even when unload throws, so hasArtifactMgr returns false and
    						// startLoadArtifacts can create a fresh manager.
    						mArtifactMgr = null;
    					}
    				}
    			};
    			mArtifactMgr.processArtifactTask(task);
    		} catch (Throwable e) {
    			LogMgr.getUnhandledExceptionLogger().error("failed to unlaod artifacts for project:" +mProjectName, e);
    		}
    	}
    	// Runs unconditionally, including when no manager was ever created.
    	mArtifactCollectionListeners.clear();
    }
    
    public void preDelete() {
        try {
            // getProjectScratchFolder creates the folder if it is missing before it is deleted.
            // After that, the GUID-to-folder mapping in the environment's scratch folder is
            // removed. An IOException is printed only in debug builds.
            FileUtil.deleteFolder(getProjectScratchFolder());
            Util.removeGuiMappedFolder(
                    WideEnv.getEnv().getScratchFolder(), 
                    getProjectGUID());
        }
        catch (IOException e) {
            if (DebugUtil.isDebugBuild()) {
                e.printStackTrace();
            }
        }
    }
    /**
     * used to determine if this project has been flagged as closed.
     * a closed projects artifact db was unloaded.
     */
    public boolean isClosed() {
    	return mIsClosed;
    }
    
    public ProjectArtifact getProjectArtifact() throws ArtifactException {
    	// Goes through ensureLoad, so the caller must know the manager exists, for example through
    	// hasArtifactMgr.
    	return getArtifactMgr(true).getProjectArtifact();
    }
    /**
     * create an empty project.
     * @param projectFolder individual project folder.
     */
    private WebProject(String projectName, File projectFolder) throws IOException
    {
    	// Builds an in-memory document with a web-project root whose version is CURR_FILE_VERSION
    	// and whose GUID is derived from the project name.
    	try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			mDocument = builder.newDocument();
			mProjectElement = mDocument.createElement(WEB_PROJECT_TAG);
	    	XmlUtil.setElemAttrValue(mProjectElement, VERSION_ATTR, Integer.toString(CURR_FILE_VERSION));
	    	mProjectGuid = GUIDFactory.createGUID(projectName);
	    	XmlUtil.setElemAttrValue(mProjectElement, GUID_ATTR, mProjectGuid);
	    	mDocument.appendChild(mProjectElement);
		} catch (ParserConfigurationException e) {
		} catch (FactoryConfigurationError e) {
		}
        // mProjectFile, mProjectProps and mWebApps are not set here. createProject assigns the
        // file and then calls load, which fills in the rest from the saved document.
        mProjectFolder = projectFolder;
        mProjectFolderUrl = FileUtil.getFileUrl(mProjectFolder);
        // An IOException from the workspace lookup propagates to createProject.
        mEclipseProject = getEclipseProjectFromFolder(projectFolder);
    }

    public String getAppType() {

        // getWebApp(0) opens the web app if it is not open yet, so asking for the type can create
        // the WebApp.
        return getWebApp(0).getMetaData().getAppType();
    }
    public void setProjectName(String projectName) {
    	// Only the in-memory name changes. The file, the GUIDs and the scratch folder mapping stay
    	// as they are until recreateGuid is called.
    	mProjectName = projectName;
    }
    public String getProjectName() {
    	return mProjectName;
    }

    /**
     * Returns {@link ArtifactRetriever} if artifact manager for this project is loaded.
     */
    public IArtifactRetriever getNonEmptyArtifactRetriever() {

    	// first see if we already have one
        if (mArtifactRetriever != null) {
            // Once created, the cached retriever is returned without rechecking the manager's
            // state.
            return mArtifactRetriever;
        }
        // A real retriever is created only for a manager that is listening and whose load did not
        // fail.
        if (mArtifactMgr != null && mArtifactMgr.isListening() && !mArtifactMgr.isLoadFailed()) {
				try {
					// ensureLoad runs before the retriever wraps the manager. If an
					// ArtifactException occurs, it is logged, the field stays null, and null is
					// returned.
					mArtifactRetriever = new ArtifactRetriever(getArtifactMgr(true));
				} catch (ArtifactException e) {
					LogMgr.getUnhandledExceptionLogger().error("unable to init artifact mgr", e);
				}
        	// only create the same if the artifact db is loaded
            return mArtifactRetriever;
        }
        // A new empty retriever is made on each call and not cached, so a later call can still
        // pick up a loaded manager.
        return new EmptyArtifactRetriever();
    }
    
    public IArtifactRetriever getArtifactRetriever() {
    	// Unlike getNonEmptyArtifactRetriever, the cancelled state is also checked. These checks
    	// come before the cache, so a cached retriever is not handed out while the manager is not
    	// listening.
    	if( mArtifactMgr == null || !mArtifactMgr.isListening() || isAppXRayCancelled()|| mArtifactMgr.isLoadFailed()) {
    		return new EmptyArtifactRetriever();
    	}
        if (mArtifactRetriever == null) {
			try {
				mArtifactRetriever = new ArtifactRetriever(getArtifactMgr(true));
			} catch (ArtifactException e) {
				LogMgr.getUnhandledExceptionLogger().error("unable to init artifact mgr", e);
			}
        }
        // Null if creating the retriever threw.
        return mArtifactRetriever;
    }

    /**
     * returns the loaded ArtifactMgr instance.  it may be loaded asynchronously so there is 
     * no guarantee this method will succeed.
     * @param ensureLoad will cause the manager to ensure that it is loaded.
     */
    protected ArtifactMgr getArtifactMgr(boolean ensureLoad) throws ArtifactException {
    	// Callers must make sure the manager exists, through hasArtifactMgr or a null check,
    	// before calling this method.
    	assert mArtifactMgr != null;
    	if(ensureLoad) {
    	 	// With ensureLoad false, the manager is returned in whatever load state it is in. The
    	 	// batch, listening and cancel queries use that form.
    	 	mArtifactMgr.ensureLoad();
    	}
    	return mArtifactMgr;
    }

    /**
     * used to check if this project has been started to load an artifactMgr.
     * it may not yet be loaded with the ArtifactTasks associated yet.
     */
    protected boolean hasArtifactMgr() {
    	return mArtifactMgr != null;    	
    }
    /**
     * some event has occurred that makes this project require a total rebuild of the
     * db.  for example db version mismatch.
     */
    protected void makeNeedDbRebuild() {
    	// The flag is read only by startLoadArtifacts and cleared by rebuildAllArtifacts, so it
    	// affects loads started after this call.
    	mNeedDbRebuild = true;
    }
    /**
     * @return true if this project needs a rebuild of the database
     */
    public boolean needDbRebuild() {
    	return mNeedDbRebuild;
    }
    
    
    public void addProjectResourceChangeListener(ProjectResourceChangeListener listener) {
        // contains uses equals, so adding an equal listener again has no effect and it is notified
        // once per event.
        if(!mProjectResourceChangeListeners.contains(listener)) {
    
    		mProjectResourceChangeListeners.add(listener);
    	}
    }
    public void removeProjectResourceChangeListener(ProjectResourceChangeListener listener) {
    	mProjectResourceChangeListeners.remove(listener);
    }
    public List getProjectResourceChangeListeners() {
    	// Returns the live list, not a copy. Dispatch loops capture the size before iterating.
    	return mProjectResourceChangeListeners;
    }

    public void addArtifactCollectionListener(ArtifactCollectionListener listener) {
        // Duplicate registrations are ignored here too. unloadArtifacts clears this list.
        if(!mArtifactCollectionListeners.contains(listener)) {
    
        	mArtifactCollectionListeners.add(listener);
    	}
    }
    public void removeArtifactCollectionListener(ArtifactCollectionListener listener) {
    	mArtifactCollectionListeners.remove(listener);
    }
    public List<ArtifactCollectionListener> getArtifactCollectionListeners() {
    	return mArtifactCollectionListeners;
    }

    /**
     * Returns the first web app entry, or null if there is none.
     */
    private WebAppEntry getEntry()
    {
        WebAppEntry entry = null;
        // Null when load found no root element and left mWebApps unset, or when the array is
        // empty.
        if (mWebApps != null && mWebApps.length != 0) {
            entry = mWebApps[0];
        }

        return entry;
    }

    /**
     * Returns Run path (UI) i.e. "WebContent"
     */
    public String getWebAppRootUri()
    {
    	// Null when there is no web app entry or no local root URL. Otherwise the root is
    	// expressed relative to the project folder URL.
    	WebAppFolderMapper mapper = getFolderMapper();
    	if(mapper == null) {
    		return null;
    	}
    	URL rootUrl = mapper.getLocalRootUrl();
    	if(rootUrl == null) {
    		return null;
    	}
    	
        return  UrlUtil.makeRelative(getProjectFolderUrl(), rootUrl);
    }

    /**
     * Returns the web app type of the project's web app.
     * @param appRoot web app root; null yields null.
     */
    public String getWebAppType(File appRoot)
    {
		// appRoot is used only for this null check; the result always comes from the first entry.
		if (appRoot == null)
        	return null;
        String suffix = null;
        WebAppEntry entry = getEntry();
		// The type text was read once in the WebAppEntry constructor. Null is returned when the
		// web-app element has no web-app-type child.
		if (entry.mWebAppTypeElement != null)
        	suffix = entry.mWebAppType;

        return suffix;
    }

    /** 
     * Returns the version of the project file.
     */
    protected int getProjectFileVersion() {
    	// -1 stands for no root element, no version attribute, or a non-numeric value.
    	// updateProjectFile treats -1 as the oldest format and also assigns web app GUIDs.
    	int intval = -1;
    	if(mProjectElement != null) {
    		String str = XmlUtil.getElemAttrValue(mProjectElement,VERSION_ATTR);
    		try {
	    		if (str == null) {
	    		    return -1;
	    		}
	    		intval = Integer.parseInt(str);
    		} catch (NumberFormatException e) {
    			// ignore file will be converted.
    		}
    	}
    	return intval;
    }
    
    
    /**
     * returns the file associated with this projects db version.
     * the old guid based file name is used if it still exists.
     */
    private File getDbVersionFile() {
    	// The legacy name is GUID plus extension. While that file exists it is both read and
    	// rewritten, so the fixed db_version name is used only when there is no legacy file.
    	File f = new File(getProjectScratchFolder(), mProjectGuid
				+ OLD_DB_VERSION_EXT);
		if (!f.exists()) {
			f = new File(getProjectScratchFolder(), DB_VERSION_FILE);
		}
		return f;
    }

    /** 
     * Returns the version of the artifact database.
     */
    protected int getProjectDbVersion() {
    	
    	Properties props = new Properties();

    	File dbVersionFile = getDbVersionFile();
    	// A missing file gives -1, which load treats as no rebuild needed and the rebuild runnable
    	// treats as a mismatch.
    	if(!dbVersionFile.exists()) {
    		return -1;
    	}
    	try {
			FileInputStream fis = new FileInputStream(dbVersionFile);
	    	props.load(fis);
	    	fis.close();
	    	String iStr = (String)props.get(DB_VERSION_PROP);
	    	if(iStr == null) {
	    		return -1;
	    	}
	    	return Integer.parseInt(iStr);
    	} catch (Throwable e) {
			LogMgr.getUnhandledExceptionLogger().error("cannot read db version property file", e);
		}
    	return -1;
    }

	public String getProjectGUID()
	{
		return mProjectGuid;
	}
	public void saveProjectFile() throws IOException
	{
		// createProject assigns mProjectFile before its first save. The load constructor receives
		// it as an argument.
		assert mDocument!=null && mProjectFile!=null;
		XmlDocumentWriter writer=new XmlDocumentWriter();
		writer.write(mDocument, mProjectFile);
	}

    private void load() throws ConfigException
    {
        try {
	        // Any parse or I/O failure is wrapped into a ConfigException whose localized message
	        // carries the file path.
	        mProjectElement = XmlUtil.parse(mProjectFile.toURL());
			if(mProjectElement != null) {
				mDocument = mProjectElement.getOwnerDocument();
		    	// The GUID comes from the file as stored. getProjectDbVersion below depends on it
		    	// to find the scratch folder.
		    	mProjectGuid = XmlUtil.getElemAttrValue(mProjectElement, GUID_ATTR);

		    	// create the project properties based on the project document.
		    	mProjectProps = new ProjectProperties(mProjectElement);

			}
        } catch (Exception e) {
            String msg = CoreResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), 
                    "project.file.error.open", 
                    mProjectFile.getPath());
            throw new ConfigException(msg, e);
        }
        // A document without a root returns early, leaving mWebApps and mProjectProps unset.
        if(mProjectElement == null) {
        	return;
        }
        // Both versions are read before updateProjectFile can replace the GUID, so the db version
        // comes from the scratch folder of the stored GUID. That folder stays cached in
        // mScratchFolder for this instance.
        int loadedversion = getProjectFileVersion();
        int loadedDbversion = getProjectDbVersion();

        // getElementsByTagName searches all descendants in document order, not only direct
        // children of the root.
        NodeList list = mProjectElement.getElementsByTagName(WEB_APP_TAG);
        assert list != null && list.getLength() > 0;
        mWebApps = new WebAppEntry[list.getLength()];
        for (int i = 0; i < list.getLength(); ++i) {
            Element elem = (Element) list.item(i);
        	WebAppEntry entry = new WebAppEntry(this,elem);
        	mWebApps[i] = entry;
        }
        if(loadedversion < CURR_FILE_VERSION) {
        	// The upgrade edits the DOM and saves the file, so the entries built just above
        	// already see the added exclusions.
        	updateProjectFile(loadedversion);
        }
        // For example, a stored 56 sets the flag, a stored 57 clears it, and a missing file (-1)
        // clears it, which gives a new project no forced rebuild.
        mNeedDbRebuild = (loadedDbversion != -1) && loadedDbversion != CURR_DB_VERSION;
    }
    
    /**
     * Synchronized on this object, the same monitor rebuildAllArtifacts uses for its building
     * flag.
     */
    private synchronized void updateDbVersionInProjectFile() {
    	
    	File dbVersionFile = getDbVersionFile();
    	try {
			if(!dbVersionFile.exists()) {
				dbVersionFile.createNewFile();
			}
			Properties props = new Properties();
			props.put(DB_VERSION_PROP, Integer.toString(CURR_DB_VERSION));
			FileOutputStream fos = new FileOutputStream(dbVersionFile);
			// Properties.store writes the comment, a timestamp comment and then the single
			// dbVersion entry, replacing any earlier contents.
			props.store(fos, "Project database version");
			fos.close();
		} catch (Throwable e) {
			// Failures are only logged. The stored version then stays as it was, and the next load
			// may set the rebuild flag again.
			LogMgr.getUnhandledExceptionLogger().error("error updating db version file:", e);
		}
    }

    /**
     * converts a previous version project file to the current version.
     * @param loadedversion version of the loaded project file
     */
    private void updateProjectFile(int loadedversion) {
    	// Steps below are cumulative by version. A version-3 file gets the version attribute, the
    	// WEB-INF exclusion and default properties but keeps its GUIDs, while a -1 file gets every
    	// step.
    	if(loadedversion >= CURR_FILE_VERSION) {
    		return;
    	}

    	// version dne
    	if(loadedversion == -1) {
    		for(int i = 0; i < mWebApps.length; i++) {
	    		WebAppEntry entry = mWebApps[i];
	    		if(entry.mWebAppElement != null) {
	    			// Each web app gets its own GUID derived from the project name, stored both on
	    			// the entry and as an attribute.
	    			entry.mWebAppGuid = GUIDFactory.createGUID(getProjectName());
	    			XmlUtil.setElemAttrValue(entry.mWebAppElement, GUID_ATTR, entry.mWebAppGuid);
	    		}
    		}
    	}
    	// loading an old project file create a new guid
    	if(loadedversion <= 1) {
	    	// Replacing the project GUID changes which scratch folder later lookups map to. An
	    	// instance that has already cached mScratchFolder keeps the old one.
	    	mProjectGuid = GUIDFactory.createGUID(mProjectName);
	    	XmlUtil.setElemAttrValue(mProjectElement, GUID_ATTR, mProjectGuid);
    	}

		// Set before the remaining steps run; all of them are keyed on the loaded version, not on
		// this attribute.
		XmlUtil.setElemAttrValue(mProjectElement, VERSION_ATTR, Integer.toString(CURR_FILE_VERSION));
		if(loadedversion <= 2) {
			// removes db version from project file.
			XmlUtil.setElemAttrValue(mProjectElement, "dbVersion", null);
		}
		if(loadedversion <= 3) {
			// adds a WEB-INF exclude path to each web app
    		for(int i = 0; i < mWebApps.length; i++) {
	    		WebAppEntry entry = mWebApps[i];
	    		if(entry.mWebAppElement != null) {
		            Element webInfPath = entry.mWebAppElement.getOwnerDocument().createElement(PATH_EXCLUDE_TAG);
		            XmlUtil.setElemAttrValue(webInfPath, PATH_ATTR, "WEB-INF");
		            // insertBefore with a null reference appends the element as the last child,
		            // per the DOM standard.
		            entry.mWebAppElement.insertBefore(webInfPath, null);
		            // The in-memory list is updated too, so isExcludedFile sees WEB-INF without a
		            // reload.
		            entry.mExcludedPageFolders.add("WEB-INF");
	    		}
    		}
		}
		if(loadedversion <= 4) {
			// Adds the default project properties to the root for files from version 4 or earlier.
			ProjectProperties.initDefaultProperties(mProjectElement);
		}
	    // need to save the new contents to the project file
		try {
			// If saving fails, the error is logged and the in-memory DOM stays upgraded. The file
			// on disk keeps its old version, so the next load upgrades it again.
			saveProjectFile();
		} catch (IOException e) {
			LogMgr.getUnhandledExceptionLogger().error("cannot convert project file--", e);
		}
    }
    protected static WebProject createProject(File projectFolder,
				String fileName, String projectName,
				WebAppFolderMapper.MappingInfo[] mappings,
				String webAppType)
			throws IOException
    {
    	// The private constructor builds the document and GUID. When projectName is null, the GUID
    	// is based on the folder name.
    	WebProject def = new WebProject((projectName == null ? projectFolder.getName() : projectName), projectFolder);
        // A project file with this legacy name in the same folder, if present, is the source for
        // cloning properties.
        File legacyProjectFile = new File(projectFolder, ".m7project");

        def.mProjectFile = new File(projectFolder, fileName);
        def.mProjectName = projectName;


		// The file and any missing parent folders are created first, so the save below has a
		// target.
		if(!def.mProjectFile.exists()) {
			def.mProjectFile.getParentFile().mkdirs();
			def.mProjectFile.createNewFile();
		}
        Element webAppElem = def.mDocument.createElement(WEB_APP_TAG);
        String webAppGuid = GUIDFactory.createGUID(projectName);
        XmlUtil.setElemAttrValue(webAppElem, GUID_ATTR, webAppGuid);
        def.mProjectElement.appendChild(webAppElem);
        XmlUtil.setTagText(webAppElem, WEB_APP_TYPE_TAG, webAppType);
        // Folder mappings are serialized into the new web-app element next to its web-app-type
        // text.
        WebAppFolderMapper.write(mappings, webAppElem);

        def.mDocument.createElement(PATH_EXCLUDE_TAG);
        boolean initDefault = true;
        // cloneProperties reports success. Defaults are written only when there is no legacy file
        // or when cloning failed.
        if (legacyProjectFile.exists()) {
        	// if we are able to clone then don't do the default props
        	initDefault = !ProjectProperties.cloneProperties(legacyProjectFile, def.mProjectElement);
        }
        if(initDefault) {
        	ProjectProperties.initDefaultProperties(def.mProjectElement);
        }
        // The version file is written right after the save, so the load below reads
        // CURR_DB_VERSION and does not flag a rebuild for a new project.
        def.saveProjectFile();
        def.updateDbVersionInProjectFile();
        // The reload parses the saved file and sets mWebApps and mProjectProps, which the private
        // constructor leaves unset. A ConfigException is ignored and the project is returned
        // anyway.
        try {
        	// reload the document that was just saved
        	def.load();
        } catch (ConfigException e) {
        	// ignore this exception.
        }
        return def;
    }

    /**
     * changes the project guid and the web app guids, and renames the
     * folder mappings that refer to the old project name.
     */
    protected void recreateGuid() {
    	// GUIDFactory makes "<name>_<time>_<random>", so the old name ends at the second-last '_':
    	// for "my_shop_1a2b_3c4d" it is "my_shop". A guid without '_' makes substring throw.
    	String oldProjectName = mProjectGuid.substring(0, Math.max(mProjectGuid.indexOf('_'),
    		mProjectGuid.lastIndexOf('_', mProjectGuid.lastIndexOf('_') - 1)));
        // The project and each web app get new GUIDs from the current name. Only the DOM is
        // changed; the caller has to call saveProjectFile to persist it.
        mProjectGuid = GUIDFactory.createGUID(mProjectName);
    	XmlUtil.setElemAttrValue(mProjectElement, GUID_ATTR, mProjectGuid);
    	for(int i = 0; i < mWebApps.length; i++) {
    		WebAppEntry entry = mWebApps[i];
    		entry.mWebAppGuid = GUIDFactory.createGUID(mProjectName);
    		XmlUtil.setElemAttrValue(entry.mWebAppElement, GUID_ATTR, entry.mWebAppGuid);
    		
    		// now we also have to change the project prefix and resource path mappings
    		WebAppFolderMapper.MappingInfo[] minfos = entry.getFolderMapper().getMappings();
    		for(WebAppFolderMapper.MappingInfo mapInfo: minfos) {
    			// Only mappings whose project name equals the name taken from the old GUID are
    			// renamed. Mappings naming other projects are left as they are.
    			if(mapInfo.getProjectName().equals(oldProjectName)) {
    				mapInfo.setProjectName(mProjectName);
    			}
    		}
    		// now write out the new mapping info
    		WebAppFolderMapper.write(minfos, entry.mWebAppElement);
    	}
    }

    /** 
     * Returns individual project folder.
     */
    public File getProjectFolder()
    {
        return mProjectFolder;
    }
    
    public URL getProjectFolderUrl() {
    	return mProjectFolderUrl;
    }

    /** 
     * Returns project file.
     */
    public File getProjectFile()
    {
        return mProjectFile;
    }

    public boolean hasFolder(File folder)
    {
    	try {
			// A MalformedURLException is logged and the method answers false. Otherwise UrlUtil
			// decides whether the folder lies under the project folder.
			URL folderUrl = folder.toURL();
			return UrlUtil.isParentUrl(mProjectFolder.toURL(), folderUrl);
		} catch (MalformedURLException e) {
	        LogMgr.getUnhandledExceptionLogger().error("hasFolder failed for folder:" + folder, e);

		}
    	return false;
    }

    public int getCountWebApps()
    {
        return mWebApps.length;
    }

    public WebApp getWebApp(int index)
    {
    	return getWebApp(index,true);
    }

    public WebApp getWebApp(int index, boolean openIt)
    {
        WebAppEntry entry = mWebApps[index];
        // With openIt false, a web app that has not been opened yet yields null rather than being
        // created. An index outside mWebApps throws ArrayIndexOutOfBoundsException.
        if(!openIt && entry.mWebApp == null) {
        	return null;
        }
        return entry.getWebApp();
    }
    
    public IProject getEclipseProject() {
    	return mEclipseProject;
    }

    /**
     * Returns web app for the file path if any (if file is in web app folder)
     * @param file File to check
     * @return web app if file is under web app folder
     */
    public WebApp getWebAppForFile(File file)
    {
        WebApp webApp = null;
        WebAppFolderMapper mapper = getFolderMapper();
        // A file inside the mapped web app always resolves to the first entry's WebApp, which is
        // opened if needed.
        if(mapper != null && mapper.isInWebApp(FileUtil.getFileUrl(file))) {
        	webApp = mWebApps[0].getWebApp();
        }
        return webApp;
    }
    
    public WebAppFolderMapper getFolderMapper() {
    	if( mWebApps == null ||mWebApps.length == 0) {
    		return null;
    	}
    	// The entry parses its mappings on first access and then reuses the mapper.
    	return mWebApps[0].getFolderMapper();
    }
    public boolean isLocalWebAppRoot(File file)
    {
    	if(file == null) {
    		return false;
    	}
    	WebAppFolderMapper mapper = getFolderMapper();
    	if(mapper == null) {
    		return false;
    	}
    	URL rootUrl = mapper.getLocalRootUrl();
        // File.equals compares path names, so the same folder written in another form, for example
        // with a relative segment, does not match.
        return ( rootUrl!=null &&
                 file.equals(UrlUtil.getUrlFile(rootUrl))
               );
    }
    
    public File getDbFolderLocation() {
    	// Calling this creates the project scratch folder if it is missing, but not the ArtifactDb
    	// folder itself.
    	return new File(getProjectScratchFolder(), DB_FOLDER_NAME);
    }
    
    public File getProjectScratchFolder()
    {
        if (mScratchFolder == null) {
            File containerFolder = WideEnv.getEnv().getScratchFolder();
            String defaultName = getProjectFolder().getName();
            // The GUID is mapped to a folder under the environment's scratch folder, with the
            // project folder name as the default name. The result is cached, so a later GUID
            // change does not move it for this instance.
            File scratchFolder = Util.getGuiMappedFolder(
                    containerFolder, 
                    getProjectGUID(), 
                    defaultName);
            if (!scratchFolder.exists()) {
                scratchFolder.mkdirs();
            }
            
            mScratchFolder = scratchFolder;
        }
        
        return mScratchFolder;
    }
    
    public synchronized File getScratchFolder(WebApp app)
    {
        // The app argument is not consulted; the folder always belongs to the first entry.
        WebAppEntry entry = getEntry();

        assert entry != null;

        if (entry == null) {
            return null;
        }
        
        if (entry.mScratchFolder == null) {
            // Keyed by the web app GUID under the project scratch folder, with WebApp as the
            // default name. mkdir is enough because getProjectScratchFolder has already created
            // the parent.
            File scratchFolder = Util.getGuiMappedFolder(
                    getProjectScratchFolder(), 
                    entry.mWebAppGuid, 
                    "WebApp");
            entry.mScratchFolder = scratchFolder;

            if (!entry.mScratchFolder.exists()) {
                boolean created = entry.mScratchFolder.mkdir();
                assert created;
            }
        }

        return entry.mScratchFolder;
    }
    
    /**
     * Fire events to interested parties when resource is changed, added or removed.
     */
    public void fireResouceChangeEvent(ProjectResourceChangeEvent event)
    {
			List listeners = getProjectResourceChangeListeners();
			// The listener count is taken once. Each listener is called in its own try block, so
			// one that throws is logged and the rest are still notified.
			int n = listeners.size();
			for(int i = 0; i < n; i++) {
				ProjectResourceChangeListener l = (ProjectResourceChangeListener)listeners.get(i);
		    	try {
		    		l.resourceChanged(event);
		        } catch (Throwable e) {
		            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.fileAdded--", e);
		        }
			}    	
    }
    protected void fileAdded(FileEvent fileEvent) {
    	
    	// Listeners are notified first, with kind 1, the same kind typeAdded uses. The event is
    	// built only when someone is listening.
    	if(!getProjectResourceChangeListeners().isEmpty()) {
	    	File file= fileEvent.getFile();
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					file, 
					1, this);
			fireResouceChangeEvent(event);
    	}
        try {

        	// After ensureLoad, the manager is forwarded the event only if it is listening, so
        	// events arriving during a full build or after stopListening are dropped for the
        	// store.
        	if(mArtifactMgr == null || (mArtifactMgr.isListening()&&isAppXRayEnabled())) {
    		getArtifactMgr(true);
    		if(mArtifactMgr.isListening()) {
    			mArtifactMgr.fileAdded(fileEvent);
    		}
        	}
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.fileAdded--", e);
        }
    }

    protected void fileRemoved(FileEvent fileEvent) {
    	
    	if(!getProjectResourceChangeListeners().isEmpty()) {
	    	File file = fileEvent.getFile();
	    	// Removal uses kind 3, matching typeRemoved.
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					file, 
					3, this);
			fireResouceChangeEvent(event);
    	}

    	try {
        	if(mArtifactMgr == null ||  (mArtifactMgr.isListening()&&isAppXRayEnabled())) {
    		getArtifactMgr(true);
    		if(mArtifactMgr.isListening()) {
    			mArtifactMgr.fileRemoved(fileEvent);
    		}
    	}
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.fileRemoved--", e);
        }
    }

    protected void fileChanged(FileEvent fileEvent) {
    	if(!getProjectResourceChangeListeners().isEmpty()) {
	    	File file = fileEvent.getFile();
	    	// Change uses kind 0, matching typeModified.
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					file, 
					0, this);
			fireResouceChangeEvent(event);
    	}
        try {

        	if(mArtifactMgr == null ||  (mArtifactMgr.isListening() && isAppXRayEnabled())) {
    		getArtifactMgr(true);
    		if(mArtifactMgr.isListening()) {
    			mArtifactMgr.fileChanged(fileEvent);
    		}
        	}
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.fileChanged--", e);
        }
    }

    protected void fileMoved(FileEvent fileEvent) {
    	if(!getProjectResourceChangeListeners().isEmpty()) {
	    	File file = fileEvent.getFile();
	    	File fileMovedTo = fileEvent.getMovedToLocation();
	    	// A move uses kind 2 and carries the target location through setMovedTo. The artifact
	    	// manager receives the original FileEvent.
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					file, 
					2, 
					this);
	    	event.setMovedTo(fileMovedTo);
			fireResouceChangeEvent(event);
    	}
        try {
        	if(mArtifactMgr == null ||  (mArtifactMgr.isListening()&&isAppXRayEnabled())) {
    		getArtifactMgr(true);
    		if(mArtifactMgr.isListening()) {
    			mArtifactMgr.fileMoved(fileEvent);
    		}
        	}
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.fileChanged--", e);
        }
    }

    /**
     * adds an java type to the list of types that are known in 
     * this project.
     */
    protected void typeAdded(String typeName, File fsContainer, ITaskProgress monitor)  {
    	if(!getProjectResourceChangeListeners().isEmpty()) {
    		// Type events carry a LocatedType pairing the type name with its file-system container
    		// instead of a File. They use the same kinds as the file events.
    		LocatedType lt = new LocatedType(typeName, fsContainer);
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					lt, 
					1, 
					this);
			fireResouceChangeEvent(event);
    	}
	    try {
	    	if(mArtifactMgr == null || (mArtifactMgr.isListening() && isAppXRayEnabled())) {
			getArtifactMgr(true);
			if(mArtifactMgr.isListening()) {
				// The progress monitor is passed through to the manager only, not to the change
				// listeners.
				mArtifactMgr.typeAdded(typeName, fsContainer, monitor);
			}
	    	}
	    } catch (Throwable e) {
	        LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.typeAdded--", e);
	    }
    }

    /**
     * removes a java type from the list of types that are known in 
     * this project.
     */
    protected void typeRemoved(String typeName, File fsContainer, ITaskProgress monitor)  {
    	if(!getProjectResourceChangeListeners().isEmpty()) {
    		LocatedType lt = new LocatedType(typeName, fsContainer);
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					lt, 
					3, 
					this);
			fireResouceChangeEvent(event);
    	}
	    try {
	    	if(mArtifactMgr == null || (mArtifactMgr.isListening() && isAppXRayEnabled())) {
			getArtifactMgr(true);
			if(mArtifactMgr.isListening()) {
				mArtifactMgr.typeRemoved(typeName, fsContainer, monitor);
			}
	    	}
	    } catch (Throwable e) {
	        LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.typeRemoved--", e);
	    }
    }

    /**
     * notifies that a java type known in this project was modified.
     */
    protected void typeModified(String typeName, File fsContainer, ITaskProgress monitor)  {
    	if(!getProjectResourceChangeListeners().isEmpty()) {
    		LocatedType lt = new LocatedType(typeName, fsContainer);
	    	ProjectResourceChangeEvent event = new ProjectResourceChangeEvent(
					lt, 
					0, this);
			fireResouceChangeEvent(event);
    	}
	    try {

	    	if(mArtifactMgr == null ||  (mArtifactMgr.isListening()&&isAppXRayEnabled())) {
			getArtifactMgr(true);
			if(mArtifactMgr.isListening()) {
				mArtifactMgr.typeModified(typeName, fsContainer, monitor);
			}
	    	}
	    } catch (Throwable e) {
	        LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.typeRemoved--", e);
	    }
    }

    public boolean isTypeInProject(String typeName, File typeFile) {
    	// Delegates to the host project manager, keyed by this project's folder.
    	return WideEnv.getEnv().getHostProjectMgr().isTypeInProject(
    			getProjectFolder(), typeName, typeFile);
    }
    
    public boolean isValidType(String typeName, String superName) {
    	return WideEnv.getEnv().getHostProjectMgr().isValidType(
    			getProjectFolder(), typeName, superName);
    		
    }

	protected void startBatchModifications(ITaskProgress monitor)
	{
    	// Listeners hear about the batch before the manager. getArtifactMgr(false) is used, so
    	// starting a batch never forces a load.
    	List listeners = getProjectResourceChangeListeners();
		int n = listeners.size();
		for(int i = 0; i < n; i++) {
			ProjectResourceChangeListener l = (ProjectResourceChangeListener)listeners.get(i);
	    	try {
	    		l.startBatchModifications();
	        } catch (Throwable e) {
	            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.fileAdded--", e);
	        }
		}    	
    
        if (mArtifactMgr != null&& mArtifactMgr.isListening() && isAppXRayEnabled()) {
        	try {
				getArtifactMgr(false).startBatchModifications(monitor);
	    	} catch (Throwable e) {
	    		LogMgr.getUnhandledExceptionLogger().error("startBatchModifications failed:", e);
	    	}
        }
	}

	protected void endBatchModifications(ITaskProgress monitor)
	{
    	List listeners = getProjectResourceChangeListeners();
		int n = listeners.size();
		for(int i = 0; i < n; i++) {
			ProjectResourceChangeListener l = (ProjectResourceChangeListener)listeners.get(i);
	    	try {
	    		l.endBacthModifications();
	        } catch (Throwable e) {
	            LogMgr.getUnhandledExceptionLogger().error("Exception caught in WebProject.endBatchModifications--", e);
	        }
		}    	
		// When the manager does not take part in the batch, each collection listener still gets
		// collectionStarted followed at once by collectionDone with false, so every batch ends
		// with a start/done pair.
		if (isAppXRayEnabled() && mArtifactMgr != null && mArtifactMgr.isListening()) {
        	try {
				getArtifactMgr(false).endBatchModifications(monitor);
	    	} catch (Throwable e) {
	    		LogMgr.getUnhandledExceptionLogger().error("endBatchModifications failed:", e);
	    	}
        } else {
        	
            List<ArtifactCollectionListener> artfListeners = getArtifactCollectionListeners();
            int n1 = artfListeners.size();
            for(int i = 0; i < n1; i++) {
                ArtifactCollectionListener al = artfListeners.get(i);
                try {
                    al.collectionStarted(this);
                    al.collectionDone(this,false);
                } catch (Throwable e) {
                    LogMgr.getUnhandledExceptionLogger().error(
                            "Exception caught in WebProject.endBatchModifications--", e);
                }
            }
        	
        }
        // Runs after both branches. getWebApp(0) opens the web app if it is not already open.
        getWebApp(0).releaseResources();
	}

    public boolean isExcludedFile(File file)
    {
        URL url = FileUtil.getFileUrl(file);
        return isExcludedFile(url);
    }

    public boolean isExcludedFile(URL url)
    {
        WebAppFolderMapper mapper = getFolderMapper();
        Collection coll = getExludedPageFolders();
        if (coll != null) {
            for (Iterator iter = coll.iterator(); iter.hasNext(); ) {
                String next = (String) iter.next();

                // Entries naming the current folder are never treated as exclusions.
                if(next.equals(".")||next.equals("./")) {
                	continue;
                }
                // An exclusion matches when its resolved folder URL is a parent of url. For
                // example, the WEB-INF entry added by upgrades excludes pages anywhere under
                // WEB-INF.
                URL folder = mapper.resolveUri(next);
                if(folder != null && UrlUtil.isParentUrl(folder, url)) {
                	return true;
                }
            }
        }

        //EXTERNAL RESOURCES
        return !mapper.isInWebApp(url);
    }

    public File[] getSrcContainerFolders()
    {
        return WideEnv.getEnv().getHostProjectMgr().getSrcContainerFolders(mProjectFolder);
    }

    public File[] getSrcFolders(File srcContainer)
    {
        return WideEnv.getEnv().getHostProjectMgr().getSrcFolders(mProjectFolder, srcContainer);
    }

    public boolean isSrcPackage(File file)
    {
        return WideEnv.getEnv().getHostProjectMgr().isSrcPackage(this.mProjectFolder, file);
    }

    /**
     * @return Returns source container for the specified file (i.e. java file),
     * or null if there is none.
     */
    public File getSrcContainerFolder(File file)
    {
        // Containers are tried in host order and the first one that is a parent of the file wins.
        File[] containers = getSrcContainerFolders();
        if (containers != null && containers.length > 0) {
            for (int i = 0; i < containers.length; ++i) {
                if (FileUtil.isParentFile(containers[i], file)) {
                    return containers[i];
                }               
            }
        }

        return null;
    }
    
    /**
     * @return context root for the web project
     */
    public String getContextRoot() {
    	// Computed lazily. The first call also starts tracking the two component settings files,
    	// and the listener check keeps tracking to one registration.
    	if(mContextRoot == null) {
    		mContextRoot = computeContextRoot();
    		if(mContextRootChangeListener == null) {
    			mContextRootChangeListener = new ContextRootChangeListener();
    			FileChangeNotifier.track(
    					UrlUtil.resolveUri(
    							getProjectFolderUrl(), 
    							".settings/org.eclipse.wst.common.component"), 
    						mContextRootChangeListener);
    			FileChangeNotifier.track(
    					UrlUtil.resolveUri(getProjectFolderUrl(), ".settings/.component"), 
    						mContextRootChangeListener);
    		}
    	}
    	return mContextRoot;
    }
    
    public void setContextRoot(String contextRoot) {
    	if(mContextRootChangeListener == null) {
    		// getContextRoot is called only to register the trackers. The explicit value then
    		// stays until a tracked file changes, when the listener replaces it with the host's
    		// value.
    		getContextRoot();
    	}
    	mContextRoot = contextRoot;
    	getFolderMapper().setContextRoot(contextRoot);
    }
    
    /**
     * The folder argument is ignored; the single project context root is returned.
     */
    public String getRootContext(File webAppRootFolder) {
        return getContextRoot();
    }
    
    private class ContextRootChangeListener implements FileChangeNotifier.ChangeListener {
		public void fileChanged(URL url, int changeKind) {
			// Clearing the cache first makes getContextRoot recompute from the host, and the fresh
			// value is then pushed into the folder mapper.
			mContextRoot = null;
			getFolderMapper().setContextRoot(getContextRoot());
		}
    }
    private String computeContextRoot() {
    	String result = null;
    	
    	String cr = WideEnv.getEnv().getHostProjectMgr().getContextRoot(getProjectFolder());
    	// A null value or a bare slash both yield an empty string. One leading and one trailing
    	// slash are stripped: "/shop/" becomes "shop", and "//a" becomes "/a".
    	if(cr != null && ! cr.equals("/")) {
    		result = cr;
    		if(result != null) {
    			if(result.startsWith("/")) {
    				result = result.substring(1);
    			}
    			if(result.endsWith("/")) {
    				result = result.substring(0, result.length() - 1);
    			}
    		}
    	}
    	if(result == null) {
    		result = "";
    	}
    	return result;
    }

    public Collection getExludedPageFolders()
    {
        WebAppEntry entry = getEntry();

        assert entry != null;

        if (entry != null) {
            // Returns the entry's live collection, which setExcludedFolders replaces wholesale.
            return entry.mExcludedPageFolders;
        }
        return null;
    }

    /**
     * Sets excluded page folders for the web app and saves the project file.
     * @param excludedPageFolders list of strings (paths)
     * @return false if the folders are unchanged
     * @throws IOException 
     */
    public boolean setExcludedFolders(Collection excludedPageFolders)
            throws IOException {
        // Equal contents change nothing and save nothing. A null argument is stored as an empty
        // list.
        if (ObjectUtil.equalObjects(getExludedPageFolders(), 
                excludedPageFolders)) {
            return false;
        }
        
        WebAppEntry entry = getEntry();
        assert entry != null;
        if (entry != null) {
            // save new value
            entry.mExcludedPageFolders = 
                excludedPageFolders != null ? excludedPageFolders : 
                    new ArrayList();
            // save to disk
            {
                // All exclude-path children are removed and then appended again in iteration
                // order. The in-memory list has already been replaced, so a failed save leaves
                // memory and disk out of step.
                XmlUtil.removeChildTags(entry.mWebAppElement, PATH_EXCLUDE_TAG);

                for (Iterator iter = entry.mExcludedPageFolders.iterator(); iter.hasNext(); ) {
                    String path = (String)iter.next();

                    Element pathelem = 
                        entry.mWebAppElement.getOwnerDocument().createElement(PATH_EXCLUDE_TAG);
                    XmlUtil.setElemAttrValue(pathelem, PATH_ATTR, path);
                    entry.mWebAppElement.insertBefore(pathelem, null);
                }
            }
            saveProjectFile();
        }
        
        return true;
    }

    /**
     * Sets the web app folder mappings
     * @param mappings New mappings
     * @return Returns <code>true</code> if the mappings have been updated,
     * <code>false</code> if the same mappings already exist 
     * @throws IOException
     *
     */
    public boolean setFolderMappings(WebAppFolderMapper.MappingInfo[] mappings)
            throws IOException 
    {
        WebAppFolderMapper mapper = getFolderMapper();
        // The mapper is updated in memory before it is serialized into the web-app element.
        if (mapper.isSameMappings(mappings))
            return false;

        mapper.setMappings(mappings);

        Element waElem = getEntry().mWebAppElement;

        WebAppFolderMapper.write(mappings, waElem);

        // remove obsolete project uri / root uri values
        {
            Element rootPathElem = 
                XmlUtil.getFirstNamedElement(waElem, WEB_ROOT_PATH_TAG);
            // The legacy root-path element is dropped because parseFolderMappings falls back to it
            // only when no mappings exist.
            if (rootPathElem != null)
                waElem.removeChild(rootPathElem);
        }
        saveProjectFile();

        // Plugins are told of the change after the save. getWebApp(0) opens the web app if needed.
        WebAppPlugin[] plugins = getWebApp(0).getPlugins();
        for(int i  = 0; i < plugins.length; i++) {
        	plugins[i].configurationChanged();
        }
        return true;
    }

    public String getProperty(String propertyName) {
    	return mProjectProps.get(propertyName);
    }
    public boolean setProperty(String propertyName, String value) 
    	throws IOException {
    	// set reports whether the value changed, and the file is saved only then. Setting a
    	// property to its current value returns false without writing.
    	if(mProjectProps.set(propertyName, value)) {
    		saveProjectFile();
    		return true;
    	}
    	return false;
    }
    public boolean getBooleanProperty(String propertyName, boolean defaultVal) {
    	return mProjectProps.getBoolean(propertyName, defaultVal);
    }
    
    public boolean setBooleanProperty(String propertyName, boolean value) 
    	throws IOException { 
    	if(mProjectProps.setBoolean(propertyName, value)) {
    		saveProjectFile();
    		return true;
    	}
    	return false;
    }
    public int getIntProperty(String propertyName, int defaultVal) {
    	return mProjectProps.getInt(propertyName, defaultVal);
    }
    public boolean setIntProperty(String propertyName, int value) 
    	throws IOException { 
    	if(mProjectProps.setInt(propertyName, value)) {
    		saveProjectFile();
    		return true;
    	}
    	return false;
    }
    
    public ProjectProperties getProjectProperties() {
    	return mProjectProps;
    }
    
    /**
     * Wraps one web-app element and caches what is derived from it: the folder mapper, the opened
     * WebApp and the scratch folder.
     */
    private static class WebAppEntry
    {
    	private final WebProject mProject;
        private final Element mWebAppElement;
        private final Element mWebAppTypeElement;
        private WebApp mWebApp;
        private final String mWebAppType;
        private WebAppFolderMapper mFolderMapper;
        private String mWebAppGuid;
        /**
         * Path values from exclude-path elements, with empty values left out. updateProjectFile
         * and setExcludedFolders keep it in step with the DOM.
         */
        private Collection mExcludedPageFolders;
        private File mScratchFolder;
        
        WebAppEntry(WebProject project, Element elem)
        {
        	mProject = project;
            mWebAppElement = elem;
            mWebAppGuid = XmlUtil.getElemAttrValue(mWebAppElement, GUID_ATTR);

            // The first web-app-type element is taken; its text becomes the fixed app type passed
            // to WebAppFactory.
            mWebAppTypeElement = XmlUtil.getFirstNamedElement(mWebAppElement, WEB_APP_TYPE_TAG);

            assert mWebAppTypeElement != null;
			mWebAppType = XmlUtil.getTagText(mWebAppTypeElement);

			// Searches all descendants, so exclude-path elements nested deeper inside the web-app
			// element are collected too.
			NodeList listExcludes = mWebAppElement.getElementsByTagName(PATH_EXCLUDE_TAG);
        	ArrayList<String> pathList = new ArrayList<String>();

			if(listExcludes!= null && listExcludes.getLength() > 0) {

			// ..load exclusion info
	            for (int j = 0; j < listExcludes.getLength(); ++j) {
	                Element pathElem = (Element) listExcludes.item(j); //Assuming all elements are "exclude-path"
	                String path = pathElem.getAttribute(PATH_ATTR);
	                // getAttribute returns an empty string for a missing attribute, so the length
	                // check drops exclude-path elements without a path.
	                if (path != null && path.length() > 0) {
	                    pathList.add(path);
	                }
	            }
			}
			mExcludedPageFolders = pathList;
        }

        public WebAppFolderMapper getFolderMapper()
        {
            if (mFolderMapper == null) {
                parseFolderMappings();
            }

            return mFolderMapper;
        }

        /**
         * Synchronized, so concurrent callers share one WebApp per entry. Creation goes through
         * WideEnv.runBusy, and the field is read back after that call returns.
         */
        public synchronized WebApp getWebApp()
        {
        	if(mWebApp != null) {
        		return mWebApp;
        	}
        	WideEnv.getEnv().runBusy(new Runnable() {
				public void run() {
		            mWebApp = WebAppFactory.createApp(mWebAppType, mProject);
				}
        	});
        	if(DebugUtil.isDebugBuild()) {
        		System.out.println("opened " + mProject.getProjectName());
        	}
            return mWebApp;
        }

        private void parseFolderMappings()
        {
            WebAppFolderMapper.MappingInfo[] mappings = 
                WebAppFolderMapper.read(mWebAppElement);

			// The mapper takes the project's context root, so parsing the mappings also starts
			// context-root tracking on first use.
			mFolderMapper = new WebAppFolderMapper(
					mappings,
					mProject.getProjectName(),
					mProject.getContextRoot());
			// if no mappings were provided, map the project web folder
			// (from the legacy root path element, or "./") to "/".
			if (mFolderMapper.getMappings().length == 0) {
				String projectUri = null;
				Element rootPathElem = XmlUtil.getFirstNamedElement(
						mWebAppElement, WEB_ROOT_PATH_TAG);
				if (rootPathElem != null) {
					projectUri = XmlUtil.getTagText(rootPathElem);
				}
				if (projectUri == null) {
					projectUri = "./";
				}
				// For example, a legacy root path of WebContent in project shop gives the single
				// mapping (shop, WebContent, /).
				WebAppFolderMapper.MappingInfo mi = new WebAppFolderMapper.MappingInfo(
						mProject.getProjectName(), projectUri, "/");
				mFolderMapper
						.setMappings(new WebAppFolderMapper.MappingInfo[] { mi });
			}
        }
    }
    
    /**
     * Uses the same monitor as rebuildAllArtifacts. Setting it true makes a later full build
     * request return at once and the rebuild runnable skip its build.
     */
    public synchronized void setIsBuilding(boolean b) {
    	mIsBuilding = b;
    }
    
    public boolean isBuilding() {
    	return mIsBuilding;
    }
    
    
    public void setAppXRayCancelled(boolean canceled) {
    	if(canceled) {
    		try {
				// Both branches call ensureLoad before switching state, and failures are logged.
				getArtifactMgr(true).AppXRayCancelled();
			} catch (ArtifactException e) {
				LogMgr.getUnhandledExceptionLogger().error("", e);
			}
    	}else {
    		try {
				getArtifactMgr(true).AppXRayRestored();
			} catch (ArtifactException e) {
				LogMgr.getUnhandledExceptionLogger().error("", e);
			}
    	}
    }
    
    public boolean isAppXRayCancelled() {
    	try {
			// No manager yet means not cancelled. A failing query counts as cancelled, which makes
			// getArtifactRetriever return an empty retriever.
			return  (mArtifactMgr == null) ? false :getArtifactMgr(false).isAppXRayCancelled();
		} catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
			return true;
		}

    }
    public boolean isAppXRayEnabled() {
    	// The host decides per project folder. The event handlers and batch methods check this
    	// before forwarding to the manager.
    	return WideEnv.getEnv().getHostProjectMgr().isAppXRayEnabled(getProjectFolder());
	}
    
    public void stopListening() {
    	try {
			// These three use getArtifactMgr(false), so they never force a load but do require
			// that a manager already exists.
			getArtifactMgr(false).stopListening();
		} catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
    }
    public void startListening() {
    	try {
			getArtifactMgr(false).startListening();
		} catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
    }
    public boolean isListening() {
    	try {
			return getArtifactMgr(false).isListening();
		} catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
		// Reached only when the manager query threw; that case is reported as not listening.
		return false;
    }
	
}
