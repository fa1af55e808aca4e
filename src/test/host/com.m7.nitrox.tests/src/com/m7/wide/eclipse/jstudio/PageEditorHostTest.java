package com.m7.wide.eclipse.jstudio;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A page of a web project opened from the workspace as the user does: the page editor with its
 * design and source pages, edits crossing between them, save, content assist and the problem
 * marker of an unclosed tag.
 */
public class PageEditorHostTest
{
	private IProject mProject;
	private DynamicMultiPageEditor mEditor;

	@Before
	public void createWebProject() throws Exception
	{
		mProject = TestProjects.create("pages", false,
			"page.jsp", "<html><body>\n<p>hello</p>\n</body></html>\n",
			"page.html", "<html><body>\n<p>hello</p>\n</body></html>\n",
			"open.jsp", "<html><body>\n<jsp:useBean id=\"d\" class=\"java.util.Date\">\n</body></html>\n");
		mProject.getFolder("WebContent/WEB-INF").create(true, true, null);
		TestProjects.createFile(mProject, "WebContent/WEB-INF/web.xml", "<?xml version=\"1.0\"?>\n<web-app><display-name>pages</display-name></web-app>\n");
		// "Enable AppXRay" on the project, as the popup menu runs it
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
	}

	@After
	public void deleteProject() throws Exception
	{
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		mProject.delete(true, true, null);
	}

	@Test
	public void pagesOpenWithDesignAndSourcePagesThatFollowEachOtherAndSave() throws Exception
	{
		open(mProject.getFile("WebContent/page.html"));
		assertEquals("com.m7.wide.eclipse.jstudio.DocEditor.html", mEditor.getEditorSite().getId());
		assertTrue(mEditor.getDocEditor().getPane(mEditor.getDocEditor().getSourcePaneIndex()) instanceof EclipseSourcePane);

		IFile file = mProject.getFile("WebContent/page.jsp");
		open(file);
		assertEquals("com.m7.wide.eclipse.jstudio.DocEditor.jsp", mEditor.getEditorSite().getId());
		DocEditor docEditor = mEditor.getDocEditor();
		// a design page (Swing) and the source page (the structured text editor)
		EclipseSourcePane source = (EclipseSourcePane)docEditor.getPane(docEditor.getSourcePaneIndex());
		boolean swingDesign = false;
		for (int i = 0; i < docEditor.countPanes(); i++)
		{
			int pane = i;
			swingDesign |= ui(() -> docEditor.getPane(pane).getRootComponent()) instanceof javax.swing.JComponent;
		}
		assertTrue(swingDesign);
		Document doc = mEditor.getDocument();
		IDocument text = source.getTextEditor().getViewer().getDocument();

		// typed in the source page: the design's document follows once the source is synced
		ui(() -> {
			mEditor.switchToSource();
			text.replace(text.get().indexOf("hello"), 5, "howdy");
			source.syncDocument();
			return null;
		});
		assertTrue(doc.getText().toString().contains("<p>howdy</p>"));

		// edited in the design page's document: the source page follows
		ui(() -> {
			String s = doc.getText().toString();
			doc.getModifier().replace(new Range(s.indexOf("howdy"), 5), "salut");
			return null;
		});
		assertTrue(ui(() -> text.get()).contains("<p>salut</p>"));

		ui(() -> {
			mEditor.doSave(null);
			return null;
		});
		assertTrue(read(file).contains("<p>salut</p>"));
	}

	@Test
	public void ctrlSpaceAfterTaProposesTable() throws Exception
	{
		open(mProject.getFile("WebContent/page.jsp"));
		EclipseTextEditor textEditor = mEditor.getTextEditor();
		ui(() -> {
			mEditor.switchToSource();
			StyledText widget = textEditor.getViewer().getTextWidget();
			IDocument text = textEditor.getViewer().getDocument();
			int at = text.get().indexOf("</body>");
			text.replace(at, 0, "<ta\n");
			widget.getShell().forceActive();
			widget.setFocus();
			widget.setCaretOffset(at + 3);
			return null;
		});
		// the user's keys: Ctrl+Space
		ui(() -> {
			Display display = Display.getCurrent();
			post(display, SWT.KeyDown, SWT.CTRL, '\0');
			post(display, SWT.KeyDown, 0, ' ');
			post(display, SWT.KeyUp, 0, ' ');
			post(display, SWT.KeyUp, SWT.CTRL, '\0');
			return null;
		});
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 50 && !shown.contains("table"); i++)
		{
			Thread.sleep(200);
			shown = ui(() -> {
				List<String> items = new ArrayList<String>();
				for (Shell shell : Display.getCurrent().getShells())
					if (shell.isVisible())
						collectTableItems(shell, items);
				return items;
			});
		}
		assertTrue(shown.toString(), shown.contains("table"));
	}

	private static void post(Display display, int type, int keyCode, char character)
	{
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = character;
		display.post(e);
	}

	private static void collectTableItems(Composite parent, List<String> items)
	{
		for (Control c : parent.getChildren())
		{
			if (c instanceof Table)
				for (TableItem item : ((Table)c).getItems())
					items.add(item.getText());
			if (c instanceof Composite)
				collectTableItems((Composite)c, items);
		}
	}

	@Test
	public void unclosedTagGetsAProblemMarker() throws Exception
	{
		IFile file = mProject.getFile("WebContent/open.jsp");
		open(file);
		IMarker[] markers = new IMarker[0];
		for (int i = 0; i < 50 && markers.length == 0; i++)
		{
			Thread.sleep(200);
			ui(() -> null); // lets the markers posted to the UI thread land
			markers = file.findMarkers("com.m7.nitrox.jspMarker", true, IResource.DEPTH_ZERO);
		}
		assertTrue("no marker on the unclosed jsp:useBean", markers.length > 0);
		String messages = "";
		for (IMarker marker : markers)
			messages += marker.getAttribute(IMarker.MESSAGE, "") + "\n";
		assertTrue(messages, messages.contains("jsp:useBean"));
	}

	@Test
	public void xmlFileOpensTheXmlEditorInside() throws Exception
	{
		IEditorPart part = ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
			mProject.getFile("WebContent/WEB-INF/web.xml")));
		assertTrue(String.valueOf(part), part instanceof DynamicMultiPageEditor);
		assertTrue(((DynamicMultiPageEditor)part).getWTPTextEditor() instanceof XMLMultiPageEditorPart);
	}

	private void open(IFile file) throws Exception
	{
		IEditorPart part = ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file));
		assertTrue(String.valueOf(part), part instanceof DynamicMultiPageEditor);
		mEditor = (DynamicMultiPageEditor)part;
		assertNotNull(mEditor.getDocument());
	}

	private static String read(IFile file) throws Exception
	{
		return new String(file.getContents(true).readAllBytes(), file.getCharset());
	}
}
