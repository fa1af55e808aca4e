/*
 * Gathers content generators from the plugins of a document's web application. The static methods
 * walk the plugin array in order and skip disabled plugins and those that return no provider. They
 * concatenate the lists from the remaining providers. Subclasses override the protected hooks,
 * which by default return the shared immutable empty list, and insertValueRef, which by default
 * reports false.
 */
package com.m7.wide.mldoc.generator;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.WebAppPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class returns document content gnerators and inserters
 * for specified value references. It also provides a method
 * for inserting a given value reference into a document.
 */
public abstract class DocContentProvider {

	protected List getEnumVarGenerators(Document document, ValueReference valRef) {
		return Collections.EMPTY_LIST;
	}

	protected List getFieldsGenerators(Document document, ValueReference valRef) {
		return Collections.EMPTY_LIST;
	}

	public boolean insertValueRef(ValueReference valRef, EditorPane editorPane, int direOrOffset) {
		return false;
	}

	/**
	 * The result is a new ArrayList, so callers may modify it even when every provider returned
	 * the immutable empty list.
	 */
	public static List getAllEnumVarGenerators(Document document, ValueReference valRef) {
		List results = new ArrayList();
		WebAppPlugin[] plugins = document.getWebApp().getPlugins();
		for (int i = 0; i < plugins.length; i++) {
			if (plugins[i].isEnabled()) {
				DocContentProvider provider = plugins[i].getDocContentProvider();
				if (provider != null)
					results.addAll(provider.getEnumVarGenerators(document, valRef));
			}
		}
		return results;
	}

	public static List getAllFieldsGenerators(Document document, ValueReference valRef) {
		List results = new ArrayList();
		WebAppPlugin[] plugins = document.getWebApp().getPlugins();
		for (int i = 0; i < plugins.length; i++) {
			if (plugins[i].isEnabled()) {
				DocContentProvider provider = plugins[i].getDocContentProvider();
				if (provider != null)
					results.addAll(provider.getFieldsGenerators(document, valRef));
			}
		}
		return results;
	}
}
