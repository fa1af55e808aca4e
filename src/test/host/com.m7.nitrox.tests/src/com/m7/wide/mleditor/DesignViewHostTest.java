/*
 * Opens an HTML page in the workbench and drives its design pane as a user would, by dispatching
 * synthetic mouse and key events straight to the DocumentComponent. Opening the editor and
 * switching pages run on the SWT display thread; every touch of the Swing view tree goes through
 * invokeAndWait, and the Document text is read between those steps to see what each gesture wrote
 * to the source. The steps depend on one another: the typing is undone before the cut so the
 * offsets of <b> and Title match PAGE again, and the paste uses what the cut took.
 */
package com.m7.wide.mleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.doceditor.DesignSourceEditor;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.action.CutAction;
import com.m7.wide.doceditor.action.PasteAction;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.mleditor.table.TableView;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An HTML page of a web project opened in the workbench: its design page shows the page's view
 * tree, typing, undo, cut and paste there edit the page, and a right click opens the tag's menu.
 */
public class DesignViewHostTest {
	/**
	 * The body holds three blocks in order, a heading, a paragraph with a bold word and a one-row
	 * table, which the test reaches by index 0, 1 and 2.
	 */
	private static final String PAGE = "<html><head><title>T</title></head><body>"
		+ "<h1>Title</h1><p>Hello <b>world</b></p>"
		+ "<table><tr><td>a1</td><td>b1</td></tr></table></body></html>";

	private IProject mProject;
	private DynamicMultiPageEditor mPart;

	@Before
	public void createPage() throws Exception {
		mProject = TestProjects.create("design", false, "page.html", PAGE);
		TestProjects.webApp(mProject);
	}

	@After
	public void deletePage() throws Exception {
		// Closes the editor without saving, on the display thread, before the project is deleted.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			if (mPart != null) {
				mPart.getSite().getPage().closeEditor(mPart, false);
			}
		});
		mProject.delete(true, true, null);
	}

	/**
	 * The document's full source text, tags included.
	 */
	private static String text(Document doc) {
		return doc.getText().toString();
	}

	private static void click(DocumentComponent dc, int x, int y) {
		click(dc, x, y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * Sends a press and then a release at the same point with a click count of 1; the press
	 * carries the button's down mask and the release none. dispatchEvent runs the component's
	 * listeners on the calling thread, and every caller does so inside invokeAndWait.
	 */
	private static void click(DocumentComponent dc, int x, int y, int button, int downMask) {
		dc.dispatchEvent(new MouseEvent(dc, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			downMask, x, y, 1, false, button));
		dc.dispatchEvent(new MouseEvent(dc, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
			x, y, 1, false, button));
	}

	/**
	 * Each character becomes one KEY_TYPED event with VK_UNDEFINED as its key code; no press or
	 * release is sent.
	 */
	private static void type(DocumentComponent dc, String chars) {
		for (int i = 0; i < chars.length(); i++) {
			dc.dispatchEvent(new KeyEvent(dc, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
				KeyEvent.VK_UNDEFINED, chars.charAt(i)));
		}
	}

	@Test
	public void theDesignPageShowsAndEditsThePage() throws Exception {
		IFile file = mProject.getFile("WebContent/page.html");
		// IDE.openEditor throws a checked exception that the Runnable cannot throw, so it is kept
		// here and rethrown on the test thread.
		Exception[] failure = new Exception[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				mPart = (DynamicMultiPageEditor)IDE.openEditor(page, file);
			} catch (Exception ex) {
				failure[0] = ex;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		DocEditor editor = mPart.getDocEditor();
		assertTrue(editor instanceof DesignSourceEditor);
		// design and source, design, source
		assertEquals(3, editor.countPanes());
		assertEquals(2, editor.getSourcePaneIndex());
		// The cast relies on pane 1 being the design pane.
		FlowDesignPane design = (FlowDesignPane)editor.getPane(1);
		Document doc = editor.getDocument();
		DocumentComponent dc = (DocumentComponent)design.getContentComponent();

		// Switching to page 1 shows the design page; the one-second sleep gives the views time to
		// be laid out, since the clicks below need real boxes.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> mPart.switchToPage(1, true));
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> {
			List blocks = dc.getRootView().getBlockViews();
			// Head and title give no block, so the three children of the body make three blocks;
			// line text drops the tags, so Hello <b>world</b> reads as Hello world.
			assertEquals(3, blocks.size());
			assertEquals("Title", ((BlockView)blocks.get(0)).getLineView().getText().toString());
			assertEquals("Hello world", ((BlockView)blocks.get(1)).getLineView().getText().toString());
			assertTrue(blocks.get(2) instanceof TableView);

			// a click at the start of the paragraph puts the caret before "Hello"
			Rectangle line = ((BlockView)blocks.get(1)).getLineView().getBox();
			// The point is 1 pixel inside the line's left edge, at half its height.
			click(dc, line.x + 1, line.y + line.height/2);
			// The selection offset is a source offset, so it is compared with the index of Hello
			// in the page text.
			assertEquals(text(doc).indexOf("Hello"), design.getSelectionRange().mOffset);
			type(dc, "XY");
		});
		// Checked after invokeAndWait returns, in the source that the two key events changed.
		assertTrue(text(doc), text(doc).contains("<p>XYHello <b>world</b></p>"));
		assertTrue(editor.isDirty());
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("XYHello world",
				((BlockView)dc.getRootView().getBlockViews().get(1)).getLineView().getText().toString());
			// Undo repeats until nothing is left, since the typing may be recorded as more than
			// one edit; afterwards the source must equal PAGE exactly.
			while (editor.getUndoManager().canUndo()) {
				editor.getUndoManager().undo();
			}
		});
		assertEquals(PAGE, text(doc));

		// cut the bold word, paste it back into the heading
		SwingUtilities.invokeAndWait(() -> {
			// The selection runs from the start of <b> through the 4 characters of </b>; in PAGE,
			// <b> is at 64 and </b> at 72, giving Range(64, 12), which is exactly <b>world</b>.
			int start = text(doc).indexOf("<b>");
			design.setSelectionRange(new Range(start, text(doc).indexOf("</b>") + 4 - start));
			new CutAction("m7.cut", "Cut").run(design);
		});
		assertTrue(text(doc), text(doc).contains("<p>Hello </p>"));
		SwingUtilities.invokeAndWait(() -> {
			// The caret goes just after Title, 5 characters past its start, with an empty
			// selection, so the paste lands inside the h1 before </h1>.
			design.setSelectionRange(new Range(text(doc).indexOf("Title") + 5, 0));
			new PasteAction("m7.paste", "Paste").run(design);
		});
		assertTrue(text(doc), text(doc).contains("<h1>Title<b>world</b></h1>"));

		// a right click in a table cell opens the menu of the table's tag-edit metadata
		List<String> items = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			// Right-clicks 4 pixels inside the table's left edge at half its height, which must
			// open a popup menu.
			Rectangle cell = ((TableView)dc.getRootView().getBlockViews().get(2)).getBox();
			click(dc, cell.x + 4, cell.y + cell.height / 2, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
			// Every menu on the selected path has its menu items read and is then hidden, so no
			// menu stays open after the test; the cast expects only popup menus on that path.
			for (MenuElement shown : MenuSelectionManager.defaultManager().getSelectedPath()) {
				for (Component item : ((JPopupMenu)shown).getComponents()) {
					if (item instanceof JMenuItem) {
						items.add(((JMenuItem)item).getText());
					}
				}
				((JPopupMenu)shown).setVisible(false);
			}
		});
		assertEquals("[Cut, Copy, Paste, Table]", items.toString());
	}
}
