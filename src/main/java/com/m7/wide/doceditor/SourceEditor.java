/*
 * Editor with exactly one pane, the source pane built for the document in createPanes. Index 0 is
 * both the default pane and the source pane.
 */
package com.m7.wide.doceditor;

import com.m7.wide.HostEditor;
import com.m7.wide.mldoc.Document;

public class SourceEditor
	extends AbstractEditor
{
	public SourceEditor(Document doc, HostEditor hostEditor)
	{
		super(doc, hostEditor);
	}


	// <AbstractEditor member functions>
	// ---------------------------------------------------------

	public void createPanes()
	{
		mPane = SourcePane.createSourcePane(getDocument());
	}

	public int countPanes()
	{
		return 1;
	}

	public EditorPane getPane(int index)
	{
		// Ignores index and returns null until createPanes has run.
		return mPane;
	}

	public int getDefaultPaneIndex()
	{
		return 0;
	}

	// </AbstractEditor member functions>

	// <Editor Member functions>
	// ---------------------------------------------------------

	public int getSourcePaneIndex()
	{
		return 0;
	}

	// </Editor Member functions>

	private SourcePane mPane;
}
