// Stand-in for the maker's bundle helper (com.bea.workshop.common): loads a class through a named bundle.
package com.bea.workshop.common.util;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class PluginUtil
{
	/**
	 * Loads the class through the bundle.
	 *
	 * @throws IllegalStateException when the bundle is not installed or lacks the class
	 */
	public static Class loadClass(String bundleId, String className)
	{
		Bundle bundle = Platform.getBundle(bundleId);
		if (bundle == null)
			throw new IllegalStateException("bundle not installed: " + bundleId);
		try
		{
			return bundle.loadClass(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
