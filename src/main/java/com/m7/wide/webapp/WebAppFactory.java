/*
 * Builds a WebApp by reflection from the metadata registered for an application type. The app
 * class is looked up through its owner plugin and constructed with the metadata and project; then
 * one plugin per plugin metadata entry for that type is created and handed to setPlugins. Failures
 * while building the app are logged and produce null, while a plugin that cannot be built falls
 * back to a default plugin.
 */
package com.m7.wide.webapp;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory Class for WebApp creation
 * Create the WebApp instance and its underlying plugins based on the WebApp type
 */
public class WebAppFactory {

	public static WebApp createApp(String appType, WebProject project)
	{
		try
		{
			WebAppMetaData md = WebAppMetaData.getMetaDataByType(appType);
            // An unregistered type yields null without logging.
            if (md == null) return null;
			String appClassName = md.getAppClassName();

			Class c = PluginAwareClassFinder.getClass(
							appClassName,
							md.getOwnerPlugin());

			Class[] paramTypes = new Class[] { WebAppMetaData.class, WebProject.class };
			Constructor constructor = c.getConstructor(paramTypes);
			WebApp app = (WebApp) constructor.newInstance(new Object[] {md, project});
			WebAppPlugin[] plugins = getPlugins(app);
			// Plugins are attached after construction, so the app's constructor sees only the
			// empty plugin array.
			app.setPlugins(plugins);
            return (app);
		}
		catch (Exception ex)
		{
			LogMgr.getUnhandledExceptionLogger().error("WebAppFactory.createApp",ex);
		}

		return (null);
	}

	private static WebAppPlugin[] getPlugins(WebApp webapp)
	{
		List plugins = new ArrayList();
		// The metadata list order becomes the plugin array order, which sets precedence in
		// WebApp's first-match lookups.
		List mdList = WebAppPluginMetaData.getAllMetaData(webapp.getMetaData().getAppType());

		int count = mdList.size();
		for (int i = 0; i < count; i++)
		{
			WebAppPluginMetaData md = (WebAppPluginMetaData) mdList.get(i);
			plugins.add(createPlugin(md, webapp));
		}

		// Every metadata entry adds exactly one plugin, so the array length equals the metadata
		// count.
		count = plugins.size();
		WebAppPlugin[] result = new WebAppPlugin[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = (WebAppPlugin) plugins.get(i);
		}

		return (result);
	}

	private static WebAppPlugin createPlugin(WebAppPluginMetaData md, WebApp webapp)
	{
		String className = md.getPluginClassName();
		// With no class name, or when loading or constructing the class throws, the entry still
		// gets a DefaultWebAppPlugin built from the same metadata.
		if (className != null)
		{
            try
            {
                Class c = PluginAwareClassFinder.getClass(
                                className,
								md.getOwnerPlugin());

                Class[] paramTypes = new Class[] { WebAppPluginMetaData.class, WebApp.class };
                Constructor constructor = c.getConstructor(paramTypes);
                WebAppPlugin plugin = (WebAppPlugin) constructor.newInstance(new Object[] {md, webapp});

                return (plugin);
            }
            catch (Exception ex)
            {
				LogMgr.getUnhandledExceptionLogger().error("WebAppFactory.createPlugin", ex);
            }
		}
		
		return new DefaultWebAppPlugin(md, webapp);
	}

}
