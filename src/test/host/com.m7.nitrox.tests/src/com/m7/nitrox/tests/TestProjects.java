// Helpers of the host tests: a workspace project with pages in its WebContent folder, made a web project
// as the plug-in does it (its popup action, or the project manager as the facet install calls it), and builds.
package com.m7.nitrox.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerTreeContentProvider;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;

public class TestProjects {

	/**
	 * Creates and opens the project, a Java project with sources in src when java is true, with the pages
	 * (name, text, name, text...) in its WebContent folder.
	 */
	public static IProject create(String name, boolean java, String... pages) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// One workspace operation, so resource listeners and the auto-build see the finished
		// project once rather than after each step.
		ResourcesPlugin.getWorkspace().run(monitor -> {
			project.create(null);
			project.open(null);
			// With java true, the only classpath entry is src, built to bin; no other entry is
			// added.
			if (java) {
				IProjectDescription description = project.getDescription();
				description.setNatureIds(new String[] { JavaCore.NATURE_ID });
				project.setDescription(description, null);
				project.getFolder("src").create(true, true, null);
				JavaCore.create(project).setRawClasspath(
					new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) },
					project.getFullPath().append("bin"), null);
			}
			project.getFolder("WebContent").create(true, true, null);
			// pages is read in pairs: ("a.jsp", "x", "b.jsp", "y") makes two files, and an odd
			// count throws on the last name.
			for (int i = 0; i < pages.length; i += 2) {
				createFile(project, "WebContent/" + pages[i], pages[i + 1]);
			}
		}, null);
		return project;
	}

	public static void createFile(IProject project, String path, String text) throws CoreException {
		// The text is written as UTF-8; create fails if the file already exists.
		project.getFile(path).create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	/**
	 * Makes the project a web project whose web app is its WebContent folder, as the facet install does,
	 * and returns the web app.
	 */
	public static WebApp webApp(IProject project) throws Exception {
		// A single mapping: the WebContent folder at the root path "/", under the project's name.
		WebAppFolderMapper.MappingInfo[] mappings = {
			new WebAppFolderMapper.MappingInfo(project.getName(), "WebContent", "/") };
		// Given the project's file-system location, not its workspace path; web app 0 is taken
		// because one mapping was given.
		WebProject web = ProjectManager.getProjectManager().createProject(project.getLocation().toFile(),
			project.getName(), mappings, WebApp.JAVA_APP_TYPE, true, true, false, true);
		assertNotNull(web);
		return web.getWebApp(0);
	}

	/**
	 * Runs the delegate of the plug-in's popup contribution on the selection, on the UI thread, as the
	 * workbench does.
	 */
	public static void runPopupAction(String contributionId, IStructuredSelection selection) throws Exception {
		IConfigurationElement action = null;
		// When several contributions share the id, the last one wins; if none has it, action stays
		// null and the assertion fails.
		for (IConfigurationElement contribution : Platform.getExtensionRegistry()
			.getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			if (contributionId.equals(contribution.getAttribute("id"))) {
				action = contribution.getChildren("action")[0];
			}
		}
		assertNotNull(action);
		// Created from the class attribute on the calling thread; only the delegate's calls run on
		// the display.
		IObjectActionDelegate delegate = (IObjectActionDelegate) action.createExecutableExtension("class");
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			// An empty Action is the IAction handed to both calls; selectionChanged must leave it
			// enabled, and only then is run called.
			IAction proxy = new Action() {
			};
			delegate.selectionChanged(proxy, selection);
			assertTrue(proxy.isEnabled());
			delegate.run(proxy);
		});
	}

	/**
	 * Waits until the automatic and manual builds that the changes started have run.
	 */
	public static void waitForBuilds() throws Exception {
		// Three rounds of a 300 ms pause: wakeUp starts a delayed auto-build now, and both build
		// families are joined, so a build queued by an earlier build's changes is also awaited.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(300);
			Job.getJobManager().wakeUp(ResourcesPlugin.FAMILY_AUTO_BUILD);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
		}
	}

	/**
	 * The pages the App Explorer shows in the project's web app WebContent.
	 */
	public static List<String> appExplorerPages(WebProject web)
	{
		// Builds App Explorer's content provider on the shared controller and walks from the
		// project to the WebContent item to its children; sorting keeps assertions independent of
		// tree order.
		ArtifactController controller = ArtifactController.getArtifactController();
		AppExplorerTreeContentProvider content = new AppExplorerTreeContentProvider(controller);
		ArtifactItem project = controller.getProjectArtifactItem(web.getProjectFolder());
		assertNotNull(project);
		ArtifactItem webApp = find(content.getChildren(project), "WebContent");
		assertNotNull(webApp);
		assertTrue(webApp.isWebApp());
		List<String> pages = new ArrayList<String>();
		for (Object item : content.getChildren(webApp))
			pages.add(((ArtifactItem)item).getName());
		pages.sort(null);
		return pages;
	}

	/**
	 * Each item is cast to ArtifactItem; the result is null when no name matches.
	 */
	private static ArtifactItem find(Object[] items, String name)
	{
		for (Object item : items)
		{
			if (name.equals(((ArtifactItem)item).getName()))
				return (ArtifactItem)item;
		}
		return null;
	}

	/**
	 * Runs a task on the UI thread and hands back its result or its exception.
	 */
	public static <T> T ui(Callable<T> task) throws Exception {
		// One-element arrays carry the task's result and exception out of the syncExec lambda.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		// A checked exception from the task is rethrown on the calling thread; an unchecked one is
		// not caught here and is left to syncExec.
		if (error[0] != null)
			throw error[0];
		// The cast is unchecked, so a wrong T fails only where the caller uses the value.
		@SuppressWarnings("unchecked")
		T t = (T)result[0];
		return t;
	}

	/**
	 * The button below the control whose label (without its mnemonic) is the given one.
	 */
	public static Button button(Control control, String label) {
		// Every & is removed before comparing, so "&Finish" and "Fin&ish" both match "Finish".
		return (Button)find(control, c -> c instanceof Button && ((Button)c).getText().replace("&", "").equals(label));
	}

	/**
	 * The first control below the control, itself included, that the test accepts.
	 */
	public static Control find(Control control, Predicate<Control> test) {
		// Depth-first: a control comes before its children, and children go in getChildren order;
		// null when nothing matches.
		if (test.test(control))
			return control;
		if (control instanceof Composite) {
			for (Control child : ((Composite)control).getChildren()) {
				Control found = find(child, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The first item of that text in the items and below them.
	 */
	public static TreeItem find(TreeItem[] items, String text) {
		// An item is checked before its subtree, and that subtree before the next sibling; null
		// when no text matches.
		for (TreeItem item : items) {
			if (text.equals(item.getText()))
				return item;
			TreeItem found = find(item.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
