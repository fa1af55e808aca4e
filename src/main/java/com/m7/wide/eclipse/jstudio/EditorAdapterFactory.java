/*
 * Adapts DynamicMultiPageEditor objects to IGotoMarker: getAdapter wraps the editor in an object
 * whose gotoMarker hands the marker to the editor, and getAdapterList declares that one adapter
 * type.
 */
package com.m7.wide.eclipse.jstudio;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.ide.IGotoMarker;

/**
 * Adapter factory supplying IGotoMarker for DynamicMultiPageEditor.
 */

public class EditorAdapterFactory implements IAdapterFactory {

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (IGotoMarker.class.equals(adapterType) && adaptableObject instanceof DynamicMultiPageEditor) {
			final DynamicMultiPageEditor editor = (DynamicMultiPageEditor)adaptableObject;
			return new IGotoMarker() {
				public void gotoMarker(IMarker marker) {
					editor.gotoMarker(marker);
				}
			};
		}
		// Any other adapter type or adaptable object gets null, meaning no adapter is offered.
		return null;
	}

	public Class[] getAdapterList() {
		return new Class[] { IGotoMarker.class };
	}

}
