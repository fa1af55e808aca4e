package com.m7.wide;

import com.m7.util.UrlUtil;
import com.m7.wide.dialog.DialogManager;
import com.m7.wide.dialog.SwingDialogManager;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.javasrc.JavaSrcManager;
import com.m7.wide.navigation.editor.NavigationUtil;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IArtifactDependencyViewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ToolTipManager;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Offers generic WIDE operations.  This is a facade whose contract is
 * implemented in a host IDE specific manner.
 *
 */
public abstract class WideEnv {
    private static final String DATA_FOLDER = "data";

	/**
	 * mEnv is set before createHostProjectMgr() and install(), so code they run that calls
	 * getEnv() gets this instance instead of triggering extension loading. The assert only guards
	 * against a second environment under -ea; otherwise the latest constructed instance replaces
	 * mEnv.
	 */
	public WideEnv(java.net.URL baseUrl) {
		assert mEnv == null;
		mBaseUrl = baseUrl;
		mEnv = this;
		// This override runs inside the base constructor, before subclass field initializers, so
		// it must not depend on subclass fields.
		mHostProjectMgr = createHostProjectMgr();
		if (mHostProjectMgr != null) {
			mHostProjectMgr.install();
			// The host's file events reach the listeners of FileChangeNotifier.
			mHostProjectMgr.addFileListener(FileChangeNotifier.getFileListener());
		}
		
		NavigationUtil.setup();
		// Keep tool tips shown until they are dismissed
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // A dismiss delay of Integer.MAX_VALUE milliseconds means tool tips effectively never
        // close on their own. ToolTipManager is shared, so this affects every Swing tool tip in
        // the JVM.
        ttm.setDismissDelay(Integer.MAX_VALUE);
	}

	protected HostProjectMgr createHostProjectMgr() {
		return null;
	}

	public void startup() {
		// Without -ea a missing manager is skipped, yet the environment is still marked
		// initialized.
		assert(mHostProjectMgr != null);
		if (mHostProjectMgr != null) {
			mHostProjectMgr.startup();
		}
		mInitialized = true;
	}

	public void startBackgroundProcessing() {
		// Unlike startup, there is no null check here, so a host project manager is required.
		mHostProjectMgr.startBackgroundProcessing();
	}
	
	public void stopBackgroundProcessing() {
		mHostProjectMgr.stopBackgroundProcessing();
	}
	
	/**
	 * Tell whether the wide environment is initialized or not. 
	 */
	public boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * Performs project manager clean up and saves the preferences.
	 * Does nothing for a manager that is not present.
	 */
	public void cleanUp() {
		// The host project manager is cleaned up before preferences are saved. Preferences are
		// saved only if getPreferenceManager() was called at some point.
		if (mHostProjectMgr != null) {
			mHostProjectMgr.cleanUp();
		}
		if(mPreferenceManager != null) {
			mPreferenceManager.savePreferences();
		}
	}

	/**
	 * Returns the one and only runtime M7 environment.
	 */
	public static WideEnv getEnv() {
		// Loading contributed classes is how an environment is expected to appear. mEnv becomes
		// non-null only if that code constructs a WideEnv, so this may still return null. The
		// check is not synchronized.
		if (mEnv == null) {
			// load the classes contributed to the wideEnv extension point
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.m7.core.wideEnv");
			for (IConfigurationElement ic : elements){  
				String className = ic.getAttribute("class");
				String namespace = ic.getNamespaceIdentifier();
				try {
					Platform.getBundle(namespace).loadClass(className);
				} catch (ClassNotFoundException e) {
					LogMgr.getUnhandledExceptionLogger().error("could not provoke loading of wideEnv", e); //NON-NLS-1
				}
			}
		}
		return mEnv;
	}

	/**
	 * Returns the current host IDE's HostProjectMgr, if any. 
	 */
	public final HostProjectMgr getHostProjectMgr() {
		return mHostProjectMgr;
	}

	/**
	 * Returns the current host IDE's DialogManager. 
	 */
	public final DialogManager getDialogManager() {
		if (mDialogManager == null) {
			mDialogManager = createDialogManager();
		}
		return mDialogManager;
	}

	protected DialogManager createDialogManager() {
		return new SwingDialogManager();
	}
	/**
	 * Returns the current host IDE's JavaSrcManager. 
	 * May return null if no JavaSrcManager is present.
	 */
	public final JavaSrcManager getJavaSrcManager() {
		// Not cached: each call asks createJavaSrcManager() again, and the base version returns
		// null.
		return createJavaSrcManager();
	}

	public JavaSrcManager createJavaSrcManager() {
		assert(false) : "Not yet implemented for arbitrary environments.";
		return null;
	}
	
