package com.m7.wide.eclipse.project.facet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Test;

/**
 * A project brought into the workspace with an old facet id in its settings is upgraded by the
 * project's upgrade participant.
 */
public class ProjectUpgradeHostTest
{
	private IProject mProject;

	@After
	public void deleteProject() throws Exception
	{
		mProject.delete(true, true, null);
	}

	@Test
	public void oldFacetIdIsRenamedWhenTheProjectIsAdded() throws Exception
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		mProject = workspace.getRoot().getProject("old");
		IFile settings = mProject.getFile(".settings/org.eclipse.wst.common.project.facet.core.xml");
		workspace.run(monitor -> {
			mProject.create(null);
			mProject.open(null);
			if (!mProject.getFolder(".settings").exists())
				mProject.getFolder(".settings").create(true, true, null);
			settings.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<faceted-project>\n"
				+ "  <installed facet=\"jst.web\" version=\"2.4\"/>\n  <installed facet=\"wstudio.jsf\" version=\"1.1\"/>\n"
				+ "</faceted-project>\n").getBytes(StandardCharsets.UTF_8)), true, null);
		}, null);
		String text = "";
		for (int i = 0; i < 50 && !text.contains("workshop.jsf"); i++)
		{
			Thread.sleep(200);
			text = new String(settings.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(text, text.contains("\"workshop.jsf\""));
		assertTrue(text, !text.contains("wstudio.jsf") && text.contains("\"jst.web\""));
	}
}
