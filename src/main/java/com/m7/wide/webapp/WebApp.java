/*
 * Models one web application: it keeps the application's metadata, its project and an ordered
 * array of plugins, and answers most questions either by asking the project's folder mapper or by
 * asking the plugins in array order. The constructor leaves an empty plugin array, and setPlugins
 * then builds the plugin-type map, the type introspector, both analyzers and the tag library
 * handler before initialising each plugin. Per-script implicit variables and non-app type prefixes
 * are cached per instance on first request. The run manager is a single static instance shared by
 * every WebApp and loaded lazily from preferences.
 */
package com.m7.wide.webapp;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.project.WebProject;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WebApp define the characteristics of the web application
 * an application can contain WebAppPlugin that handle specific
 * capabilities
 */
public class WebApp {
	private WebProject mWebProject;
	private WebAppMetaData mMetaData;
	private WebAppPlugin[] mPlugins;
	/**
	 * Filled only by setPlugins; if two plugins share a type, the later one replaces the earlier
	 * here but both stay in mPlugins.
	 */
	private Map mPluginsMap; // map <plugin Type, plugin instance>
	private DataTypeIntrospector mTypeIntrospector;
	private CodeAnalyzer mCodeAnalyzer;
	private CodeVarAnalyzer mCodeVarAnalyzer;
	private Locale mDefaultLocale;
	private List mNonAppClassPrefixes;
	private WebAppTagLibHandler mTagLibHandler;

    /** application type for java based applications */
    public static final String JAVA_APP_TYPE = "com.m7.webapp.java";

	public WebApp(WebAppMetaData metaData, WebProject project)
	{
		mMetaData = metaData;
		mWebProject = project;
		// An empty array lets the plugin loops below run zero times until setPlugins supplies real
		// plugins.
		mPlugins = new WebAppPlugin[0];
	}

	public void setPlugins(WebAppPlugin[] plugins)
	{
		mPlugins = plugins;

		mPluginsMap = new HashMap(plugins.length);
		for (int i = 0; i < plugins.length; i++)
		{
			WebAppPlugin plugin = mPlugins[i];
			mPluginsMap.put(plugin.getMetaData().getPluginType(), plugin);
		}

		// These factory methods read mPlugins and mMetaData, so the array must already be assigned
		// above.
		mTypeIntrospector = createTypeIntrospector();
		mCodeAnalyzer = createCodeAnalyzer();
		mCodeVarAnalyzer = createCodeVarAnalyzer();
		mTagLibHandler = new WebAppTagLibHandler(this);

		// Plugins are initialised only after the map, analyzers and tag library handler exist, so
		// initPlugin can reach other plugins through getPlugin.
		for (int i = 0; i < plugins.length; i++)
		{
			WebAppPlugin plugin = mPlugins[i];
			plugin.initPlugin();
		}

	}

	public WebAppPlugin[] getPlugins()
	{
		return mPlugins;
	}

	public WebAppFolderMapper getFolderMapper()
	{
		return mWebProject.getFolderMapper();
	}

	public WebAppPlugin getPlugin(String type)
	{
		return (WebAppPlugin) mPluginsMap.get(type);
	}

	// returns the doc type given by the first plugin that maps the URL
	public String getDocTypeFromUrl(URL url)
	{
		int count = mPlugins.length;
		for (int i = 0; i < count; i++)
		{
			// Array order decides the winner: if plugins 0 and 2 both map the URL, plugin 0's doc
			// type is returned.
			String docType = mPlugins[i].mapUrlToDocType(url);
			if (docType != null)	return (docType);
		}
		return null;
	}	

	public WebAppMetaData getMetaData()
	{
		return mMetaData;
	}

	public void close()
	{
		// The first call may load the run manager by reflection; it stays null if that load
		// failed.
		if (getRunManager() != null)
		{
			getRunManager().removeWebAppFromHotDeployList(this);
		}
	}
	
	public DataType getDataType(String typeName, List importedTypeNames)
	{
		// A null or empty name gets the unspecified type without consulting the introspector.
		if (typeName == null || typeName.length() == 0) return DataType.getUnspecifiedType();
	
		DataType type = null;
		if (mTypeIntrospector != null) type = mTypeIntrospector.introspect(typeName, importedTypeNames);
		// When no introspector exists or it finds nothing, an unknown placeholder type is
		// returned, so the result is never null.
		if (type == null)
		{
			type = new DataType(typeName, this);
			type.setUnknown();
		}

		return (type);
	}
	
	protected DataType loadDataType(DataType dt, boolean inherit, boolean propAccess)
	{
		if (mTypeIntrospector != null)
		{
			// The type is filled in place and the same object is returned; without an introspector
			// it comes back unchanged.
			mTypeIntrospector.load(dt, inherit, propAccess);
		}
		
		return (dt);
	}

	public URL getRootUrl()
	{
		return (getFolderMapper().getLocalRootUrl());
	}
	
	public URL resolveUri(URL refUrl, String uri)
	{
		return (getFolderMapper().resolveUri(refUrl, uri));
	}

	public URL resolveUri(String uri)
	{
		return getFolderMapper().resolveUri(uri);
	}
	
	public Collection resolveMultipleUri(Collection filePaths)
	{
		if (filePaths == null) return Collections.EMPTY_LIST;
	
		List urls = new ArrayList(filePaths.size());
		
		Iterator iter = filePaths.iterator();
		while (iter.hasNext())
		{
			String filePath = (String) iter.next();
			URL url = resolveUri(filePath);
			// Paths the folder mapper cannot resolve are dropped, so three paths with one
			// unresolvable give a two-element list.
			if (url != null)
			{
				urls.add(url);
			}
		}
		
		return (urls);
	}
	
