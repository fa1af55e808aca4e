/*
 * Opens an HTML page of a web project in the multi-page editor, with the Properties view shown,
 * and switches to its design page. It then selects the page's table in the Swing design pane. All
 * AWT frames are searched for the one tabbed pane, and the label texts under its second tab are
 * collected. SWT work runs through syncExec on the display thread and Swing work through
 * invokeAndWait on the event thread, with one-second sleeps between them.
 */
package com.m7.wide.eclipse.jstudio.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.mldoc.Range;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The Properties view of a page's design: a table's own tag editor beside its attributes.
 */
public class PropertySheetHostTest {
	/**
	 * The selection range is derived from this text. "<table" starts at offset 24 and "</body>" at
	 * 70, so the range (24, 46) covers exactly the table element.
	 */
	private static final String PAGE = "<html><body><p>Hello</p><table border=\"1\"><tr><td>a1</td></tr></table></body></html>";

	/**
	 * Set by the test and deleted in delete(), after the editors are closed.
	 */
	private IProject mProject;

	@After
	public void delete() throws Exception {
		// Editors are closed on the display thread without saving, before the project is deleted.
		PlatformUI.getWorkbench().getDisplay().syncExec(
			() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		mProject.delete(true, true, null);
	}

	/**
	 * Walks the AWT tree depth first and adds every component of the given type, the starting
	 * component included.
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
		DynamicMultiPageEditor[] part = new DynamicMultiPageEditor[1];
		Exception[] failure = new Exception[1];
		// A Runnable cannot throw, so an exception is stored in the array and rethrown on the test
		// thread once syncExec returns.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				page.showView("org.eclipse.ui.views.PropertySheet");
				part[0] = (DynamicMultiPageEditor)IDE.openEditor(page, mProject.getFile("WebContent/page.html"));
				// Page 1 is the design page; getPane(1) below reads the same index as a
				// FlowDesignPane.
				part[0].switchToPage(1, true);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		FlowDesignPane design = (FlowDesignPane)part[0].getDocEditor().getPane(1);
		Thread.sleep(1000);
		// Range takes an offset and a length: (24, 70 - 24) selects the whole table element and
		// nothing after it.
		SwingUtilities.invokeAndWait(() -> design.setSelectionRange(new Range(PAGE.indexOf("<table"), PAGE.indexOf("</body>") - PAGE.indexOf("<table"))));
		// Waits before searching the frames, so the selection change can reach the property sheet.
		Thread.sleep(1000);
		List<String> labels = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			List tabs = new ArrayList();
			for (java.awt.Frame frame : java.awt.Frame.getFrames())
				collect(frame, JTabbedPane.class, tabs);
			// Exactly one tabbed pane may exist across all frames, so the one found is the
			// property sheet's.
			assertEquals(1, tabs.size());
			JTabbedPane tabbed = (JTabbedPane)tabs.get(0);
			// The tag editor is the second tab, index 1, titled "Editor"; its labels are read from
			// that tab's component only.
			assertEquals("Editor", tabbed.getTitleAt(1));
			List found = new ArrayList();
			collect(tabbed.getComponentAt(1), JLabel.class, found);
			for (Object label : found)
				labels.add(((JLabel)label).getText());
		});
		// the modify fields of the table's tag-edit file, laid out by its editor
		assertTrue(labels.toString(), labels.contains("Cell padding:"));
	}
}
