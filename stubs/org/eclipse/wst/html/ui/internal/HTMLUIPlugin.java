// Stand-in for WTP's HTML UI plug-in (org.eclipse.wst.html.ui, not packaged by Debian): owns the HTML editor preference store.
package org.eclipse.wst.html.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Activator of the HTML UI stand-in.
 */
public class HTMLUIPlugin extends AbstractUIPlugin {
	private static HTMLUIPlugin sPlugin;

	public HTMLUIPlugin() {
		sPlugin = this;
	}

	public static HTMLUIPlugin getDefault() {
		return sPlugin;
	}
}
