// Stand-in for WTP's server core (org.eclipse.wst.server.core): a configured server of a server type.
package org.eclipse.wst.server.core.internal;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;

public class Server extends Base implements IServer {
	/**
	 * The type named by the attribute server-type-id, or null.
	 */
	public ServerType getServerType() {
		String id = getAttribute("server-type-id", (String) null);
		for (ServerType type : ServerCore.getServerTypes())
			if (type.getId().equals(id))
				return type;
		return null;
	}
}
