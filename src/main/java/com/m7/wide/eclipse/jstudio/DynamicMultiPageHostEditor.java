package com.m7.wide.eclipse.jstudio;

import com.m7.wide.HostEditor;
import com.m7.wide.eclipse.Util;

/**
 * This is an adapter that let's our editor logic talk to the plug in without
 * knowing about the plug in.
 */
class DynamicMultiPageHostEditor implements HostEditor {
	
	//
	// Fields
	//
	private DynamicMultiPageEditor mEditor;

	//
	//
	//
	public DynamicMultiPageHostEditor(DynamicMultiPageEditor editor) {
		mEditor = editor;
	}
	
	//
	//
	//
	public void save(boolean confirm) {
		// confirm is passed straight to saveEditor, which asks the user before saving when it is
		// true.
		mEditor.getSite().getPage().saveEditor(mEditor, confirm);
	}

	//
	//
	//
	public void makeDirty(boolean isDirty) {
		mEditor.makeDirty(isDirty);
	}

	//
	//
	//
	public boolean isDirty() {
		return mEditor.isDirty();
	}
	
	/**
	 * Sync the presentation of action controls on the toolbar.
	 */
	public void syncActions() {
		// The cast assumes the site's contributor is a DocEditorActionBarContributor; any other
		// contributor throws ClassCastException.
		DocEditorActionBarContributor contributor = (DocEditorActionBarContributor)
			mEditor.getEditorSite().getActionBarContributor();
		contributor.syncActions();
	}
	
	/**
	 * Ask the host environment to give us focus if it re-parented our UI.
	 */
	public void requestFocus() {
		Util.activateEditor(mEditor);
	}
	
	/**
	 * Activate one of the editor panes.
	 */
	public void activatePane(int paneIndex) {
		// The pane index is used unchanged as the page index.
		mEditor.switchToPage(paneIndex, true);
	}

	/**
	 * Called by DocEditor before allowing the user to perform an edit.
	 */
	public boolean validateEdit() {
		return mEditor.validateEditorInputState();
	}
}
