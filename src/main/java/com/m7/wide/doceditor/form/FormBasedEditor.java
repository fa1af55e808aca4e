package com.m7.wide.doceditor.form;

import com.m7.wide.HostEditor;
import com.m7.wide.doceditor.MultiPaneEditor;
import com.m7.wide.mldoc.Document;

/**
 * Base class for form-based editors.
 */
public abstract class FormBasedEditor extends MultiPaneEditor {

	/**
	 * Initializes a new instance of FormBasedEditor.
	 */
	public FormBasedEditor(Document document, HostEditor hostEditor) {
		super(document, hostEditor);	
	}

	/**
	 * Overridden to return true only when the source pane is active.
	 */
	public boolean supportsCustomElemEditor() {
		// Custom element editors are offered only while the source pane is the active pane.
		return getActivePaneIndex() == getSourcePaneIndex();
	}

	/**
	 * Overridden to return true only when the source pane is active.
	 */
	public boolean supportsTagLibView() {
		return getActivePaneIndex() == getSourcePaneIndex(); 
	}
}