	/**
	 * Returns this environment's PreferenceManager. 
	 */
	public final PreferenceManager getPreferenceManager() {
		if(mPreferenceManager == null) {
			// A subclass must return a non-null manager, because initDefaults is called on it
			// directly. Defaults are loaded once, before the manager is first returned.
			mPreferenceManager = createPreferenceManager();
			mPreferenceManager.initDefaults();
		}
		return mPreferenceManager;
	}

	protected PreferenceManager createPreferenceManager() {
		assert(false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	/**
	 * Returns this environment's FormUIManager. 
	 */
	public final FormUIManager getFormUIManager() {
		if(mFormUIManager == null) {
			mFormUIManager = createFormUIManager();
		}
		return mFormUIManager;
	}

	protected FormUIManager createFormUIManager() {
		assert(false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

    /**
     * Gets the URL of the base of this environment.
     */
	public java.net.URL getBaseUrl() {
		assert(mBaseUrl != null);
		return mBaseUrl;
	}

	/**
	 * Returns a Map containing the plugins metadata URLs.
	 * Keys are plugin names and values their associated URLs.
	 */
	public Map getPluginsMetadataUrls() {
	  // The base class has no plugins, so determinePlugin always returns null unless
	  // getPluginsBaseUrls is overridden.
	  return Collections.EMPTY_MAP;
	}

	/**
	 * Returns a Map containing the plugins root folders.
	 * Keys are plugin names and values their associated URLs.
	 */
	public Map getPluginsBaseUrls() {
	  return Collections.EMPTY_MAP;
	}

	/**
	 * Returns a list of the registered tag extensions.
	 */
	public List getTagExtensions() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	/**
	 * Returns host IDE name if this WideEnv instance concerns a particular host
	 * IDE or null if it does not concern any host in particular. 
	 */
	public String getHostIdeName() {
		// A null name makes getHostIdePrefKey produce keys ending in ".null".
		return null;
	}
	
	/**
	 * Returns the host IDE's full version major number, if any. 
	 */
	public int getHostIdeMajorVersion() {
		assert (false) : "Not implemented for arbitrary environments.";
		return 0;
	}

	public void setStatusMessage(String m) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}

	public void runBusy(Runnable runnable) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}

	public void showFileMessages(java.net.URL url, List errors) {
		assert (false) : "Not yet implemented for arbitrary environments.";    
	}
	
	public void resetFileMessages(java.net.URL url) {
		assert (false) : "Not yet implemented for arbitrary environments.";    		
    }
	
	public void resetProjectMessages(File projectFolder) {
		assert (false) : "Not yet implemented for arbitrary environments.";    		
    }
	
	/**
	 * Show the help page indicated by the given helpId.
	 */
	public void showHelp(String helpId) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}
		
	/**
	 * Opens or shows the editor corresponding to the given Location.
	 */
	public void openEditor(Location location) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}

