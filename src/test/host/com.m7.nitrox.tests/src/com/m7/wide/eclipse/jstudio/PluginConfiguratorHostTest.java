/*
 * Checks, inside a running workbench, what the workbench offers once the plug-in's start has run:
 * editors per file name, views, new wizards, and the page editor opened for a location inside a
 * jar. Each step that touches widgets or workbench pages runs through TestProjects.ui, which hands
 * back the lambda's result to the test thread. The tests that remove extensions themselves also
 * register a Platform log listener that gathers every logged status into a list. They assert that
 * list is empty and remove the listener in finally. Projects made for a test are deleted in
 * finally too, so later tests start without them.
 */
package com.m7.wide.eclipse.jstudio;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.Location;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.util.ExtensionPointUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.dialogs.NewWizard;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;
import org.junit.Test;

/**
 * The plug-in's contributions as its start leaves them. Licensed (the test switch), it keeps its own
 * editors and views and removes what a webapp plug-in without a licence contributes (the test data of
 * fragment.xml): the workbench, which read both before, no longer offers the removed ones. The page
 * editors are found under the id that the code looks up.
 */
public class PluginConfiguratorHostTest
{
	/**
	 * Collects the editor ids the registry gives for each file name, so a failed assertion prints
	 * the whole list rather than a bare false.
	 */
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
		// Comparing the list's text with "[]" means no editor at all may remain for a .struts
		// page, not only the removed one.
		assertEquals("[]", strutsEditors.toString());

		// Show View: App Explorer is listed and opens, the removed view is neither
		assertTrue(PlatformUI.getWorkbench().getViewRegistry().find("com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView") != null);
		// The removed view's descriptor must be gone from the view registry, not just hidden from
		// the Show View list.
		assertTrue(PlatformUI.getWorkbench().getViewRegistry().find("com.m7.nitrox.struts.view") == null);
		// Opens the kept view, then tries the removed one. Only a PartInitException keeps the
		// result at the kept id alone. If the removed view still opened,
		// ",com.m7.nitrox.struts.view" would be appended and the equality below would fail.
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

