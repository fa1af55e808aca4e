/*
 * Drives the web-project tooling end to end in the running workbench. Each test starts from a
 * fresh Java project "shop" built automatically, enables it and waits for the builds. It then
 * checks the nature and builder, the artifact database, App Explorer's pages and menus, the Search
 * view, the Package Explorer menu, the rebuild command or the validation property page. Menus are
 * driven by sending SWT Show, Selection and Hide events instead of opening them. Swing parts run
 * through invokeAndWait and SWT parts through syncExec or TestProjects.ui.
 */
package com.m7.wide.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.util.XmlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView;
import com.m7.wide.eclipse.project.property.validation.ValidationPropertyBlock;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.ProjectProperties;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.IFileArtifact;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A Java project (sources in src) with a WebContent folder of two pages, a.jsp including b.jsp,
 * made a web project through the "Enable AppXRay" popup action: the nature brings the builder,
 * whose full build fills the artifact database, and later changes of the pages reach it through
 * incremental builds.
 */
public class WebProjectBuildHostTest
{
	/**
	 * Made before each test and deleted after it; every test uses the name "shop", so a failed
	 * delete makes the next create fail.
	 */
	private IProject mProject;

	@Before
	public void createProject() throws Exception
	{
		// Switched back on before each test because rebuildCollectsTheProjectAgain turns it off
		// for a while.
		setAutoBuilding(true);
		// a.jsp includes b.jsp through the XML form of the include directive, which gives the
		// reference that the Search test looks for.
		mProject = TestProjects.create("shop", true,
			"a.jsp", "<jsp:directive.include file=\"b.jsp\"/>\n<html><body>a</body></html>\n", "b.jsp", "<p>b</p>\n");
		TestProjects.waitForBuilds();
	}

	@After
	public void deleteProject() throws Exception
	{
		// the messages the builds posted for the project are shown first
		TestProjects.waitForBuilds();
		// An empty invokeAndWait returns only after the Swing events queued before it have run.
		SwingUtilities.invokeAndWait(() -> {
		});
		// Force deletes resources out of sync too, and true for content removes the files from
		// disk.
		mProject.delete(true, true, null);
	}