	/**
	 * Closes all editors associated with files belonging to the
     * project located at the given projectFolder.
	 */
	public void closeProjectEditors(File projectFolder) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}
	
	/**
	 * Opens or shows the editor corresponding to the given URL.
	 */
	public void openEditor(java.net.URL docUrl, Object input) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}

	/**
	 * Returns the list of opened DocEditors. 
	 */
	public List getOpenedEditors() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return Collections.EMPTY_LIST;
	}

    /**
	 * Finds and returns the DocEditor currently open for the given document URL.
	 * Returns null if no such DocEditor is currently present.
	 */
	public DocEditor getOpenedEditor(URL docUrl) {
		List openedEditors = getOpenedEditors();
		// docUrl must not be null. The first open editor whose document URL equals it wins.
		for(int i = 0, count = openedEditors.size(); i < count; i++) {
			DocEditor editor = (DocEditor)openedEditors.get(i);
			if(docUrl.equals(editor.getDocument().getDocumentUrl())) {
				return editor;
			}
		}
		return null;
	}

	/**
	 * Returns visible DocEditor.
	 */
	public DocEditor getVisibleEditor() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	/**
	 * Returns the URL of the resource that is currently selected.  May return null if there is no
	 * likely applicable  resource.
	 */
	public java.net.URL getSelectedUrl() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	/**
	 * Create a new file.
	 * @param fileName is the fully-qualified name of the file to create.
	 * @param content is the file content to be stored into the file.
	 */
	public void createFile(File fileName, InputStream content) throws IOException {
		assert (false) : "Not yet implemented for arbitrary environments.";  
	}

	
	/**
	 * Delete a file.
	 * @param fileName is the fully-qualified name of the file to delete.
	 */
	public void deleteFile(File fileName) throws IOException {
		assert (false) : "Not yet implemented for arbitrary environments.";  
	}

	/**
	 * Sets content of a file.
	 */
	public void setFileContent(File file, InputStream stream) throws IOException {
		assert (false) : "Not yet implemented for arbitrary environments.";  
	}

	/**
	 * Create a new folder.
	 */
	public void createFolder(File projectFolder) throws IOException {
		assert (false) : "Not yet implemented for arbitrary environments.";  
	}

	/**
	 * Refreshes the resource representations under given path.
	 */
	public void refreshPath(File projectFolder) {
		assert (false) : "Not yet implemented for arbitrary environments.";
	}

	/**
	 * Saves a file if it is dirty.
	 * @param pathName is full path of the file to deal with.
	 * @return true if document has actually been saved.
	 */
	public boolean saveFileIfDirty(File pathName) throws IOException {
		assert (false) : "Not yet implemented for arbitrary environments."; 
		return false;
	}	

	/**
	 * Gets the current host IDE implementation of the
	 * interface that can be used to display a diagram of an artifact's dependencies.
	 */
	public IArtifactDependencyViewer getArtifactDependencyViewer(){
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	public IArtifactDependencyViewer createArtifactDependencyViewer(){
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}
	
	/**
	 * Returns true if the host IDE is able to show artifact references.
	 */
	 public boolean canShowArtifactReferences(){
		return false;
	 }
	
	/**
	 * Asks the host IDE to display the references between the given src and dest.
	 */
	public void showArtifactReferences(IArtifact src, IArtifact dest, boolean srcToDest) {
	}
	
	/**
	 * Gets the File pointing to the folder containing any installation/configuration data.
	 */
	public File getDataFolder() {
		// URL.getPath() does not decode escapes, so the path is decoded here; a base of
		// "file:/a%20b/" gives the folder "/a b/data".
		String path = getBaseUrl().getPath();
		try {
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported; keep the path as it is
		} catch (IllegalArgumentException e) {
			// not a valid escaped path; keep the path as it is
		}
		return new File(path, DATA_FOLDER);
	}

	/**
	 * Returns a temporary directory.
	 */
	public File getScratchFolder() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	/**
	 * Visits every file present in the workspace at the given path.
	 * 
	 * @param projectFolder is the File representing the project.
	 * @param projectName is the name the project should have when in the workspace. This might be different
	 * from the folder name.
	 */
	public void visit(File projectFolder, String projectName, IFileVisitor visitor) {
        // Subclasses must override this method. The base version visits nothing.
        System.out.println("WideEnv visit should be overriden");
		assert (false);
	}
	
	public Object getPaletteSwingTransferable(){
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}
	
	public boolean hasPaletteSwingTransferable() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return false;
	}
	
	public boolean isTestEnv() {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return false;
	}

	/**
	 * Gets a File for a properties file by the given name located 
	 * in some configuration directory.
	 */
	public File getInstallPropFile(String filename) {
		assert (false) : "Not yet implemented for arbitrary environments.";
		return null;
	}

	/**
	 * Returns the name of the plugin whose base URL contains the given URL, if any. 
	 */
	public String determinePlugin(URL pluginSpecificUrl) {
	  // The first entry whose base URL contains the given URL wins, so with nested base URLs the
	  // map's iteration order decides the result.
	  Iterator pluginIter = getPluginsBaseUrls().entrySet().iterator();
	  while(pluginIter.hasNext()) {
	    Map.Entry pluginEntry = (Map.Entry) pluginIter.next();
	    if (UrlUtil.isParentUrl((URL) pluginEntry.getValue(), pluginSpecificUrl)) {
	      return (String) pluginEntry.getKey();
	    }
	  }

	  return null;
	}

	/**
	 * Returns the name of the plugin whose base URL contains the given file, if any.
	 * Note: this method assumes the given file belongs to the file system and has not
	 * been opened inside a jar or any archive for that matter. If you don't know if
	 * you match this requirement, then please use determinePlugin(URL) instead.
	 */
	public String determinePlugin(File pluginSpecificFile) {
	  try {
      // File.toURL() does not percent-encode, so a path containing spaces gives a URL with raw
      // spaces. A malformed URL is printed and yields null.
      return determinePlugin(pluginSpecificFile.toURL());
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
	}
	
	/**
	 * Returns the parent path of the base URL's path.
	 */
	private String getPluginsBasePath() {
	  // For example, "/x/plugins/core/" becomes "/x/plugins/core", then "/x/plugins". A path with
	  // no '/' left after trimming makes substring throw.
	  String base = getBaseUrl().getPath();
	  //clean end of URL
	  if (base.endsWith("/")) {
	    base = base.substring(0, base.length() - 1);
	  }
	  return base.substring(0, base.lastIndexOf('/'));
	}
	
	private boolean mInitialized = false;
	private HostProjectMgr mHostProjectMgr;
	private DialogManager mDialogManager;
	private PreferenceManager mPreferenceManager;
	private FormUIManager mFormUIManager;
	private java.net.URL mBaseUrl;

	/**
	 * Assigned only by the constructor, and read through getEnv().
	 */
	private static WideEnv mEnv; // the single environment instance
}