	public String makeAbsoluteUri(URL url)
	{
	 	return getFolderMapper().makeAbsoluteUri(url);
	}

	public CompoundLocalizer getLocalizer(Document referrerDoc)
	{
		return new CompoundLocalizer(this, referrerDoc);
	}

	public void setDefaultLocale(Locale locale)
	{
		mDefaultLocale = locale;
	}
	
	public Locale getDefaultLocale()
	{
		if (mDefaultLocale == null)
		{
			// Captured on first read, so later changes to the JVM default do not affect this app.
			mDefaultLocale = Locale.getDefault();
		}
		return mDefaultLocale;
	}
	
	public final CodeAnalyzer getCodeAnalyzer()
	{
		return mCodeAnalyzer;
	}
	
	public final CodeVarAnalyzer getCodeVarAnalyzer()
	{
		return mCodeVarAnalyzer;
	}
	
	public WebAppTagLibHandler getTagLibHandler()
	{
		return mTagLibHandler;
	}
	
	public List<ExternalVariable> getExternalVars(Document document)
	{
		List<ExternalVariable> vars = new ArrayList<ExternalVariable>();
		int count = mPlugins.length;
		for (int i = 0; i < count; i++)
		{
			// Disabled plugins contribute nothing here.
			if (mPlugins[i].isEnabled())
	        {
		        vars.addAll(mPlugins[i].getExternalVars(document));
	        }
		}
		
		// With no variables, callers get the shared immutable empty list and must not add to it.
		if (vars.isEmpty()) return (Collections.<ExternalVariable>emptyList());
		
		return (vars);
	}	
	
	/**
	 * The cache belongs to this WebApp. The first request for a script id fills it from this
	 * app's plugins, and later requests get that map. Unlike getExternalVars, disabled
	 * plugins are included. On a duplicate name, the later plugin's value wins.
	 */
	public Map getImplicitVars(String scriptId)
	{
		Map ivs = (Map) mImplicitVars.get(scriptId);
		if (ivs == null)
		{
			ivs = new HashMap();
			// initialise ivs for this script

			for (int i = 0; i < mPlugins.length; i++)
			{
				ivs.putAll(mPlugins[i].getImplicitVars(scriptId));
			}

			mImplicitVars.put(scriptId, ivs);
		}

		return ivs;
	}

	public WebProject getProject()
	{
		return mWebProject;
	}

	public boolean isMappedUri(String uri)
	{
		return false;			
	}
	
	public Marker getTypeMarker(String typeName)
	{
		return null;
	}

	protected DataTypeIntrospector createTypeIntrospector()
	{        
		// The first plugin in array order with a non-null introspector supplies it; any later ones
		// are ignored.
		int count = mPlugins.length;
		for (int i = 0; i < count; i++)
		{
			DataTypeIntrospector introspector = mPlugins[i].getTypeIntrospector();
			if (introspector != null) return introspector;
		}
		return null;
	}

	protected CodeAnalyzer createCodeAnalyzer()
	{
		return null;
	}

	protected CodeVarAnalyzer createCodeVarAnalyzer()
	{
		String className = mMetaData.getCodeVarAnalyzerClassName();
		if (className != null)
		{
			try
			{
				// The class is looked up with the metadata's owner plugin and needs a public
				// no-argument constructor; any throwable is logged and null returned.
				Class c = PluginAwareClassFinder.getClass(
						className,
						mMetaData.getOwnerPlugin());
				
				return (CodeVarAnalyzer) c.newInstance();
			}
			catch (Throwable ex)
			{
				LogMgr.getUnhandledExceptionLogger().error("WebApp.createCodeVarAnalyzer", ex);
			}
		}

		return null;
	}
	
	public Collection getAppDataTypeParents(String typeName)
	{
		return Collections.EMPTY_LIST;
	}

	public List getNonAppDataTypePrefixes()
	{
		if (mNonAppClassPrefixes == null)
		{
			// Built once from every plugin, enabled or not; later plugin changes are not
			// reflected.
			mNonAppClassPrefixes = new ArrayList();
			int count = mPlugins.length;
			for (int i = 0; i < count; i++)
			{
				mNonAppClassPrefixes.addAll(mPlugins[i].getNonAppDataTypePrefixes());
			}
		}
		return (mNonAppClassPrefixes);
	}

	public static RunManager getRunManager()
	{
		// Shared across all apps; if loading fails the field stays null and the next call tries
		// again.
		if (mRunManager == null)
		{
			String className = WideEnv.getEnv().getPreferenceManager().getString("webapp.runManager");
			String pluginName = WideEnv.getEnv().getPreferenceManager().getString("webapp.runManager.plugin");
	        try
	        {
		        Class managerClass = PluginAwareClassFinder.getClass(className, pluginName);
		        // The manager class must expose a public no-argument getInstance method, invoked
		        // statically with a null target.
		        Method getInstance = managerClass.getMethod("getInstance");
		        mRunManager = (RunManager) getInstance.invoke(null);
	        }
	        catch (Exception ex)
	        {
				LogMgr.getUnhandledExceptionLogger().error("WebApp.getRunManager",ex);
	        }
		}

		return (mRunManager);
	}

	public void pluginConfigurationChanged()
	{
		mTagLibHandler.pluginConfigurationChanged();
		mTagLibHandler.tagLibChanged(null);
	}

	public void releaseResources()
	{

	}

	/**
	 * Keyed by script id; entries are never removed, so each map is built once per app.
	 */
	private Map mImplicitVars = new HashMap();
	private static RunManager mRunManager;
}
