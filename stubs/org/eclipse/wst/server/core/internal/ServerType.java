// Stand-in for WTP's server core (org.eclipse.wst.server.core): a contributed server type.
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IConfigurationElement;

public class ServerType {
	private IConfigurationElement element;

	public ServerType(IConfigurationElement element) {
		this.element = element;
	}

	public String getId() {
		return element.getAttribute("id");
	}

	/**
	 * The bundle that contributed the type.
	 */
	public String getNamespace() {
		return element.getDeclaringExtension().getNamespaceIdentifier();
	}
}
