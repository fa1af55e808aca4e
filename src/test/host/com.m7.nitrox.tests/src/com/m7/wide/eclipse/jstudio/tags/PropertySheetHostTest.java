/*
 * Drives the Properties view of a page's design and a tag-child attribute editor in two host
 * tests. Each test creates a web project holding one page, opens the page in the multi-page
 * editor, then reaches Swing components by walking AWT component trees with collect. Swing work
 * runs on the event thread through invokeAndWait, and the test thread waits with fixed sleeps or
 * bounded polling loops. Each test sets mProject, and the @After method deletes it after closing
 * every editor on the UI thread.
 */
package com.m7.wide.eclipse.jstudio.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.jstudio.tags.attredit.TagChildAttrEditor;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.TagModifController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The Properties view of a page's design: a table's own tag editor beside its attributes, and an
 * attribute editor that edits a tag's child through the child's dialog.
 */
public class PropertySheetHostTest {
	/**
	 * Serves both as the file's content and as the text whose indexOf offsets select the table, so
	 * those offsets match the document only while its text equals the file as created.
	 */
	private static final String PAGE = "<html><body><p>Hello</p><table border=\"1\"><tr><td>a1</td></tr></table></body></html>";

	private IProject mProject;

	@After
	public void delete() throws Exception {
		// closeAllEditors(false) closes without saving or prompting, and syncExec runs it on the
		// UI thread before the project under the editors is deleted.
		PlatformUI.getWorkbench().getDisplay().syncExec(
			() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		mProject.delete(true, true, null);
	}

	/**
	 * Depth-first walk that adds c itself and every descendant that is an instance of type; the
	 * raw List accepts any component class.
	 */
	private static void collect(Component c, Class type, List found) {
		if (type.isInstance(c))
			found.add(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collect(child, type, found);
	}

	@Test
	public void aSelectedTableShowsItsTagEditor() throws Exception {
		mProject = TestProjects.create("props", false, "page.html", PAGE);
		TestProjects.webApp(mProject);
		DynamicMultiPageEditor part = TestProjects.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			page.showView("org.eclipse.ui.views.PropertySheet");
			DynamicMultiPageEditor editor = (DynamicMultiPageEditor)IDE.openEditor(page, mProject.getFile("WebContent/page.html"));
			editor.switchToPage(1, true);
			return editor;
		});
		FlowDesignPane design = (FlowDesignPane)part.getDocEditor().getPane(1);
		Thread.sleep(1000);
		// Selects from "<table" up to "</body>", so the length is indexOf("</body>") minus
		// indexOf("<table"), exactly the table element, since "</table>" ends right before
		// "</body>".
		SwingUtilities.invokeAndWait(() -> design.setSelectionRange(new Range(PAGE.indexOf("<table"), PAGE.indexOf("</body>") - PAGE.indexOf("<table"))));
		Thread.sleep(1000);
		List<String> labels = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			List tabs = new ArrayList();
			for (java.awt.Frame frame : java.awt.Frame.getFrames())
				collect(frame, JTabbedPane.class, tabs);
			// Exactly one tabbed pane is expected across all frames; its tab at index 1, titled
			// Editor, holds the table's tag editor.
			assertEquals(1, tabs.size());
			JTabbedPane tabbed = (JTabbedPane)tabs.get(0);
			assertEquals("Editor", tabbed.getTitleAt(1));
			List found = new ArrayList();
			collect(tabbed.getComponentAt(1), JLabel.class, found);
			for (Object label : found)
				labels.add(((JLabel)label).getText());
		});
		// the modify fields of the table's tag-edit file, laid out by its editor
		assertTrue(labels.toString(), labels.contains("Cell padding:"));
	}

	@Test
	public void aConfirmedChildDialogChangesTheChildInThePage() throws Exception {
		String page = "<html><body><a href=\"x.html\"><img src=\"a.gif\"></a></body></html>";
		mProject = TestProjects.create("child", false, "page.html", page);
		TestProjects.webApp(mProject);
		DynamicMultiPageEditor part = TestProjects.ui(() -> (DynamicMultiPageEditor)IDE.openEditor(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), mProject.getFile("WebContent/page.html")));
		Document doc = part.getDocument();
		// the link's modify panel, as the Properties view builds it, and an editor of its image child
		// (getChildTag returns a clone of it)
		TagChildAttrEditor[] editor = new TagChildAttrEditor[1];
		SwingUtilities.invokeAndWait(() -> {
			TagElem link = ElementIteratorUtil.getFirstInternalTag(doc, "a", null);
			TagModifController controller = new TagModifController(null, link, false);
			editor[0] = new TagChildAttrEditor(link, new TagAttribute("image"), TagChildAttrEditor.getChildTag(link, "img"));
			editor[0].setTagEditor(controller.getTagEditor());
		});
		// Queued rather than waited on, so the test thread stays free to find and drive the dialog
		// that customEdit opens.
		SwingUtilities.invokeLater(() -> editor[0].customEdit());
		// the image's dialog: the user types another source and confirms
		OkDialog[] dialog = new OkDialog[1];
		// Polls at most 100 times, 100 ms apart, about 10 s, for a showing dialog.
		for (int i = 0; i < 100 && dialog[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					// the workbench shows a dialog's root pane in a shell of its own
					if (w instanceof OkDialog && ((OkDialog)w).getRootPane().isShowing())
						dialog[0] = (OkDialog)w;
			});
		}
		assertNotNull("the image's dialog", dialog[0]);
		SwingUtilities.invokeAndWait(() -> {
			List fields = new ArrayList();
			collect(dialog[0].getRootPane(), JTextField.class, fields);
			// The source field is the one whose text is "a.gif"; its focus listeners are called
			// directly, because the field only starts editing on focus.
			JTextField src = null;
			for (Object field : fields)
				if ("a.gif".equals(((JTextField)field).getText()))
					src = (JTextField)field;
			// the field takes the focus, which starts its editing
			for (FocusListener l : src.getFocusListeners())
				l.focusGained(new FocusEvent(src, FocusEvent.FOCUS_GAINED));
			src.setText("b.gif");
			dialog[0].getOkButton().doClick();
		});
		// the link, with its changed image, replaces the old one in the page
		String[] text = new String[1];
		// Polls at most 50 times, 100 ms apart, until the document text contains "b.gif".
		for (int i = 0; i < 50 && (text[0] == null || !text[0].contains("b.gif")); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> text[0] = doc.getText().toString());
		}
		// The link must be kept with its href, the new source present and the old one gone, which
		// shows the child was replaced rather than added.
		assertTrue(text[0], text[0].contains("<a href=\"x.html\">") && text[0].contains("<img src=\"b.gif\"")
			&& !text[0].contains("a.gif"));
	}
}
