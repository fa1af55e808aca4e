// Stand-in for WTP's HTML core plug-in (org.eclipse.wst.html.core, not packaged by Debian): holds the HTML source preferences.
package org.eclipse.wst.html.core.internal;

import org.eclipse.core.runtime.Plugin;

/**
 * Activator of the HTML core stand-in. Its preferences (lineWidth,
 * indentationSize, indentationChar) default from preferences.ini.
 */
public class HTMLCorePlugin extends Plugin {
	private static HTMLCorePlugin sPlugin;

	public HTMLCorePlugin() {
		sPlugin = this;
	}

	public static HTMLCorePlugin getDefault() {
		return sPlugin;
	}
}
