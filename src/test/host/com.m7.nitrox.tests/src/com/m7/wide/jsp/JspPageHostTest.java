package com.m7.wide.jsp;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.jstudio.appexplorer.DependencyViewer;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.action.ShowDependencies;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A JSP page with the JSP scripting elements, as its web project meets it: the design shows
 * scriptlets and expressions as script boxes and the page an include directive includes; the include
 * is a dependency of the page, a missing one is reported; Ctrl+click on a link of the source page
 * opens the linked page.
 */
public class JspPageHostTest
{
	private static final String PAGE = "<%@ page contentType=\"text/html\" %>\n<%-- a note --%>\n<%! int n; %>\n"
		+ "<html><body>\n<%@ include file=\"header.jspf\" %>\n<p>Visits: <%= ++n %></p>\n"
		+ "<% if (n > 1) { %><p>again</p><% } %>\n<p><a href=\"about.html\">About</a></p>\n"
		+ "<%@ include file=\"missing.jspf\" %>\n</body></html>\n";

	private IProject mProject;

	@Before
	public void createWebProject() throws Exception
	{
		mProject = TestProjects.create("jsp", true, "index.jsp", PAGE, "header.jspf", "<div>Welcome</div>\n",
			"about.html", "<html><body><p>About us</p></body></html>\n");
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
	}

	@After
	public void deleteProject() throws Exception
	{
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		TestProjects.waitForBuilds();
		mProject.delete(true, true, null);
	}

	@Test
	public void scriptsIncludesAndLinksOfAJspPage() throws Exception
	{
		// the missing include is reported, and only it
		List<String> problems = new ArrayList<String>();
		for (int i = 0; i < 50 && problems.isEmpty(); i++)
		{
			Thread.sleep(200);
			ui(() -> null);
			for (IMarker marker : mProject.getFile("WebContent/index.jsp").findMarkers("com.m7.nitrox.jspMarker", true, IResource.DEPTH_ZERO))
				problems.add(marker.getAttribute(IMarker.MESSAGE, ""));
		}
		assertEquals("[Missing file: missing.jspf]", problems.toString());

		// Show Dependencies on the page: the included page is a node of its diagram
		IArtifact page = Util.getWebProject(mProject).getArtifactRetriever().getFileArtifact(
			mProject.getFile("WebContent/index.jsp").getLocation().toFile());
		JGoView diagram = ui(() -> {
			new ShowDependencies("showDependencies", "Show Dependencies").run(new ArtifactItem[] { new ArtifactItem(page) });
			return DependencyViewer.getInstance(false).getJGoView();
		});
		List<String> nodes = new ArrayList<String>();
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			JGoDocument doc = diagram.getDocument();
			for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos))
			{
				try
				{
					// the diagram's nodes (package-private) show the artifacts they hold
					Method getObject = doc.getObjectAtPos(pos).getClass().getMethod("getObject");
					getObject.setAccessible(true);
					if (getObject.invoke(doc.getObjectAtPos(pos)) instanceof IArtifact)
						nodes.add(((IArtifact)getObject.invoke(doc.getObjectAtPos(pos))).getName());
				}
				catch (NoSuchMethodException e)
				{
				}
				catch (Exception e)
				{
					failure[0] = e;
				}
			}
		});
		assertEquals(null, failure[0]);
		assertTrue(nodes.toString(), nodes.contains("header.jspf") && nodes.contains("missing.jspf"));

		// the design: script boxes for the expression and the scriptlets, the included page's text
		DynamicMultiPageEditor editor = ui(() -> (DynamicMultiPageEditor)IDE.openEditor(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), mProject.getFile("WebContent/index.jsp")));
		FlowDesignPane design = (FlowDesignPane)editor.getDocEditor().getPane(1);
		ui(() -> {
			editor.switchToPage(1, true);
			return null;
		});
		Document doc = editor.getDocument();
		List<String> views = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			DocumentComponent dc = (DocumentComponent)design.getContentComponent();
			for (ElementIterator it = doc.getElementIterator(new Range(0, doc.getLength()), 0xc1, null); it.hasNext();)
			{
				DocumentElement elem = it.nextElement();
				LineView line = dc.getRootView().getNearestLineView(elem.getModelOffset());
				int index = line != null ? line.getViewIndex(elem) : -1;
				if (index >= 0)
					views.add(line.getView(index).getClass().getSimpleName());
			}
			views.add(dc.getRootView().getNearestLineView(doc.getText().toString().indexOf("Welcome")).getText().toString());
		});
		assertTrue(views.toString(), views.remove(views.size() - 1).contains("Welcome"));
		assertEquals("[IncludeView, ExpressionView, ServerScriptView, ServerScriptView, IncludeView]", views.toString());

		// Ctrl+click on the link's page in the source page: the viewer's detectors give the link
		// under the pointer, the click opens it
		ui(() -> {
			editor.switchToSource();
			ISourceViewer viewer = editor.getTextEditor().getViewer();
			int at = viewer.getDocument().get().indexOf("about.html") + 3;
			IHyperlink[] links = null;
			for (IHyperlinkDetector detector : editor.getTextEditor().getInternalSourceConfig().getHyperlinkDetectors(viewer))
				links = links != null ? links : detector.detectHyperlinks(viewer, new Region(at, 0), false);
			assertNotNull("no link under the pointer", links);
			links[0].open();
			return null;
		});
		String opened = "";
		for (int i = 0; i < 50 && !opened.equals("about.html"); i++)
		{
			Thread.sleep(200);
			opened = ui(() -> {
				IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				return wp.getActiveEditor() == null ? "" : wp.getActiveEditor().getEditorInput().getName();
			});
		}
		assertEquals("about.html", opened);
	}
}
