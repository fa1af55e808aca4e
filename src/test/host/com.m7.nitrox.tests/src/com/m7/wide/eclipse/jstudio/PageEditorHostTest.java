package com.m7.wide.eclipse.jstudio;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.palette.design.CorePaletteViewerPage;
import com.bea.workshop.common.ui.palette.design.PaletteView;
import com.bea.workshop.common.ui.palette.model.PaletteCategory;
import com.m7.nitrox.tests.TestProjects;
import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.CompoundPane;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.docoutline.OutlineModel;
import com.m7.wide.docoutline.OutlineTree;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.mleditor.table.TableView;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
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
			"present.html", "<html><body>\n<p><font color=\"red\">WWWW</font></p><table width=\"300\"><tr><td>x</td></tr></table>\n</body></html>\n",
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
		FlowDesignPane htmlDesign = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		assertEquals("hello", waitFor(() -> designText(htmlDesign), "hello"));

		IFile file = mProject.getFile("WebContent/page.jsp");
		open(file);
		assertEquals("com.m7.wide.eclipse.jstudio.DocEditor.jsp", mEditor.getEditorSite().getId());
		DocEditor docEditor = mEditor.getDocEditor();
		// Design/Source, Design, Source: one design pane (Swing) and one source pane (the structured
		// text editor), the first page showing both
		EclipseSourcePane source = (EclipseSourcePane)docEditor.getPane(docEditor.getSourcePaneIndex());
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)docEditor.getPane(0)).getDesignPane();
		assertEquals(2, docEditor.getSourcePaneIndex());
		Document doc = mEditor.getDocument();
		StyledText widget = source.getTextEditor().getViewer().getTextWidget();
		assertEquals("hello", waitFor(() -> designText(design), "hello"));

		// a click into the design, while another part is active, makes the editor the active part
		Point inDesign = inDesign(design);
		click(inDesign);
		ui(() -> mEditor.getSite().getPage().showView(IPageLayout.ID_OUTLINE));
		click(inDesign);
		assertEquals(mEditor, waitFor(() -> mEditor.getSite().getPage().getActivePart(), mEditor));

		// the user opens the Source tab, clicks into the text, selects the word and types over it
		clickTab(widget, 2);
		assertEquals(Integer.valueOf(2), waitFor(() -> docEditor.getActivePaneIndex(), 2));
		click(ui(() -> {
			Rectangle r = widget.getTextBounds(0, 0);
			return widget.toDisplay(r.x + 2, r.y + r.height / 2);
		}));
		assertEquals(Boolean.TRUE, waitFor(() -> widget.isFocusControl(), true));
		select(widget, "hello");
		type("howdy");
		assertEquals(Boolean.TRUE, waitFor(() -> widget.getText().contains("<p>howdy</p>"), true));
		// Ctrl+Z undoes the typing, which is typed again
		key(SWT.CTRL, 'z');
		assertEquals(Boolean.TRUE, waitFor(() -> widget.getText().contains("<p>hello</p>"), true));
		select(widget, "hello");
		type("howdy");
		assertEquals(Boolean.TRUE, waitFor(() -> widget.getText().contains("<p>howdy</p>"), true));

		// the Design tab lays the typed text out
		clickTab(widget, 1);
		assertEquals("howdy", waitFor(() -> designText(design), "howdy"));
		assertTrue(doc.getText().toString().contains("<p>howdy</p>"));

		// edited in the design page's document, Ctrl+S there saves it, and the Source tab shows it
		ui(() -> {
			String s = doc.getText().toString();
			doc.getModifier().replace(new Range(s.indexOf("howdy"), 5), "salut");
			return null;
		});
		key(SWT.CTRL, 's');
		assertEquals(Boolean.TRUE, waitFor(() -> read(file).contains("<p>salut</p>"), true));
		clickTab(widget, 2);
		assertEquals(Boolean.TRUE, waitFor(() -> widget.isVisible() && widget.getText().contains("<p>salut</p>"), true));
	}

	@Test
	public void presentationalAttributesAreDrawn() throws Exception
	{
		open(mProject.getFile("WebContent/present.html"));
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		assertEquals("WWWW", waitFor(() -> designText(design), "WWWW"));
		Thread.sleep(500);
		// the font's text is drawn red, the table 300 pixels wide
		java.awt.image.BufferedImage shot = ui(() -> {
			java.awt.Component dc = design.getContentComponent();
			java.awt.Point at = dc.getLocationOnScreen();
			return new Robot().createScreenCapture(new java.awt.Rectangle(at.x, at.y, dc.getWidth(), dc.getHeight()));
		});
		int red = 0;
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				if ((shot.getRGB(x, y) & 0xffffff) == 0xff0000)
					red++;
		assertTrue("no red text drawn", red > 20);
		assertEquals(300, (int)ui(() -> {
			for (Object block : ((DocumentComponent)design.getContentComponent()).getRootView().getBlockViews())
				if (block instanceof TableView)
					return ((TableView)block).getContentBox().width;
			return 0;
		}));
	}

	@Test
	public void refreshTakesTheFileChangedOnDiskIntoAnUnchangedPage() throws Exception
	{
		IFile file = mProject.getFile("WebContent/page.html");
		open(file);
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		// the file changes on disk, and the user refreshes the project
		java.nio.file.Files.writeString(file.getLocation().toFile().toPath(), "<html><body>\n<p>changed</p>\n</body></html>\n");
		mProject.refreshLocal(IResource.DEPTH_INFINITE, null);
		assertEquals("changed", waitFor(() -> designText(design), "changed"));
		Thread.sleep(1000);
		assertEquals(Boolean.FALSE, ui(() -> mEditor.isDirty()));
	}

	@Test
	public void designPageEditSurvivesTheFileChangedOnDiskWithTheReloadQuestion() throws Exception
	{
		IFile file = mProject.getFile("WebContent/page.html");
		open(file);
		StyledText widget = ui(() -> mEditor.getTextEditor().getViewer().getTextWidget());
		// the user opens the Design tab, clicks after "hello" and types
		ui(() -> { widget.getShell().forceActive(); return null; });
		clickTab(widget, 1);
		FlowDesignPane design = (FlowDesignPane)mEditor.getDocEditor().getPane(1);
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		Point word = inDesign(design);
		Point end = new Point(word.x + 300, word.y);
		click(end);
		type(" mine");
		assertEquals("hello mine", waitFor(() -> designText(design), "hello mine"));
		// the file changes on disk; the user selects the project in Project Explorer and presses F5
		changeOnDiskAndRefresh(file, "hello", "changed");
		// the edit is kept; back in the design, the page asks whether to reload; the user answers Yes
		assertEquals("hello mine", waitFor(() -> designText(design), "hello mine"));
		assertEquals(Boolean.TRUE, ui(() -> mEditor.isDirty()));
		click(end);
		assertEquals("reload question", Boolean.TRUE, waitFor(() -> answer("Yes"), true));
		assertEquals("changed", waitFor(() -> designText(design), "changed"));
		assertEquals(Boolean.FALSE, waitFor(() -> mEditor.isDirty(), false));
		// the page, unedited now, takes the next change silently
		changeOnDiskAndRefresh(file, "changed", "again");
		assertEquals("again", waitFor(() -> designText(design), "again"));
		click(end);
		assertEquals("no question", Boolean.FALSE, ui(() -> answer("No")));
	}

	@Test
	public void tagInsertedIntoAParagraphsTextOnTheDesignPageAfterASaveShowsUnderTheParagraphInTheOutline() throws Exception
	{
		IFile file = mProject.getFile("WebContent/page.html");
		open(file);
		Document doc = mEditor.getDocument();
		// the Outline and the Palette beside the page's Design tab, the page edited and saved with
		// Ctrl+S, then the caret in "hello" after "he"
		CorePaletteViewerPage palette = ui(() -> {
			PaletteView view = (PaletteView)mEditor.getSite().getPage().showView(PaletteView.ID);
			mEditor.getSite().getPage().showView(IPageLayout.ID_OUTLINE);
			mEditor.getSite().getPage().activate(mEditor);
			mEditor.switchToPage(1, true);
			return (CorePaletteViewerPage)view.getCurrentPage();
		});
		FlowDesignPane design = (FlowDesignPane)mEditor.getDocEditor().getPane(1);
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		ui(() -> { doc.getModifier().replace(new Range(doc.getText().toString().indexOf("hello") + 5, 0), " x"); return null; });
		key(SWT.CTRL, 's');
		assertEquals(Boolean.TRUE, waitFor(() -> read(file).contains("<p>hello x</p>"), true));
		ui(() -> { design.setSelectionRange(new Range(doc.getText().toString().indexOf("hello") + 2, 0)); return null; });
		// a double-click on b in the palette
		ui(() -> {
			for (PaletteCategory category : palette.getCategories())
				palette.expandNode(category, true);
			Event e = new Event();
			e.item = TestProjects.find(((Tree)palette.getControl()).getItems(), "b");
			((Tree)palette.getControl()).setSelection((TreeItem)e.item);
			palette.getControl().notifyListeners(SWT.DefaultSelection, e);
			return null;
		});
		assertEquals(Boolean.TRUE, waitFor(() -> doc.getText().toString().contains("<p>he<b></b>llo x</p>"), true));
		// the outline shows b on the row below p; a click on it selects the b in the page
		javax.swing.JTree outline = ui(() -> outlineTree(doc));
		assertEquals("b", waitFor(() -> {
			for (int row = 0; row < outline.getRowCount() - 1; row++)
				if ("p".equals(outline.getPathForRow(row).getLastPathComponent().toString()))
					return outline.getPathForRow(row + 1).getLastPathComponent().toString();
			return null;
		}, "b"));
		click(ui(() -> {
			int row = 0;
			while (!"b".equals(outline.getPathForRow(row).getLastPathComponent().toString()))
				row++;
			java.awt.Rectangle r = outline.getRowBounds(row);
			java.awt.Point at = outline.getLocationOnScreen();
			return new Point(at.x + r.x + r.width / 2, at.y + r.y + r.height / 2);
		}));
		assertEquals(doc.getText().toString().indexOf("<b>"), (int)waitFor(() -> design.getSelectionRange().mOffset, doc.getText().toString().indexOf("<b>")));
	}

	/** The Swing tree that the Outline view shows for the document. */
	private static javax.swing.JTree outlineTree(Document doc)
	{
		for (java.awt.Window window : java.awt.Window.getWindows())
			for (Object c : SwingUtil.getComponents(window))
				if (c instanceof OutlineTree && ((OutlineModel)((OutlineTree)c).getModel()).getDocument() == doc)
					return (javax.swing.JTree)c;
		return null;
	}

	/** The file changes on disk; the user selects the project in Project Explorer and presses F5. */
	private void changeOnDiskAndRefresh(IFile file, String from, String to) throws Exception
	{
		java.nio.file.Path path = file.getLocation().toFile().toPath();
		java.nio.file.Files.writeString(path, java.nio.file.Files.readString(path).replace(from, to));
		Tree tree = ui(() -> {
			CommonNavigator explorer = (CommonNavigator)mEditor.getSite().getPage().showView(IPageLayout.ID_PROJECT_EXPLORER);
			explorer.selectReveal(new StructuredSelection(mProject));
			return explorer.getCommonViewer().getTree();
		});
		click(ui(() -> {
			Rectangle r = tree.getSelection()[0].getBounds();
			return tree.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		}));
		ui(() -> {
			post(Display.getCurrent(), SWT.KeyDown, SWT.F5, '\0');
			post(Display.getCurrent(), SWT.KeyUp, SWT.F5, '\0');
			return null;
		});
		assertEquals(Boolean.TRUE, waitFor(() -> file.isSynchronized(IResource.DEPTH_ZERO), true));
		Thread.sleep(1000);
	}

	/** Presses the button of the page's reload question, when it is open. */
	private static boolean answer(String label)
	{
		for (Shell shell : Display.getCurrent().getShells())
			if (shell.isVisible() && "File Changed".equals(shell.getText()))
			{
				TestProjects.button(shell, label).notifyListeners(SWT.Selection, new Event());
				return true;
			}
		return false;
	}

	@Test
	public void ctrlCThenCtrlVInTheDesignPastesOnce() throws Exception
	{
		open(mProject.getFile("WebContent/page.html"));
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		// the user double-clicks the word in the design, copies it with Ctrl+C, clicks after it and
		// pastes it with Ctrl+V (the window active, as the window manager makes the window that the
		// user clicks)
		ui(() -> { mEditor.getSite().getShell().forceActive(); return null; });
		Point word = inDesign(design);
		click(word, 2);
		ctrlKey(KeyEvent.VK_C);
		click(new Point(word.x + 150, word.y));
		ctrlKey(KeyEvent.VK_V);
		waitFor(() -> designText(design), "hellohello");
		Thread.sleep(1000);
		assertEquals("hellohello", designText(design));
	}

	@Test
	public void designHalfTakesTypingWhereClickedRightAfterASourceEdit() throws Exception
	{
		open(mProject.getFile("WebContent/page.html"));
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		StyledText widget = ui(() -> mEditor.getTextEditor().getViewer().getTextWidget());
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		// on the split page the user types a word after the paragraph in the source half, then at
		// once clicks after "hello" in the design half and types there
		ui(() -> { widget.getShell().forceActive(); return null; });
		click(ui(() -> {
			Rectangle r = widget.getTextBounds(0, 0);
			return widget.toDisplay(r.x + 2, r.y + r.height / 2);
		}));
		ui(() -> { widget.setCaretOffset(widget.getText().indexOf("</body>")); return null; });
		type("Zzz");
		Point word = inDesign(design);
		click(new Point(word.x + 300, word.y));
		type("abc");
		assertEquals("helloabcZzz", waitFor(() -> designText(design), "helloabcZzz"));
		assertTrue(ui(() -> widget.getText()), ui(() -> widget.getText().contains("<p>helloabc</p>\nZzz</body>")));
	}

	/** A key pressed with Ctrl, sent by the X server to the window under the mouse as the keyboard sends it. */
	private static void ctrlKey(int keyCode) throws Exception
	{
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		Thread.sleep(300);
	}

	@Test
	public void fileOpenedFromProjectExplorerComesOverThePageEditorAndTakesTheClick() throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/notes.txt", "notes\n");
		open(mProject.getFile("WebContent/page.html"));
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		Point inDesign = inDesign(design);
		// the user double-clicks the file in Project Explorer
		Tree tree = ui(() -> {
			CommonNavigator explorer = (CommonNavigator)mEditor.getSite().getPage().showView(IPageLayout.ID_PROJECT_EXPLORER);
			explorer.selectReveal(new StructuredSelection(mProject.getFile("WebContent/notes.txt")));
			explorer.getCommonViewer().getTree().getShell().forceActive();
			return explorer.getCommonViewer().getTree();
		});
		Point item = ui(() -> {
			Rectangle r = tree.getSelection()[0].getBounds();
			return tree.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		});
		click(item, 2);
		assertEquals("notes.txt", waitFor(() -> mEditor.getSite().getPage().getActiveEditor().getTitle(), "notes.txt"));
		IEditorPart notes = ui(() -> mEditor.getSite().getPage().getActiveEditor());
		// a click where the page's design was lands in the text of the file, which takes the keys
		click(inDesign);
		type("x");
		assertEquals(Boolean.TRUE, waitFor(() -> ((StyledText)notes.getAdapter(Control.class)).getText().contains("x"), true));
	}

	private static Point inDesign(FlowDesignPane design) throws Exception
	{
		return ui(() -> {
			java.awt.Point corner = design.getContentComponent().getLocationOnScreen();
			return new Point(corner.x + 40, corner.y + 10);
		});
	}

	/**
	 * The text that the design pane lays out, as the user sees it: null while the pane is not on
	 * the screen.
	 */
	private static String designText(FlowDesignPane design) throws Exception
	{
		return ui(() -> {
			DocumentComponent dc = (DocumentComponent)design.getContentComponent();
			if (!dc.isShowing() || dc.getWidth() == 0)
				return null;
			String text = "";
			for (Object block : dc.getRootView().getBlockViews())
				if (block instanceof BlockView && ((BlockView)block).getLineView() != null)
					text += ((BlockView)block).getLineView().getText();
			return text;
		});
	}

	private static void select(StyledText widget, String word) throws Exception
	{
		ui(() -> {
			int at = widget.getText().indexOf(word);
			widget.setSelection(at, at + word.length());
			return null;
		});
	}

	/** Polls the value on the UI thread for up to 10 s until it equals the expected one, and returns it. */
	private static <T> T waitFor(Callable<T> value, T expected) throws Exception
	{
		T v = ui(value);
		for (int i = 0; i < 50 && !expected.equals(v); i++)
		{
			Thread.sleep(200);
			v = ui(value);
		}
		return v;
	}

	/** A click of the page editor's tab, found above the control. */
	private static void clickTab(Control inside, int tab) throws Exception
	{
		click(ui(() -> {
			Control c = inside;
			while (!(c instanceof CTabFolder))
				c = c.getParent();
			Rectangle r = ((CTabFolder)c).getItem(tab).getBounds();
			return c.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		}));
	}

	/** A click of the first button at the point of the screen, made by the X server as the mouse makes it. */
	private static void click(Point at) throws Exception
	{
		click(at, 1);
	}

	private static void click(Point at, int count) throws Exception
	{
		Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		for (int i = 0; i < count; i++)
		{
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		Thread.sleep(300);
	}

	private static void type(String chars) throws Exception
	{
		ui(() -> {
			for (char c : chars.toCharArray())
			{
				post(Display.getCurrent(), SWT.KeyDown, 0, c);
				post(Display.getCurrent(), SWT.KeyUp, 0, c);
			}
			return null;
		});
	}

	/** A key pressed with a modifier (or 0), as the keyboard sends it. */
	private static void key(int modifier, char c) throws Exception
	{
		ui(() -> {
			Display display = Display.getCurrent();
			if (modifier != 0)
				post(display, SWT.KeyDown, modifier, '\0');
			post(display, SWT.KeyDown, 0, c);
			post(display, SWT.KeyUp, 0, c);
			if (modifier != 0)
				post(display, SWT.KeyUp, modifier, '\0');
			return null;
		});
	}

	@Test
	public void ctrlSpaceProposesTagNamesAfterTaAndAttributesAfterTheTagName() throws Exception
	{
		open(mProject.getFile("WebContent/page.jsp"));
		// the page as the user sees it first, before the source page is opened
		FlowDesignPane design = (FlowDesignPane)((CompoundPane)mEditor.getDocEditor().getPane(0)).getDesignPane();
		assertEquals("hello", waitFor(() -> designText(design), "hello"));
		List<String> shown = proposals("<ta", "table");
		assertTrue(shown.toString(), shown.contains("table"));
		// after the tag name and a space: the tag's attributes, not tag names
		shown = proposals("<table ", "border");
		assertTrue(shown.toString(), shown.contains("border") && !shown.contains("jsp:forward"));
	}

	/**
	 * Types the text before </body> in the source page and presses Ctrl+Space there, as the user
	 * does; returns the proposals shown, once the expected one is among them or after 10 s.
	 */
	private List<String> proposals(String typed, String expected) throws Exception
	{
		EclipseTextEditor textEditor = mEditor.getTextEditor();
		StyledText widget = ui(() -> textEditor.getViewer().getTextWidget());
		// the user opens the Source tab and clicks into the text, which then has the keys (the
		// window active, as the window manager makes the window that the user clicks)
		ui(() -> { widget.getShell().forceActive(); return null; });
		clickTab(widget, 2);
		click(ui(() -> {
			Rectangle r = widget.getTextBounds(0, 0);
			return widget.toDisplay(r.x + 2, r.y + r.height / 2);
		}));
		assertEquals(Boolean.TRUE, waitFor(() -> widget.isFocusControl(), true));
		ui(() -> {
			IDocument text = textEditor.getViewer().getDocument();
			int at = text.get().indexOf("</body>");
			text.replace(at, 0, typed + "\n");
			widget.setCaretOffset(at + typed.length());
			return null;
		});
		key(SWT.CTRL, ' ');
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 50 && !shown.contains(expected); i++)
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
		key(0, SWT.ESC);
		return shown;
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
