// Stand-in for WTP's server core (org.eclipse.wst.server.core): a configured server.
package org.eclipse.wst.server.core;

/**
 * Empty here, whereas WTP's IServer declares the server's name, type, state and start and stop.
 */
public interface IServer {
}
