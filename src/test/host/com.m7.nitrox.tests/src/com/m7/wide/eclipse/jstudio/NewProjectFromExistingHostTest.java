/*
 * Drives the wizard that makes a web project from existing sources, from inside a running
 * workbench, the way a user would. It clicks a link in App Explorer's view by firing an SWT event
 * and fills the Swing text fields of the wizard's first page. It presses the dialog's buttons by
 * firing Selection events at them. Each test checks the wizard's messages and button states, and
 * then checks the workspace and App Explorer's model once the wizard has closed. Every project a
 * test makes is put into mProjects, and the @After method deletes them once builds have finished.
 */
package com.m7.wide.eclipse.jstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.dialog.SwingWizardWrapper;
import com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView;
import com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerTreeContentProvider;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactItem;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * App Explorer's link "create a web project from existing sources" opens the new project wizard;
 * a name already taken is refused, the project made at Next is undone for another name after Back,
 * and finishing makes the folder a web project whose pages App Explorer lists.
 */
public class NewProjectFromExistingHostTest
{
	/**
	 * Holds the projects to remove after each test: the one made beforehand and the one the wizard
	 * makes. JUnit makes a new instance for each test, so the list starts empty every time.
	 */
	private List<IProject> mProjects = new ArrayList<IProject>();

	@After
	public void deleteProjects() throws Exception
	{
		// Builds are waited for first, so no builder is still running on a project while it is
		// removed.
		TestProjects.waitForBuilds();
		// The first argument of delete(true, true, null) removes the contents on disk as well. For
		// a project the wizard made, that is the temp folder itself.
		for (IProject project : mProjects)
			project.delete(true, true, null);
	}

