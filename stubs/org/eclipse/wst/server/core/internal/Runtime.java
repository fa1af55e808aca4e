// Stand-in for WTP's server core (org.eclipse.wst.server.core): a configured runtime of a runtime type.
package org.eclipse.wst.server.core.internal;

import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerCore;

public class Runtime extends Base implements IRuntime {
	/**
	 * The type named by the attribute runtime-type-id, or null.
	 */
	public RuntimeType getRuntimeType() {
		String id = getAttribute("runtime-type-id", (String) null);
		for (RuntimeType type : ServerCore.getRuntimeTypes())
			if (type.getId().equals(id))
				return type;
		return null;
	}
}
