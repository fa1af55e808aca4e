// Stand-in for WTP's server core (org.eclipse.wst.server.core): the configured runtimes and servers; the stand-in keeps none across sessions, so a session starts with none.
package org.eclipse.wst.server.core.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;

public class ResourceManager {
	private static ResourceManager instance;

	/**
	 * Nothing ever fills these lists, so both getters always return empty arrays, unlike WTP,
	 * which returns the configured runtimes and servers.
	 */
	private List<IRuntime> runtimes = new ArrayList<IRuntime>();
	private List<IServer> servers = new ArrayList<IServer>();

	public static synchronized ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();
		return instance;
	}

	public IRuntime[] getRuntimes() {
		return runtimes.toArray(new IRuntime[runtimes.size()]);
	}

	public IServer[] getServers() {
		return servers.toArray(new IServer[servers.size()]);
	}
}