	@Test
	public void enablingBuildsTheDatabaseAndLaterChangesUpdateIt() throws Exception
	{
		// The contribution id of the Enable AppXRay action; its builds are awaited before any
		// check.
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();

		assertTrue(mProject.hasNature("com.m7.nitrox.webProjectNature"));
		assertTrue(Util.hasNitroXBuilderEnabled(mProject));
		WebProject web = Util.getWebProject(mProject);
		assertNotNull(web);
		IArtifactRetriever db = web.getArtifactRetriever();
		// Lookups take the page's file-system File, from file(), not its workspace path.
		IFileArtifact a = db.getFileArtifact(file("WebContent/a.jsp"));
		assertNotNull(a);
		// Having an artifact is not enough: a page that exists must not be marked missing.
		assertFalse(a.isMissing());
		assertNotNull(db.getFileArtifact(file("WebContent/b.jsp")));
		assertEquals(List.of("a.jsp", "b.jsp"), TestProjects.appExplorerPages(web));

		// Show in App Explorer selects the page in the view
		IFile page = mProject.getFile("WebContent/a.jsp");
		TestProjects.runPopupAction("com.m7.nitrox.ShowInAppExplorer", new StructuredSelection(page));
		Object[] selected = new Object[1];
		// The view is found, not opened, so the Show in App Explorer action must already have
		// opened it.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(AppExplorerOutlineView.ID);
			selected[0] = ((IStructuredSelection)view.getSite().getSelectionProvider().getSelection()).getFirstElement();
		});
		assertEquals(page, selected[0]);
		// its context menu offers each artifact action once
		List<String> menu = TestProjects.ui(() -> menuItems(appExplorerTree(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).getMenu()));
		// Counted rather than just found, so a duplicate of an item in the menu fails; the tree is
		// located by its single selected page.
		assertEquals(menu.toString(), 1, menu.stream().filter("Show Dependencies"::equals).count());
		assertEquals(menu.toString(), 1, menu.stream().filter("Show References"::equals).count());

		// incremental builds: the included page goes, another one comes
		mProject.getFile("WebContent/b.jsp").delete(true, null);
		// The deletion of b.jsp and the creation of c.jsp are awaited together, so the incremental
		// builds see both changes.
		TestProjects.createFile(mProject, "WebContent/c.jsp", "<p>c</p>\n");
		TestProjects.waitForBuilds();

		IFileArtifact b = web.getArtifactRetriever().getFileArtifact(file("WebContent/b.jsp"));
		// A deleted page may be dropped or kept as missing; both are accepted.
		assertTrue(b == null || b.isMissing());
		assertNotNull(web.getArtifactRetriever().getFileArtifact(file("WebContent/c.jsp")));
		assertEquals(List.of("a.jsp", "c.jsp"), TestProjects.appExplorerPages(web));
	}

	@Test
	public void showArtifactReferencesListsTheReferringPageInTheSearchView() throws Exception
	{
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
		TestProjects.runPopupAction("com.m7.nitrox.ShowInAppExplorer",
			new StructuredSelection(mProject.getFile("WebContent/a.jsp")));
		// the page's context menu in App Explorer: Show Artifact References
		TestProjects.ui(() -> {
			// Show lets the menu's manager fill the menu as opening would; the Selection event
			// runs the matching item without displaying the menu, and Hide closes the cycle.
			Menu menu = appExplorerTree(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems())
				if (item.getText().equals("Show Artifact References"))
					item.notifyListeners(SWT.Selection, new Event());
			menu.notifyListeners(SWT.Hide, new Event());
			return null;
		});
		// the Search view lists the page that refers to b.jsp
		List<String> listed = new ArrayList<String>();
		// Polls for up to 10 s in 200 ms steps, since the search runs in the background; each
		// round drains UI events and then collects the item texts of every tree on the active
		// search page.
		for (long end = System.currentTimeMillis() + 10000; !listed.contains("a.jsp")
			&& System.currentTimeMillis() < end; Thread.sleep(200))
		{
			listed = TestProjects.ui(() -> {
				while (Display.getCurrent().readAndDispatch())
					;
				ISearchResultViewPart view = NewSearchUI.getSearchResultView();
				List<String> texts = new ArrayList<String>();
				// The view or its page may not exist yet; an empty list only means another round.
				if (view != null && view.getActivePage() != null)
					treeItems(view.getActivePage().getControl(), texts);
				return texts;
			});
		}
		assertTrue(listed.toString(), listed.contains("a.jsp"));
	}

	@Test
	public void projectMenuOffersEnableUntilEnabledThenRebuild() throws Exception
	{
		// Before enabling, the menu must offer Enable and not Rebuild; after enabling, the
		// reverse.
		List<String> menu = projectMenu();
		assertTrue(menu.toString(), menu.contains("Enable AppXRay") && !menu.contains("Rebuild AppXRay Database"));
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
		menu = projectMenu();
		assertTrue(menu.toString(), menu.contains("Rebuild AppXRay Database") && !menu.contains("Enable AppXRay"));
	}

	@Test
	public void rebuildCollectsTheProjectAgain() throws Exception
	{
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
		WebProject web = Util.getWebProject(mProject);
		// Set first so that the rebuild can be seen clearing it.
		web.setAppXRayCancelled(true);
		assertTrue(web.isAppXRayCancelled());

		// what the "Rebuild AppXRay Database" action runs once confirmed; it collects by itself,
		// without an automatic build after it
		setAutoBuilding(false);
		try
		{
			// fullBuild is called on the UI thread.
			PlatformUI.getWorkbench().getDisplay().syncExec(
				() -> WideEnv.getEnv().getHostProjectMgr().fullBuild(web.getProjectFolder()));
		}
		finally
		{
			setAutoBuilding(true);
		}

		assertFalse(web.isAppXRayCancelled());
		assertNotNull(web.getArtifactRetriever().getFileArtifact(file("WebContent/b.jsp")));
	}

	@Test
	public void validationSettingIsSavedAndAsksForRebuild() throws Exception
	{
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
		WebProject web = Util.getWebProject(mProject);
		// a new project starts with the settings of data/default-project-props.properties
		assertTrue(web.getBooleanProperty("validation.missingFile", false));

		// the validation tab of the project's property page: untick a setting, then OK
		ValidationPropertyBlock[] block = new ValidationPropertyBlock[1];
		// The Swing block is made, initialized from the web project, changed and saved on the
		// Swing event thread; the array keeps the block for the checks after.
		SwingUtilities.invokeAndWait(() -> {
			block[0] = new ValidationPropertyBlock();
			block[0].initialize(web);
			// Found by the text the resource bundle gives for the key, so the test does not depend
			// on the language.
			JCheckBox missingFile = findCheckBox(block[0], NitroxResourceUtil.getInstance()
				.getMessage(ResourceKeys.baseName(), "project.property.validation.missingFile"));
			assertTrue(missingFile.isSelected());
			missingFile.setSelected(false);
			block[0].performOk();
		});

		// The changed setting must make rebuildProject answer true.
		assertTrue(block[0].rebuildProject());
		// Reads the project file from disk, not the in-memory project, so performOk must have
		// written the setting out.
		Element saved = XmlUtil.parse(new File(web.getProjectFolder(), ProjectManager.PROJECT_FILE_NAME).toURI().toURL());
		assertFalse(new ProjectProperties(saved).getBoolean("validation.missingFile", true));
	}

	/**
	 * The items of the project's context menu in the Package Explorer, as the user opens it.
	 */
	private List<String> projectMenu() throws Exception
	{
		// The project's Java element is selected and revealed before the menu is read, since the
		// items offered depend on the selection.
		return TestProjects.ui(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(JavaUI.ID_PACKAGES);
			TreeViewer viewer = ((IPackagesViewPart)view).getTreeViewer();
			viewer.setSelection(new StructuredSelection(JavaCore.create(mProject)), true);
			return menuItems(viewer.getControl().getMenu());
		});
	}

	/**
	 * The items of a context menu as the user opens it.
	 */
	private static List<String> menuItems(Menu menu)
	{
		// Show lets the menu's manager add its contributed items; only top-level item texts are
		// returned.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : menu.getItems())
			items.add(item.getText());
		menu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	/**
	 * App Explorer's tree: the one whose selected item is a page of a web application.
	 */
	private static Tree appExplorerTree(Control control)
	{
		// The first tree, depth-first, with exactly one selected item whose parent's text ends
		// with "(Web Application)"; after Show in App Explorer, that is App Explorer's tree with
		// the page selected. Null when none matches.
		if (control instanceof Tree && ((Tree)control).getSelectionCount() == 1)
		{
			TreeItem parent = ((Tree)control).getSelection()[0].getParentItem();
			if (parent != null && parent.getText().endsWith("(Web Application)"))
				return (Tree)control;
		}
		// A non-composite gives an empty array, which ends the recursion there.
		for (Control child : control instanceof Composite ? ((Composite)control).getChildren() : new Control[0])
		{
			Tree tree = appExplorerTree(child);
			if (tree != null)
				return tree;
		}
		return null;
	}

	/**
	 * The texts of the items of the trees in the control, each expanded as the user opens it.
	 */
	private static void treeItems(Control control, List<String> texts)
	{
		if (control instanceof Tree)
			treeItems(((Tree)control).getItems(), texts);
		for (Control child : control instanceof Composite ? ((Composite)control).getChildren() : new Control[0])
			treeItems(child, texts);
	}

	private static void treeItems(TreeItem[] items, List<String> texts)
	{
		for (TreeItem item : items)
		{
			texts.add(item.getText());
			// An Expand event naming the item lets a lazy tree's listeners create its children
			// before getItems reads them.
			Event expand = new Event();
			expand.item = item;
			item.getParent().notifyListeners(SWT.Expand, expand);
			treeItems(item.getItems(), texts);
		}
	}

	/**
	 * Depth-first over Swing components; null when no check box has exactly that text.
	 */
	private static JCheckBox findCheckBox(Container container, String label)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof JCheckBox && label.equals(((JCheckBox)child).getText()))
				return (JCheckBox)child;
			if (child instanceof Container)
			{
				JCheckBox found = findCheckBox((Container)child, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private File file(String path)
	{
		IFile file = mProject.getFile(path);
		// getLocation gives the file-system path of the workspace file, the form the artifact
		// lookups here take.
		return file.getLocation().toFile();
	}

	private static void setAutoBuilding(boolean on) throws CoreException
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// The change takes effect only when the description is set back on the workspace.
		description.setAutoBuilding(on);
		workspace.setDescription(description);
	}
}
