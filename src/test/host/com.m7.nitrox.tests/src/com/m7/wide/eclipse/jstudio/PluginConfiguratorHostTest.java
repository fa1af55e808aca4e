package com.m7.wide.eclipse.jstudio;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Licensed (the test switch), the start keeps the plug-in's own editors and views and removes what a
 * webapp plug-in without a licence contributes (the test data of fragment.xml): the workbench, which
 * read both before, no longer offers the removed ones.
 */
public class PluginConfiguratorHostTest
{
	@Test
	public void licensedStartRemovesTheUnlicensedWebappContributions() throws Exception
	{
		// Open With on a page: the page editor, no removed editor
		List<String> jspEditors = new ArrayList<String>(), strutsEditors = new ArrayList<String>();
		for (IEditorDescriptor editor : PlatformUI.getWorkbench().getEditorRegistry().getEditors("page.jsp"))
			jspEditors.add(editor.getId());
		for (IEditorDescriptor editor : PlatformUI.getWorkbench().getEditorRegistry().getEditors("page.struts"))
			strutsEditors.add(editor.getId());
		assertTrue(jspEditors.toString(), jspEditors.contains("com.m7.wide.eclipse.jstudio.DocEditor.jsp"));
		assertEquals("[]", strutsEditors.toString());

		// Show View: App Explorer opens, the removed view does not
		String opened = ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			String id = page.showView("com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView").getSite().getId();
			try {
				return id + "," + page.showView("com.m7.nitrox.struts.view").getSite().getId();
			} catch (PartInitException e) {
				return id;
			}
		});
		assertEquals("com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView", opened);
	}
}