	/**
	 * The editors and views open for contributions that the start removes (a workspace that a licensed
	 * session left, started without a licence) close with them, and nothing is logged.
	 */
	@Test
	public void openPartsOfRemovedContributionsCloseWithThem() throws Exception
	{
		// The project holds page.removed under WebContent, which the editor below opens by an
		// explicit editor id.
		IProject project = TestProjects.create("removal", false, "page.removed", "text");
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		try {
			String open = ui(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The editor and view are opened while their extensions still exist, so the
				// removal below has open parts to close.
				page.openEditor(new FileEditorInput(project.getFile("WebContent/page.removed")), "com.m7.nitrox.tests.removedEditor");
				page.showView("com.m7.nitrox.tests.removedView");
				// Removing the extensions from the registry is the only trigger here; nothing
				// closes the parts directly.
				ExtensionPointUtil.removeExtention(ExtensionPointUtil.findExtension("org.eclipse.ui.editors", null, "editor", "id", "com.m7.nitrox.tests.removedEditor"));
				ExtensionPointUtil.removeExtention(ExtensionPointUtil.findExtension("org.eclipse.ui.views", null, "view", "id", "com.m7.nitrox.tests.removedView"));
				// Runs queued UI events until readAndDispatch reports none are left, so work
				// posted by the removal runs before the references are read.
				while (Display.getCurrent().readAndDispatch())
					;
				List<String> parts = new ArrayList<String>();
				for (IEditorReference editor : page.getEditorReferences())
					parts.add(editor.getId());
				for (IViewReference view : page.getViewReferences())
					parts.add(view.getId());
				return parts.toString();
			});
			// Both test parts' ids share the prefix "com.m7.nitrox.tests.removed", so one contains
			// check covers the editor and the view.
			assertTrue(open, !open.contains("com.m7.nitrox.tests.removed"));
			assertEquals("[]", logged.toString());
		}
		finally {
			Platform.removeLogListener(log);
			project.delete(true, true, null);
		}
	}

	/**
	 * A new wizard that the workbench read before the start removed it (as for the shortcuts of the
	 * perspective active at the last exit) leaves the wizard registry, the New wizard opens with the
	 * rest, and nothing is logged.
	 */
	@Test
	public void removedWizardsLeaveTheRegistryThatAPerspectiveRead() throws Exception
	{
		// The wizard is first shown to be registered, so the null at the end proves it left the
		// registry and was not simply absent.
		String id = "com.m7.nitrox.tests.removedWizard";
		IWizardRegistry wizards = PlatformUI.getWorkbench().getNewWizardRegistry();
		assertNotNull(wizards.findWizard(id));
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		try {
			// The sleep holds the UI thread for a second after the removal, so anything the
			// registry queues to that thread waits behind it.
			ui(() -> {
				ExtensionPointUtil.removeExtention(ExtensionPointUtil.findExtension("org.eclipse.ui.newWizards", null, "wizard", "id", id));
				// the start goes on with its other removals on the UI thread, while the registry tells of this one
				Thread.sleep(1000);
				return null;
			});
			// Polls up to 50 times 100 ms, that is five seconds, for the registry to drop the
			// wizard.
			for (int i = 0; i < 50 && wizards.findWizard(id) != null; i++)
				Thread.sleep(100);
			assertEquals(null, wizards.findWizard(id));
			// Ctrl+N: the New wizard opens
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				try {
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.newWizard", null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			WizardDialog dialog = null;
			// Polls up to five seconds for a shell whose data is a WizardDialog whose current page
			// belongs to a NewWizard, the dialog the command opens.
			for (int i = 0; i < 50 && dialog == null; i++) {
				Thread.sleep(100);
				dialog = ui(() -> {
					for (Shell shell : Display.getCurrent().getShells())
						if (shell.getData() instanceof WizardDialog && ((WizardDialog)shell.getData()).getCurrentPage() != null
							&& ((WizardDialog)shell.getData()).getCurrentPage().getWizard() instanceof NewWizard)
							return (WizardDialog)shell.getData();
					return null;
				});
			}
			assertNotNull("no New wizard", dialog);
			// Copied into a variable that is not reassigned, so the lambda below can capture it.
			WizardDialog opened = dialog;
			// The dialog is closed so its modal shell does not block later tests.
			ui(() -> opened.close());
			assertEquals("[]", logged.toString());
		}
		finally {
			Platform.removeLogListener(log);
		}
	}

	/**
	 * The page editors' extension is found under the id the code looks up: a tag library inside a
	 * jar of a web project (a location that is no workspace file) opens in the XML page editor.
	 */
	@Test
	public void aLocationInsideAJarOpensInThePageEditor() throws Exception
	{
		IProject project = TestProjects.create("jarred", false);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing the JarOutputStream in try-with-resources writes the jar's directory before
			// the bytes are read into the file below.
			try (JarOutputStream jar = new JarOutputStream(bytes)) {
				jar.putNextEntry(new ZipEntry("META-INF/demo.tld"));
				jar.write("<?xml version=\"1.0\"?>\n<taglib><short-name>demo</short-name></taglib>\n".getBytes(StandardCharsets.UTF_8));
			}
			IFile jarFile = project.getFile("WebContent/tags.jar");
			jarFile.create(new ByteArrayInputStream(bytes.toByteArray()), true, null);
			TestProjects.webApp(project);
			// Builds a URL of the form jar:file:/.../tags.jar!/META-INF/demo.tld from the jar's
			// file-system location, a location that is not a workspace file.
			URL tld = new URL("jar:" + jarFile.getLocation().toFile().toURI().toURL() + "!/META-INF/demo.tld");
			// The active editor is cast right away, so any editor other than a
			// DynamicMultiPageEditor fails the test with a ClassCastException.
			DynamicMultiPageEditor editor = ui(() -> {
				WideEnv.getEnv().openEditor(new Location(tld));
				return (DynamicMultiPageEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			});
			assertEquals("com.m7.wide.eclipse.jstudio.DocEditor.xml", editor.getEditorSite().getId());
			assertEquals("demo.tld (tags.jar)", editor.getPartName());
			// the XML editor inside shows the entry's text
			assertTrue(editor.getWTPTextEditor() instanceof XMLMultiPageEditorPart);
			String shown = ui(() -> {
				// Reads the text through the ITextEditor adapter and its document provider, the
				// document the XML editor shows.
				ITextEditor text = (ITextEditor)editor.getAdapter(ITextEditor.class);
				return text.getDocumentProvider().getDocument(text.getEditorInput()).get();
			});
			assertTrue(shown, shown.contains("<short-name>demo</short-name>"));
		}
		finally {
			// closeAllEditors(false) closes without save prompts, and runs before the project's
			// files are deleted.
			ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
			project.delete(true, true, null);
		}
	}
}
