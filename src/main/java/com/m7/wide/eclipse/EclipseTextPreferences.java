/*
 * Supplies text-formatting preferences and a per-document default charset. The maximum line length
 * and one indent unit come from the HTML core plugin's preference store. The constructor registers
 * this instance as a listener on that store, so any later property change re-runs init and
 * replaces both cached values. The charset is looked up by resolving the document URL to a
 * workspace resource, and the result is null when the URL does not map to a file.
 */
package com.m7.wide.eclipse;

import com.bea.workshop.common.util.logging.LoggingService;
import com.m7.util.StringUtil;
import com.m7.wide.TextPreferences;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.mldoc.Document;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.wst.html.core.internal.HTMLCorePlugin;

public class EclipseTextPreferences implements TextPreferences,
		Preferences.IPropertyChangeListener {

	public EclipseTextPreferences() {
		HTMLCorePlugin.getDefault().getPluginPreferences()
				.addPropertyChangeListener(this);
		init();
	}

	private void init() {
		Preferences prefs = HTMLCorePlugin.getDefault()
				.getPluginPreferences();
		// A stored width of zero or below, which includes an unset key read as 0, falls back to 80
		// columns.
		this.mMaxLineLen = prefs.getInt("lineWidth");
		if (mMaxLineLen <= 0) {
			mMaxLineLen = 80;
		}
		// Negative sizes are clamped to 0, which gives an empty indent string. For example, size 4
		// with "tab" yields four tab characters, and size 4 with any other value yields four
		// spaces.
		final int indentCount = Math.max(prefs.getInt("indentationSize"), 0);
		final String indentCharStr = prefs.getString("indentationChar");
		char indentChar;
		if ("tab".equals(indentCharStr)) {
			indentChar = '\t';
		} else {
			indentChar = ' ';
		}
		mIndentStr = StringUtil.repeat(indentChar, indentCount);
	}

	public int getMaxLineLen() {
		return mMaxLineLen;
	}

	private int mMaxLineLen;

	private String mIndentStr;

	public String getIndentStr() {
		return mIndentStr;
	}

	public void propertyChange(Preferences.PropertyChangeEvent event) {
		init();
	}

	/**
	 * Three sources are tried in turn and each later one only when the earlier gave null. A
	 * CoreException is logged and the charset found so far, possibly null, is returned.
	 */
	public String getDefaultCharset(Document document) {
		String charset = null;
		IResource res = Util.UrlToResource(null, document.getDocumentUrl());
		if (res instanceof IFile) {
			try {
				IFile file = (IFile) res;
				// Charset explicitly set on the file
				charset = file.getCharset(false);
				if (charset == null) {
					// Fall back to the default charset of the file's content type
					IContentDescription contentDescription = file.getContentDescription();
					if (contentDescription != null) {
						IContentType contentType = contentDescription.getContentType();
						if (contentType != null) {
							charset = contentType.getDefaultCharset();
						}
					}
					if (charset == null) {
						// Fall back to the implicit (inherited) charset
						charset = file.getCharset(true);
					}
				}
			} catch (CoreException ce) {
				LoggingService.logException(Plugin.getDefault(), ce);
			}
		}
		return charset;
	}

}
