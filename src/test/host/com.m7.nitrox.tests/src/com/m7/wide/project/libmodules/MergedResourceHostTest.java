/*
 * Builds a shared-library war in a temporary file, registers its path under the libraries key of
 * an instance preference node, and creates a project whose descriptor refers to that library by
 * name. After the web nature is added and builds finish, it checks the merged view of WebContent
 * and the library through MergedResourceManager and ValidationUtil. It then polls the page's JSP
 * markers until validation has reported something. The preference key is removed in @After so the
 * registered library does not carry into other tests.
 */
package com.m7.wide.project.libmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedFile;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.mldoc.ValidationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Test;

/**
 * The merged view of a web project: its web content and the library modules that its weblogic.xml
 * refers to, found among the libraries registered here, which the builder's validation asks for the
 * files that pages include.
 */
public class MergedResourceHostTest
{
	private IProject mProject;

	@After
	public void deleteProject() throws Exception
	{
		// The libraries key is removed before the project is deleted, so later tests see no
		// registered library.
		InstanceScope.INSTANCE.getNode("com.bea.workshop.wls.core").remove("libraries");
		mProject.delete(true, true, null);
	}

	@Test
	public void mergedViewHoldsTheWebContentAndLibrariesThatValidationFinds() throws Exception
	{
		// a shared library, a .war named and versioned by its manifest, registered in the preference
		File war = File.createTempFile("shared", ".war");
		// The manifest names the library shared-pages at specification version 1.1 while the
		// descriptor asks for 1.0, and the checks on lib/top.jspf below still find it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war)))
		{
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\nExtension-Name: shared-pages\nSpecification-Version: 1.1\n\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("lib/top.jspf"));
			zip.write("<b>top</b>\n".getBytes(StandardCharsets.UTF_8));
		}
		// The preference value is the war's path.
		InstanceScope.INSTANCE.getNode("com.bea.workshop.wls.core").put("libraries", war.getPath());

		// The page includes one file from WebContent and one from the library, plus a file and an
		// image that exist nowhere.
		mProject = TestProjects.create("merged", true,
			"page.jsp", "<html><body><jsp:directive.include file=\"inc/part.jspf\"/><jsp:directive.include file=\"lib/top.jspf\"/>"
				+ "<jsp:directive.include file=\"inc/gone.jspf\"/><img src=\"inc/gone.gif\"/></body></html>\n");
		// inc and WEB-INF are created before the files written into them.
		mProject.getFolder("WebContent/inc").create(true, true, null);
		mProject.getFolder("WebContent/WEB-INF").create(true, true, null);
		TestProjects.createFile(mProject, "WebContent/inc/part.jspf", "<b>part</b>\n");
		TestProjects.createFile(mProject, "WebContent/WEB-INF/weblogic.xml", "<weblogic-web-app><library-ref>"
			+ "<library-name>shared-pages</library-name><specification-version>1.0</specification-version>"
			+ "</library-ref></weblogic-web-app>\n");
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();

		IMergedContainer view = MergedResourceManager.getMergedWebAppView(mProject);
		assertEquals(mProject.getFolder("WebContent"), view.getUnderlyingResource());
		List<String> names = new ArrayList<String>();
		for (IMergedResource child : view.getChildren())
			names.add(child.getName());
		// The children include page.jsp and inc from WebContent and lib from the library, so the
		// view joins both sources at its top level.
		assertTrue(names.toString(), names.contains("page.jsp") && names.contains("inc") && names.contains("lib"));
		// Paths are given from the web root with a leading slash; part.jspf resolves to the
		// workspace file.
		IMergedResource part = ValidationUtil.getMergedResource(
			Util.getWebProject(mProject).getWebApp(0), "/inc/part.jspf");
		assertEquals(mProject.getFile("WebContent/inc/part.jspf"), part.getUnderlyingResource());
		IMergedFile top = (IMergedFile)ValidationUtil.getMergedResource(
			Util.getWebProject(mProject).getWebApp(0), "/lib/top.jspf");
		assertEquals("shared-pages", top.getLibraryModule().getName());
		// The library file comes back as a file on disk with the war entry's exact content.
		assertEquals("<b>top</b>\n", Files.readString(top.getUnderlyingFile().toPath()));

		// the build's validation marks the page for the include and image that are in no library only
		List<String> messages = new ArrayList<String>();
		// Polls for up to 50 rounds. In each round the empty invokeAndWait lets queued Swing work
		// run first, then builds are awaited and the page's markers are read. The loop stops at
		// the first round that yields any message.
		for (int i = 0; i < 50 && messages.isEmpty(); i++)
		{
			SwingUtilities.invokeAndWait(() -> {
			});
			TestProjects.waitForBuilds();
			for (IMarker marker : mProject.getFile("WebContent/page.jsp").findMarkers(
				Plugin.getDefault().getJspMarkerID(), true, IResource.DEPTH_ZERO))
				messages.add((String) marker.getAttribute(IMarker.MESSAGE));
		}
		// Sorted so the comparison does not depend on marker order; the included inc/part.jspf and
		// lib/top.jspf give no message.
		messages.sort(null);
		assertEquals("[Missing file: inc/gone.gif, Missing file: inc/gone.jspf]", messages.toString());
	}
}
