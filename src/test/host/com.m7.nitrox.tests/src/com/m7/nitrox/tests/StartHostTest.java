/*
 * Checks start-up and the workspace view from inside the launched program. One test checks, after
 * start, the launcher property, the plug-in singleton, the environment type and a preference
 * default, the project manager's registration for file events and the first window's perspective.
 * The other test makes a project and polls Project Explorer until the project shows. UI state is
 * read only on the display thread, through syncExec or TestProjects.ui.
 */
package com.m7.nitrox.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Eclipse3WideEnv;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.jstudio.WideWorkbenchAdvisor;
import com.m7.wide.project.ProjectManager;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class StartHostTest
{
	/**
	 * The program's application ran the workbench, and the plug-in, activated by Eclipse, set up its
	 * environment with the defaults of its data folder, and started the project manager on the host's file
	 * events; the first window opens in the perspective the application's advisor names.
	 */
	@Test
	public void applicationActivatesThePlugin()
	{
		assertEquals("true", System.getProperty("m7.launcher"));
		assertNotNull(Plugin.getDefault());
		assertTrue(WideEnv.getEnv() instanceof Eclipse3WideEnv);
		assertTrue(WideEnv.getEnv().isInitialized());
		assertEquals("com.m7.wide.eclipse.doceditor.EclipseSourcePane",
			WideEnv.getEnv().getPreferenceManager().getString("editor.source.paneClass.eclipse"));
		// contains compares by equals, here against the singleton project manager among the host's
		// env file listeners.
		assertTrue(Arrays.asList(WideEnv.getEnv().getHostProjectMgr().getEnvFileListeners())
			.contains(ProjectManager.getProjectManager()));
		final IWorkbench wb = PlatformUI.getWorkbench();
		final String[] perspective = new String[1];
		// The perspective id is read on the UI thread; a new advisor is made only to ask which id
		// it names.
		wb.getDisplay().syncExec(() -> perspective[0] = wb.getWorkbenchWindows()[0].getActivePage().getPerspective().getId());
		assertEquals(new WideWorkbenchAdvisor().getInitialWindowPerspectiveId(), perspective[0]);
	}

	/**
	 * A project made in the workspace shows at once in Project Explorer, under its name.
	 */
	@Test
	public void projectExplorerListsANewProject() throws Exception
	{
		IProject project = TestProjects.create("listed", false);
		try
		{
			// showView opens or raises Project Explorer; its selection provider is cast to
			// TreeViewer to reach the tree.
			TreeViewer explorer = TestProjects.ui(() -> (TreeViewer)PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER).getSite().getSelectionProvider());
			String[] labels = new String[0];
			// Polls for up to 5 s in 200 ms steps; each round first drains pending UI events so
			// that queued refreshes run before the top-level labels are read.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(200))
			{
				labels = TestProjects.ui(() -> {
					while (Display.getCurrent().readAndDispatch())
						;
					TreeItem[] items = explorer.getTree().getItems();
					String[] texts = new String[items.length];
					for (int i = 0; i < items.length; i++)
						texts[i] = items[i].getText();
					return texts;
				});
				if (Arrays.asList(labels).contains("listed"))
					break;
			}
			// The message gives the labels last seen.
			assertTrue(Arrays.toString(labels), Arrays.asList(labels).contains("listed"));
		}
		finally
		{
			// Runs even when the assertion fails; force and content deletion leave the name free
			// for a later create.
			project.delete(true, true, null);
		}
	}
}
