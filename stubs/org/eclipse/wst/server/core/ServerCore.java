// Stand-in for WTP's server core (org.eclipse.wst.server.core): the server and runtime types contributed to its extension points.
package org.eclipse.wst.server.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.internal.IStartup;
import org.eclipse.wst.server.core.internal.RuntimeType;
import org.eclipse.wst.server.core.internal.ServerType;

/**
 * Only the types are offered here, whereas WTP's ServerCore also lists the configured servers and
 * runtimes through getServers and getRuntimes.
 */
public final class ServerCore {
	private static List<RuntimeType> runtimeTypes;
	private static List<ServerType> serverTypes;

	/**
	 * The runtime types of the extension point runtimeTypes, read once.
	 */
	public static synchronized RuntimeType[] getRuntimeTypes() {
		if (runtimeTypes == null) {
			executeStartups();
			runtimeTypes = new ArrayList<RuntimeType>();
			for (IConfigurationElement element : elements("runtimeTypes"))
				runtimeTypes.add(new RuntimeType(element));
		}
		return runtimeTypes.toArray(new RuntimeType[runtimeTypes.size()]);
	}

	/**
	 * The server types of the extension point serverTypes, read once.
	 */
	public static synchronized ServerType[] getServerTypes() {
		if (serverTypes == null) {
			executeStartups();
			serverTypes = new ArrayList<ServerType>();
			for (IConfigurationElement element : elements("serverTypes"))
				serverTypes.add(new ServerType(element));
		}
		return serverTypes.toArray(new ServerType[serverTypes.size()]);
	}

	private static boolean started;

	/**
	 * Runs the startup classes of the extension point internalStartup once, before the types are
	 * first read.
	 */
	private static void executeStartups() {
		if (started)
			return;
		started = true;
		for (IConfigurationElement element : elements("internalStartup")) {
			try {
				((IStartup) element.createExecutableExtension("class")).startup();
			} catch (CoreException e) {
				Platform.getLog(ServerCore.class).log(e.getStatus());
			}
		}
	}

	private static IConfigurationElement[] elements(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.wst.server.core", point);
	}
}
