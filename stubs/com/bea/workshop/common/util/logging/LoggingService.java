// Stand-in for the maker's logging service (com.bea.workshop.common): writes exceptions to the platform log.
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class LoggingService
{
	public static void logException(String pluginId, Throwable e)
	{
		Platform.getLog(Platform.getBundle(pluginId)).log(new Status(IStatus.ERROR, pluginId, String.valueOf(e.getMessage()), e));
	}

	public static void logException(Plugin plugin, Throwable e)
	{
		logException(plugin.getBundle().getSymbolicName(), e);
	}
}
