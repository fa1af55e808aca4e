package com.m7.wide.project.libmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.mldoc.ValidationUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Test;

/**
 * The merged view of a web project: its web content and its library modules (none without a
 * server), which the builder's validation asks for the files that pages include.
 */
public class MergedResourceHostTest
{
	private IProject mProject;

	@After
	public void deleteProject() throws Exception
	{
		mProject.delete(true, true, null);
	}

	@Test
	public void mergedViewHoldsTheWebContentThatValidationFinds() throws Exception
	{
		mProject = TestProjects.create("merged", true,
			"page.jsp", "<html><body><jsp:directive.include file=\"inc/part.jspf\"/>"
				+ "<jsp:directive.include file=\"inc/gone.jspf\"/><img src=\"inc/gone.gif\"/></body></html>\n");
		mProject.getFolder("WebContent/inc").create(true, true, null);
		TestProjects.createFile(mProject, "WebContent/inc/part.jspf", "<b>part</b>\n");
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();

		IMergedContainer view = MergedResourceManager.getMergedWebAppView(mProject);
		assertEquals(mProject.getFolder("WebContent"), view.getUnderlyingResource());
		List<String> names = new ArrayList<String>();
		for (IMergedResource child : view.getChildren())
			names.add(child.getName());
		assertTrue(names.toString(), names.contains("page.jsp") && names.contains("inc"));
		IMergedResource part = ValidationUtil.getMergedResource(
			Util.getWebProject(mProject).getWebApp(0), "/inc/part.jspf");
		assertEquals(mProject.getFile("WebContent/inc/part.jspf"), part.getUnderlyingResource());

		// the build's validation marks the page for the missing include and image only
		List<String> messages = new ArrayList<String>();
		for (int i = 0; i < 50 && messages.isEmpty(); i++)
		{
			SwingUtilities.invokeAndWait(() -> {
			});
			TestProjects.waitForBuilds();
			for (IMarker marker : mProject.getFile("WebContent/page.jsp").findMarkers(
				Plugin.getDefault().getJspMarkerID(), true, IResource.DEPTH_ZERO))
				messages.add((String) marker.getAttribute(IMarker.MESSAGE));
		}
		messages.sort(null);
		assertEquals("[Missing file: inc/gone.gif, Missing file: inc/gone.jspf]", messages.toString());
	}
}
