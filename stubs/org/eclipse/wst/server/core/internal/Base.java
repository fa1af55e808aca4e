// Stand-in for WTP's server core (org.eclipse.wst.server.core): a configured element with its attributes.
package org.eclipse.wst.server.core.internal;

import java.util.HashMap;
import java.util.Map;

public abstract class Base {
	protected Map<String, String> map = new HashMap<String, String>();

	public String getAttribute(String attributeName, String defaultValue) {
		String value = map.get(attributeName);
		return value != null ? value : defaultValue;
	}
}
