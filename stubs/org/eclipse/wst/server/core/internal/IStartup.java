// Stand-in for WTP's server core (org.eclipse.wst.server.core): a class run when the server core starts.
package org.eclipse.wst.server.core.internal;

public interface IStartup {
	void startup();
}
