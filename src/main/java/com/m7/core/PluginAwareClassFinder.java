package com.m7.core;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Loads classes named in metadata through the class loader of the plug-in that contributed the
 * metadata.
 */
public class PluginAwareClassFinder {

	/**
	 * Loads the class through the named plug-in's bundle; with no plug-in id, or one that is not
	 * installed, through this plug-in's class loader.
	 */
	public static Class getClass(String className, String pluginId) throws ClassNotFoundException {
		if (pluginId != null && Platform.isRunning()) {
			Bundle bundle = Platform.getBundle(pluginId);
			if (bundle != null)
				return bundle.loadClass(className);
		}
		return getClass(className);
	}

	/**
	 * Loads the class through this plug-in's class loader.
	 */
	public static Class getClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, PluginAwareClassFinder.class.getClassLoader());
	}
}
