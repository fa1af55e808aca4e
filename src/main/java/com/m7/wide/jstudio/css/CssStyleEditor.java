package com.m7.wide.jstudio.css;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * Helper class for showing the CssPropertyPanel in a dialog and
 * returning the string value of the new style.
 * 
 */

public class CssStyleEditor {
	private String mStyleText;
	private WebApp mWebApp;
	private URL mBaseUrl;

	public CssStyleEditor(String styleText, WebApp webapp, URL baseUrl) {
		mStyleText = styleText;
		mWebApp = webapp;
		mBaseUrl = baseUrl;
	}

	/**
	 * Edits the style; returns the new declaration, or null if cancelled.
	 */
	public String editStyle() {
		// For unparsable style text the panel is empty, and OK then yields "".
		CssPropertyPanel propertyPanel = new CssPropertyPanel(mStyleText, mWebApp, mBaseUrl);

		// Create dialog and display it.
		OkDialog dlg = new OkDialog( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.cssBaseName(), "css.dialogTitle") );
		dlg.addCenter( propertyPanel );
		dlg.setVisible( true );
		// Cancel yields null, which callers can tell apart from "" for an empty declaration.
		if ( dlg.isCancelled() ) {
			return null;
		}

		return propertyPanel.getStyleDeclaration();
	}
}