	@Test
	public void linkCreatesAWebProjectAtTheFolder() throws Exception
	{
		// Made only so that the wizard finds the name "taken" already in use.
		mProjects.add(TestProjects.create("taken", false));
		// Lays out a temp folder with a WebContent folder holding WEB-INF/web.xml and two pages,
		// where index.jsp links to about.jsp.
		File folder = Files.createTempDirectory("existing").toFile();
		write(folder, "WebContent/WEB-INF/web.xml", "<web-app/>\n");
		write(folder, "WebContent/index.jsp", "<html><body><a href=\"about.jsp\">about</a></body></html>\n");
		write(folder, "WebContent/about.jsp", "<p>about</p>\n");

		WizardDialog wizard = openWizard();
		Shell shell = wizard.getShell();
		// Index 0 is the directory field and index 1 the name field, in the order textFields meets
		// them while walking the page.
		List<JTextField> fields = fields(wizard);

		// the folder as the directory browsed to, then a taken name: refused
		TestProjects.ui(() -> {
			fields.get(0).setText(folder.getPath());
			fields.get(1).setText("taken");
			return null;
		});
		// Fetched once: only field text changes afterwards, so the later message checks read this
		// same page.
		IWizardPage page = TestProjects.ui(() -> wizard.getCurrentPage());
		// The cast unboxes the Integer that ui returns, so it compares as an int with the ERROR
		// constant.
		assertEquals(IMessageProvider.ERROR, (int)TestProjects.ui(() -> ((IMessageProvider)page).getMessageType()));
		assertFalse(TestProjects.ui(() -> TestProjects.button(shell, "Next >").isEnabled()));
		// a name no project can have: refused with the name check's message
		TestProjects.ui(() -> {
			fields.get(1).setText("bad/name");
			return null;
		});
		// The expected text comes from the workspace's own name check, so the test does not
		// hard-code its wording. The name is invalid because "/" is a path separator.
		assertEquals(ResourcesPlugin.getWorkspace().validateName("bad/name", IResource.PROJECT).getMessage(),
			TestProjects.ui(() -> ((IMessageProvider)page).getMessage()));

		// a free name, Next to the folder mappings (the project is made), Back, another name, Next, Finish
		TestProjects.ui(() -> {
			fields.get(1).setText("first");
			return null;
		});
		assertTrue(TestProjects.ui(() -> TestProjects.button(shell, "Next >").isEnabled()));
		// This Next makes the project "first". Back plus a new name must undo it, which is checked
		// once the wizard has finished.
		press(shell, "Next >");
		press(shell, "< Back");
		TestProjects.ui(() -> {
			fields.get(1).setText("existing");
			return null;
		});
		// A null message means the page shows neither an error nor a warning for the name
		// "existing".
		assertEquals(null, TestProjects.ui(() -> ((IMessageProvider)page).getMessage()));
		assertTrue(TestProjects.ui(() -> TestProjects.button(shell, "Finish").isEnabled()));
		press(shell, "Next >");
		press(shell, "Finish");
		// A disposed shell shows that Finish closed the wizard.
		assertTrue(TestProjects.ui(() -> shell.isDisposed()));
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("first").exists());

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("existing");
		mProjects.add(project);
		assertTrue(project.isOpen());
		// The project lives at the chosen folder itself rather than inside the workspace, so its
		// location is the temp path.
		assertEquals(new Path(folder.getPath()), project.getLocation());
		assertTrue(project.hasNature("com.m7.nitrox.webProjectNature"));
		WebProject web = Util.getWebProject(project);
		assertNotNull(web);
		TestProjects.waitForBuilds();
		// An empty task run with invokeAndWait returns only after the Swing events queued before
		// it have run, so App Explorer has taken in the build's changes before it is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		// The children of the web content folder, sorted: WEB-INF and both pages.
		assertEquals(List.of("WEB-INF", "about.jsp", "index.jsp"), TestProjects.appExplorerPages(web));
	}

	/**
	 * A folder with its pages at its root: Cancel after Next leaves it as it was; Finish makes it a Java
	 * project with the JRE, where a page's bean of a JRE class is known, and App Explorer lists the pages
	 * under the web application.
	 */
	@Test
	public void folderWithPagesAtItsRootGetsTheJre() throws Exception
	{
		// Here the pages sit at the folder's root, not under WebContent. index.jsp declares a bean
		// of a JRE class and includes a file that does not exist.
		File folder = Files.createTempDirectory("root").toFile();
		write(folder, "WEB-INF/web.xml", "<web-app/>\n");
		write(folder, "index.jsp", "<jsp:useBean id=\"list\" class=\"java.util.ArrayList\"/>\n<%@ include file=\"missing.jspf\" %>\n");
		// The wizard runs twice on the same folder and name: first cancelled after Next, then
		// finished.
		for (String last : new String[] { "Cancel", "Finish" })
		{
			WizardDialog wizard = openWizard();
			List<JTextField> fields = fields(wizard);
			TestProjects.ui(() -> {
				fields.get(0).setText(folder.getPath());
				fields.get(1).setText("root");
				return null;
			});
			press(wizard.getShell(), "Next >");
			press(wizard.getShell(), last);
			// After Cancel every entry counts, so the folder must hold exactly WEB-INF and
			// index.jsp, with nothing from the first Next left behind. After Finish, entries
			// starting with "." (the files the project adds) are filtered out. The message names
			// which pass failed.
			assertEquals(last, List.of("WEB-INF", "index.jsp"), List.of(folder.list()).stream().filter(n -> last.equals("Cancel")
				|| !n.startsWith(".")).sorted().toList());
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("root");
		mProjects.add(project);
		TestProjects.waitForBuilds();
		List<String> problems = new ArrayList<String>();
		// Polls up to 50 times at 200 ms, about 10 s, and stops as soon as index.jsp carries any
		// marker of this type.
		for (int i = 0; i < 50 && problems.isEmpty(); i++)
		{
			Thread.sleep(200);
			for (IMarker marker : project.getFile("index.jsp").findMarkers("com.m7.nitrox.jspMarker", true, IResource.DEPTH_ZERO))
				problems.add(marker.getAttribute(IMarker.MESSAGE, ""));
		}
		// Only the missing include is reported. The absence of a marker for java.util.ArrayList
		// shows that the JRE class resolves.
		assertEquals("[Missing file: missing.jspf]", problems.toString());

		ArtifactController controller = ArtifactController.getArtifactController();
		AppExplorerTreeContentProvider content = new AppExplorerTreeContentProvider(controller);
		List<String> pages = new ArrayList<String>();
		// Walks App Explorer's model from the folder's project item. Children that are web
		// applications contribute the names of their own children; any other child adds nothing.
		for (Object app : content.getChildren(controller.getProjectArtifactItem(folder)))
			for (Object item : ((ArtifactItem)app).isWebApp() ? content.getChildren(app) : new Object[0])
				pages.add(((ArtifactItem)item).getName());
		// sort(null) sorts in natural String order, so the check does not depend on the model's
		// order.
		pages.sort(null);
		assertEquals(List.of("WEB-INF", "index.jsp"), pages);
	}

	/**
	 * Clicks the link of App Explorer's view "create a web project from existing sources", as the user
	 * does, and returns the wizard it opens.
	 */
	private static WizardDialog openWizard() throws Exception
	{
		// the link of App Explorer's view, as the user clicks it
		String command = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "create.existing.dynamic");
		// Shows the view on the UI thread and searches its shell for a Link whose text contains
		// the command's message. A null result fails the assertion that follows.
		Link link = (Link)TestProjects.ui(() -> TestProjects.find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
			.showView(AppExplorerOutlineView.ID).getSite().getShell(), c -> c instanceof Link && ((Link)c).getText().contains(command)));
		assertNotNull(link);
		// The click is posted with asyncExec so that the test thread is not held if the link's
		// handler opens a modal dialog that runs its own event loop.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			Event click = new Event();
			// Sets text to the command, as a Link's Selection event carries the text of the
			// clicked link.
			click.text = command;
			link.notifyListeners(SWT.Selection, click);
		});
		WizardDialog dialog = null;
		// Looks every 100 ms, up to 100 times (about 10 s), for a shell whose data is a
		// WizardDialog showing a page of a SwingWizardWrapper wizard.
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			Thread.sleep(100);
			dialog = TestProjects.ui(() -> {
				for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
					if (shell.getData() instanceof WizardDialog && ((WizardDialog)shell.getData()).getCurrentPage() != null
						&& ((WizardDialog)shell.getData()).getCurrentPage().getWizard() instanceof SwingWizardWrapper)
						return (WizardDialog)shell.getData();
				return null;
			});
		}
		assertNotNull("no wizard opened", dialog);
		return dialog;
	}

	/**
	 * The directory and name fields of the wizard's first page.
	 */
	private static List<JTextField> fields(WizardDialog wizard) throws Exception
	{
		// Walks the starting page of the Swing wizard held by the wrapper and returns its text
		// fields in component order.
		return TestProjects.ui(() -> textFields(
			((SwingWizardWrapper)wizard.getCurrentPage().getWizard()).getSwingWizard().getStartingPage(), new ArrayList<JTextField>()));
	}

	private static void write(File folder, String path, String text) throws Exception
	{
		File file = new File(folder, path);
		// Makes the parent folders so that nested paths such as WEB-INF/web.xml can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void press(Shell shell, String label) throws Exception
	{
		TestProjects.ui(() -> {
			// Fires Selection straight at the button found by its label, rather than clicking with
			// the mouse. The label must match exactly, for example "Next >" or "< Back".
			TestProjects.button(shell, label).notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}


	/**
	 * Depth-first through the container, appending each JTextField in component order and
	 * returning the same list. The children of a text field are not searched.
	 */
	private static List<JTextField> textFields(Container container, List<JTextField> fields)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof JTextField)
				fields.add((JTextField)child);
			else if (child instanceof Container)
				textFields((Container)child, fields);
		}
		return fields;
	}
}
