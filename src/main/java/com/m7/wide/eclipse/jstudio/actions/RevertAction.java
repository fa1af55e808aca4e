/*
 * Action that reverts the wrapped multi-page editor to its saved state; it is enabled only while
 * that editor exists and has unsaved changes.
 */
package com.m7.wide.eclipse.jstudio.actions;

import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;

import org.eclipse.jface.action.Action;

public class RevertAction extends Action {

	private DynamicMultiPageEditor mEditorPart;

	public RevertAction(DynamicMultiPageEditor editorPart) {

		mEditorPart = editorPart;
	}

	@Override
	public void run() {

		// With no editor, running the action does nothing.
		if (mEditorPart != null) { mEditorPart.doRevertToSaved(); }
	}

	@Override
	public boolean isEnabled() {

		boolean enabled = mEditorPart != null && mEditorPart.isDirty();

		return enabled;
	}
}
