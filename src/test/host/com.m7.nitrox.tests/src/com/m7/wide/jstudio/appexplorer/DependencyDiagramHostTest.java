/*
 * Builds a two-page web project where a.jsp includes b.jsp, gives it the web nature, then runs
 * Show Dependencies on a.jsp's artifact on the SWT display thread and checks the editor site that
 * opens. The diagram is a Swing view, so the test waits until it has a width and then inspects the
 * JGo document on the Swing event thread: the two XaminerNode objects, the link between their
 * ports, the expander's collapse and re-expand, and the zoom scale. The helpers nodes and
 * assertLinked read the document, not the viewer, so each check sees the model as it stands after
 * the last click.
 */
package com.m7.wide.jstudio.appexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.appexplorer.DependencyViewer;
import com.m7.wide.eclipse.jstudio.appexplorer.XaminerActionContributor;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.action.ShowDependencies;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoView;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Show Dependencies on a page that includes another opens the dependency viewer (editor
 * com.m7.wide.eclipse.appExplorer with its print contributor, whose action handles the print
 * command), whose diagram shows the page as its centre node linked to the included page on its
 * right; the node's expander hides and shows the included page, and the zoom actions scale the view.
 */
public class DependencyDiagramHostTest
{
	private IProject mProject;

	@Before
	public void createWebProject() throws Exception
	{
		mProject = TestProjects.create("diagram", true,
			"a.jsp", "<jsp:directive.include file=\"b.jsp\"/>\n<html><body>a</body></html>\n",
			"b.jsp", "<p>b</p>\n");
		// Builds are awaited on both sides of the popup action, so the nature contribution runs on
		// built files and the artifact lookup in the test runs after that contribution's builds
		// have finished.
		TestProjects.waitForBuilds();
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
	}

	@After
	public void deleteProject() throws Exception
	{
		// Editors are closed without saving, on the display thread where workbench pages are used;
		// the wait lets builds started by the close settle before the project and its content are
		// deleted.
		PlatformUI.getWorkbench().getDisplay().syncExec(
			() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		TestProjects.waitForBuilds();
		mProject.delete(true, true, null);
	}

	@Test
	public void showDependenciesOpensTheDiagramOfThePage() throws Exception
	{
		WebProject web = Util.getWebProject(mProject);
		assertNotNull(web);
		// The artifact is looked up by the file's location on disk, not by its workspace path.
		IFileArtifact a = web.getArtifactRetriever().getFileArtifact(mProject.getFile("WebContent/a.jsp").getLocation().toFile());
		assertNotNull(a);

		// A one-element array carries the view out of the lambda, since a lambda can only capture
		// effectively final locals.
		JGoView[] view = new JGoView[1];
		// syncExec blocks until the action has run and the editor site has been checked on the
		// display thread, so view[0] is set before it is read below.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			new ShowDependencies("showDependencies", "Show Dependencies").run(new ArtifactItem[] { new ArtifactItem(a) });
			// The viewer fetched here must be the one the action just opened, since its site id,
			// contributor and print handler are checked next.
			DependencyViewer viewer = DependencyViewer.getInstance(false);
			assertEquals("com.m7.wide.eclipse.appExplorer", viewer.getEditorSite().getId());
			assertTrue(viewer.getEditorSite().getActionBarContributor() instanceof XaminerActionContributor);
			assertNotNull(viewer.getEditorSite().getActionBars().getGlobalActionHandler("print"));
			// its print action handles the print command, which Ctrl+P runs
			assertTrue(PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand(ActionFactory.PRINT.getCommandId()).isHandled());
			view[0] = viewer.getJGoView();
		});
		assertNotNull(view[0]);
		// the diagram is used once it is on screen
		for (int i = 0; i < 100 && view[0].getWidth() == 0; i++)
			Thread.sleep(100);

		// The poll above waits at most 100 × 100 ms, about 10 seconds, for a non-zero width and
		// does not fail on timeout; the document is then read on the Swing event thread, and
		// invokeAndWait passes any failure back wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			// the page is the centre node, linked from its right to the included page laid out
			// in the next layer, to its right
			List nodes = nodes(view[0].getDocument());
			// Exactly two nodes are expected, because nodes() skips links and other objects; the
			// checks below rely on document order putting the page first.
			assertEquals(2, nodes.size());
			XaminerNode page = (XaminerNode)nodes.get(0);
			XaminerNode included = (XaminerNode)nodes.get(1);
			assertSame(a, page.getObject());
			assertTrue(page.mIsCenter);
			assertEquals("b.jsp", ((IArtifact)included.getObject()).getName());
			// Positive coordinates show the layout placed the centre node away from the origin,
			// and the included node must start past the page's right edge.
			assertTrue(page.getLeft() > 0 && page.getTop() > 0);
			assertTrue(included.getLeft() > page.getLeft() + page.getWidth());
			assertLinked(page, included);

			// the page's right expander collapses its references, and expands them again
			Point expander = new Point(page.getLeft() + page.getWidth() - 1, page.getTop() + 3);
			// The point is 1 pixel inside the node's right edge and 3 below its top; for example,
			// a node at left 20, width 100 and top 30 gives (119, 33). doMouseClick must return
			// true, and the document then holds one node and no links on the right port.
			assertTrue(page.doMouseClick(0, expander, expander, view[0]));
			assertEquals(1, nodes(view[0].getDocument()).size());
			assertEquals(0, page.getRightPort().getNumLinks());
			// A second click on the same point brings the included node back, so the document is
			// read again and its second node is checked rather than the earlier reference.
			assertTrue(page.doMouseClick(0, expander, expander, view[0]));
			nodes = nodes(view[0].getDocument());
			assertEquals(2, nodes.size());
			assertLinked(page, (XaminerNode)nodes.get(1));

			// Zoom in moves the scale from 1.0 to 1.25, and zoom normal returns it to 1.0; the
			// actions are called with a null event, and 1e-9 absorbs floating-point error.
			new ZoomInAction(view[0]).actionPerformed(null);
			assertEquals(1.25, view[0].getScale(), 1e-9);
			new ZoomNormalAction(view[0]).actionPerformed(null);
			assertEquals(1.0, view[0].getScale(), 1e-9);
		});
	}

	/**
	 * The count is asserted first, so the link read from the first position is the only one on
	 * from's right port, and it must end at to's left port.
	 */
	private static void assertLinked(XaminerNode from, XaminerNode to)
	{
		assertEquals(1, from.getRightPort().getNumLinks());
		JGoLink link = from.getRightPort().getLinkAtPos(from.getRightPort().getFirstLinkPos());
		assertSame(to.getLeftPort(), link.getToPort());
	}

	/**
	 * Walks the document's object list from the first position to the last, keeping only
	 * XaminerNode instances in document order; links and other objects are skipped, and an empty
	 * document gives an empty list.
	 */
	private static List nodes(JGoDocument doc)
	{
		List nodes = new ArrayList();
		for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos))
		{
			JGoObject obj = doc.getObjectAtPos(pos);
			if (obj instanceof XaminerNode)
				nodes.add(obj);
		}
		return nodes;
	}
}
