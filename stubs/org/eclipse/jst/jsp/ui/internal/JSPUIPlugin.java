// Stand-in for WTP's JSP UI plug-in (org.eclipse.jst.jsp.ui, not packaged by Debian): owns the JSP editor preference store.
package org.eclipse.jst.jsp.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Activator of the JSP UI stand-in.
 */
public class JSPUIPlugin extends AbstractUIPlugin {
	private static JSPUIPlugin sPlugin;

	public JSPUIPlugin() {
		sPlugin = this;
	}

	public static JSPUIPlugin getDefault() {
		return sPlugin;
	}
}
