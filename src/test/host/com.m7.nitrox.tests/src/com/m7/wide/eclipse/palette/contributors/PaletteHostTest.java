/*
 * Each test starts from a Java web project whose page.jsp uses taglib directives, beans and a
 * list, with a bean class and a .tld in the project. The page is opened in the multi-page editor
 * beside the palette view. The palette's tree is read after opening every category, because its
 * items fill in as the user expands them. Drags and double-clicks are simulated by calling the SWT
 * drag, drop and selection listeners directly, with drag events built through reflection. Results
 * that land asynchronously, such as inserted text, markers and palette items, are polled for.
 * After each test, editors are closed without saving and the project is deleted.
 */
package com.m7.wide.eclipse.palette.contributors;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.palette.design.CorePaletteViewerPage;
import com.bea.workshop.common.ui.palette.design.PaletteView;
import com.bea.workshop.common.ui.palette.dnd.DelegatingCommandDropAction;
import com.bea.workshop.common.ui.palette.model.PaletteCategory;
import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The palette view beside an open JSP page of a Java web project: the tag libraries' items (those
 * of the page's taglib directives too) and the page's variables with the properties of their bean
 * classes, and items dragged or double-clicked from the palette onto the source page.
 */
public class PaletteHostTest
{
	private IProject mProject;
	private DynamicMultiPageEditor mEditor;
	/**
	 * The palette's page for the open editor; it is assigned inside the ui call in
	 * openPageWithPalette, after the editor is activated.
	 */
	private CorePaletteViewerPage mPalette;

	@Before
	public void openPageWithPalette() throws Exception
	{
		// The s2 directive binds shop.tld by its uri, shop binds it by path, and bad names a
		// missing .tld. The beans are a JDK class, a project class and a missing class. The <ul>
		// is the list that one test folds.
		mProject = TestProjects.create("palette", true, "page.jsp", "<%@ taglib prefix=\"s2\" uri=\"http://example.com/shop\" %>\n"
			+ "<%@ taglib prefix=\"shop\" uri=\"/WEB-INF/tld/shop.tld\" %>\n<%@ taglib prefix=\"bad\" uri=\"/WEB-INF/tld/nope.tld\" %>\n"
			+ "<html><body>\n<jsp:useBean id=\"today\" class=\"java.util.Date\"/>\n<jsp:useBean id=\"cart\" class=\"shop.CartBean\"/>\n"
			+ "<jsp:useBean id=\"ghost\" class=\"shop.Missing\"/>\n<s2:basket/><bad:thing/>\n<p>hello</p>\n<ul>\n<li>x</li>\n</ul>\n</body></html>\n");
		// The package folder must exist before CartBean.java is created in it.
		mProject.getFolder("src/shop").create(true, true, null);
		TestProjects.createFile(mProject, "src/shop/CartBean.java", "package shop;\npublic class CartBean {\n"
			+ "public int getCount() { return 0; }\npublic String getOwner() { return null; }\npublic boolean isEmpty() { return true; }\n}\n");
		mProject.getFolder("WebContent/WEB-INF").create(true, true, null);
		mProject.getFolder("WebContent/WEB-INF/tld").create(true, true, null);
		TestProjects.createFile(mProject, "WebContent/WEB-INF/tld/shop.tld", "<?xml version=\"1.0\"?>\n<taglib><tlib-version>1.0</tlib-version>"
			+ "<short-name>shop</short-name><uri>http://example.com/shop</uri>\n<tag><name>basket</name><tag-class>shop.Basket</tag-class>"
			+ "<body-content>empty</body-content><attribute><name>style</name></attribute></tag>\n</taglib>\n");
		// Adds the web nature through its popup action and waits for the builds, so the page is
		// checked and its bean classes can be resolved.
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
		IFile file = mProject.getFile("WebContent/page.jsp");
		mEditor = ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart part = IDE.openEditor(page, file);
			PaletteView view = (PaletteView)page.showView(PaletteView.ID);
			// showView activates the palette view, so the editor is activated again; the view's
			// current page then belongs to the page editor.
			page.activate(part);
			mPalette = (CorePaletteViewerPage)view.getCurrentPage();
			return (DynamicMultiPageEditor)part;
		});
		assertNotNull(mPalette);
	}

	@After
	public void closeAndDelete() throws Exception
	{
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		mProject.delete(true, true, null);
	}

	@Test
	public void tableDraggedFromThePaletteOntoTheSourcePageInsertsATableTag() throws Exception
	{
		Tree tree = (Tree)mPalette.getControl();
		TreeItem table = item(tree, "table");
		assertTrue("the palette refused to drag the table item", dragOntoSource(table));
		// the tag's insert dialog (Swing, in a dialog shell of the workbench): the user presses OK
		javax.swing.AbstractButton ok = null;
		// Polls up to 50 times 200 ms, that is ten seconds, over every showing AWT window for a
		// JButton labelled OK.
		for (int i = 0; i < 50 && ok == null; i++)
		{
			Thread.sleep(200);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (ok == null && w.isShowing())
					ok = button(w, "OK");
		}
		assertNotNull("no insert dialog", ok);
		javax.swing.AbstractButton press = ok;
		// Clicked on the Swing event thread without the test thread waiting for it;
		// sourceContaining then polls for the inserted tag.
		javax.swing.SwingUtilities.invokeLater(() -> press.doClick());
		String source = sourceContaining("<table");
		assertTrue(source, source.contains("<table"));
		// The drop point is before </body>, so the table must come after <p>hello</p>.
		assertTrue(source, source.indexOf("<table") > source.indexOf("<p>hello</p>"));
	}

	@Test
	public void variablesPaletteListsTheVariablesOfThePage() throws Exception
	{
		Tree tree = (Tree)mPalette.getControl();
		List<String> shown = new ArrayList<String>();
		// Polls up to 20 times 200 ms, opening the categories each round, until the today variable
		// is listed.
		for (int i = 0; i < 20 && !shown.toString().contains("today"); i++)
		{
			Thread.sleep(200);
			openCategories();
			shown = ui(() -> texts(tree.getItems(), new ArrayList<String>()));
		}
		assertTrue(shown.toString(), shown.toString().contains("today"));
	}

	@Test
	public void taglibDirectivesBindTheirLibraryWhoseCategoryDropsItsTags() throws Exception
	{
		// the library named by path and by the uri of the .tld under WEB-INF is bound; a wrong uri is reported
		String problems = problems();
		assertTrue(problems, problems.contains("Invalid URI: /WEB-INF/tld/nope.tld") && problems.contains("Unknown tag prefix: bad"));
		assertFalse(problems, problems.contains("prefix: shop") || problems.contains("prefix: s2"));

		Tree tree = (Tree)mPalette.getControl();
		TreeItem basket = item(tree, "basket");
		// The basket tag sits under a category named shop, the tld's short-name, not under the s2
		// prefix.
		assertEquals("shop", ui(() -> basket.getParentItem().getText()));
		assertTrue("the palette refused to drag the basket item", dragOntoSource(basket));
		String source = sourceContaining("<shop:basket");
		assertTrue(source, source.indexOf("<shop:basket/>") > source.indexOf("<p>hello</p>"));
	}

	@Test
	public void variableDoubleClickedInThePaletteInsertsItsReference() throws Exception
	{
		Tree tree = (Tree)mPalette.getControl();
		TreeItem today = item(tree, "today");
		IDocument text = mEditor.getTextEditor().getViewer().getDocument();
		ui(() -> {
			mEditor.switchToSource();
			// the caret before <p>hello, then a double-click on the variable
			mEditor.getTextEditor().getViewer().getTextWidget().setSelection(text.get().indexOf("<p>hello"));
			tree.setSelection(today);
			Event e = new Event();
			e.item = today;
			// A DefaultSelection event carrying the item is what the tree sends on a double-click.
			tree.notifyListeners(SWT.DefaultSelection, e);
			return null;
		});
		String source = sourceContaining("${");
		assertTrue(source, source.contains("${today}<p>hello"));
	}

	@Test
	public void beanOfAProjectClassIsAKnownTypeWithItsProperties() throws Exception
	{
		String problems = problems();
		assertTrue(problems, problems.contains("Unknown type: shop.Missing"));
		assertFalse(problems, problems.contains("Unknown type: shop.CartBean"));
		// the bean's properties under its variable in the palette
		Tree tree = (Tree)mPalette.getControl();
		List<String> shown = new ArrayList<String>();
		// The bean's properties count, empty and owner follow from getCount, isEmpty and getOwner
		// of CartBean, and appear as they are filled in.
		for (int i = 0; i < 20 && !shown.contains("owner"); i++)
		{
			Thread.sleep(200);
			openCategories();
			shown = ui(() -> texts(tree.getItems(), new ArrayList<String>()));
		}
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("cart", "count", "empty", "owner")));
	}

	@Test
	public void variableDroppedBelowAFoldedListLandsAtTheDropPoint() throws Exception
	{
		Tree tree = (Tree)mPalette.getControl();
		TreeItem today = item(tree, "today");
		ProjectionViewer viewer = (ProjectionViewer)mEditor.getTextEditor().getViewer();
		ui(() -> { mEditor.switchToSource(); return null; });
		// the user folds the list above </body>, as a click on its fold in the ruler does
		assertTrue("no fold of the list", ui(() -> {
			ProjectionAnnotationModel folds = viewer.getProjectionAnnotationModel();
			for (Iterator<Annotation> i = folds.getAnnotationIterator(); i.hasNext();)
			{
				Annotation fold = i.next();
				// Looks for the fold whose position starts at the offset of "<ul>" and collapses
				// it; if no fold starts there, the assertion fails.
				if (folds.getPosition(fold).offset == viewer.getDocument().get().indexOf("<ul>"))
				{
					folds.collapse(fold);
					return true;
				}
			}
			return false;
		}));
		assertTrue("the palette refused to drag the today item", dragOntoSource(today));
		String source = sourceContaining("${today}");
		// The drop point is mapped from the model offset, so ${today} must still land right before
		// </body>, after the folded </ul>.
		assertTrue(source, source.indexOf("${today}</body>") > source.indexOf("</ul>"));
	}

	@Test
	public void paletteFollowsThePageLeftOnTopWhenTheTopPageClosesUnderAView() throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/other.jsp", "<html><body><p>other</p></body></html>\n");
		String shown = ui(() -> {
			IWorkbenchPage page = mEditor.getSite().getPage();
			IDE.openEditor(page, mProject.getFile("WebContent/other.jsp"));
			// the user clicks the project in Project Explorer and presses Ctrl+W
			((CommonNavigator)page.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(mProject));
			// With Project Explorer active, the close command closes the active editor, other.jsp,
			// leaving page.jsp's editor on top.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.close", null);
			// The palette control's parent holds one page per editor; the visible child tells
			// which page the palette shows. Otherwise the text of that page's label is returned,
			// or "null" when it has none.
			Composite book = mPalette.getControl().getParent();
			Control visible = TestProjects.find(book, c -> c.getParent() == book && c.getVisible());
			return visible == mPalette.getControl() ? "page.jsp's palette" : String.valueOf(TestProjects.find(visible, c -> c instanceof Label));
		});
		assertEquals("page.jsp's palette", shown);
	}

	/** The text of the source page once it contains the part (as the insertion lands). */
	private String sourceContaining(String part) throws Exception
	{
		IDocument text = mEditor.getTextEditor().getViewer().getDocument();
		String source = "";
		// Polls up to ten seconds and returns the last text even if the part never appeared, so
		// the caller's assertion prints it.
		for (int i = 0; i < 50 && !source.contains(part); i++)
		{
			Thread.sleep(200);
			source = ui(() -> text.get());
		}
		return source;
	}

	/** The page's problems (as the Problems view lists them), once the build has reported them. */
	private String problems() throws Exception
	{
		String problems = "";
		for (int i = 0; i < 50 && problems.isEmpty(); i++)
		{
			Thread.sleep(200);
			ui(() -> null);
			// Reads only the page's own markers of type com.m7.nitrox.jspMarker (DEPTH_ZERO), one
			// message per line, and polls until at least one is found.
			for (IMarker marker : mProject.getFile("WebContent/page.jsp").findMarkers("com.m7.nitrox.jspMarker", true, IResource.DEPTH_ZERO))
				problems += marker.getAttribute(IMarker.MESSAGE, "") + "\n";
		}
		return problems;
	}

	/**
	 * The user's drag of the palette item onto the source page, dropped before </body>; false when
	 * the palette refuses the drag.
	 */
	private boolean dragOntoSource(TreeItem item) throws Exception
	{
		Tree tree = (Tree)mPalette.getControl();
		IDocument text = mEditor.getTextEditor().getViewer().getDocument();
		StyledText widget = mEditor.getTextEditor().getViewer().getTextWidget();
		// the user's press on the item activates the workbench window, the parent of the drop's dialog
		Shell window = ui(() -> tree.getShell());
		// Polls up to 50 times 100 ms, forcing the window active, until it is the display's active
		// shell.
		for (int i = 0; i < 50 && ui(() -> window.getDisplay().getActiveShell()) != window; i++)
		{
			ui(() -> { window.forceActive(); return null; });
			Thread.sleep(100);
		}
		return ui(() -> {
			mEditor.switchToSource();
			// the user's drag: the item, out of the palette's tree ...
			tree.setSelection(item);
			// The drag starts with doit set to true; a listener that refuses the drag sets it
			// false and the method returns false.
			DragSourceEvent start = event(DragSourceEvent.class, tree, 0, 0);
			for (DragSourceListener l : ((DragSource)tree.getData(DND.DRAG_SOURCE_KEY)).getDragListeners())
				l.dragStart(start);
			if (!start.doit)
				return false;
			// ... dropped before </body> of the source page
			Point at = widget.toDisplay(widget.getLocationAtOffset(
				((ITextViewerExtension5)mEditor.getTextEditor().getViewer()).modelOffset2WidgetOffset(text.get().indexOf("</body>"))));
			DropTargetEvent drop = event(DropTargetEvent.class, widget, at.x + 1, at.y + 1);
			for (DropTargetListener l : ((DropTarget)widget.getData(DND.DROP_TARGET_KEY)).getDropListeners())
			{
				// Only DelegatingCommandDropAction listeners get dragEnter and drop; other drop
				// listeners of the text widget are skipped.
				if (l instanceof DelegatingCommandDropAction)
				{
					l.dragEnter(drop);
					l.drop(drop);
				}
			}
			// Every drag listener then gets dragFinished with the start event, as the end of a
			// real drag sends it.
			for (DragSourceListener l : ((DragSource)tree.getData(DND.DRAG_SOURCE_KEY)).getDragListeners())
				l.dragFinished(start);
			return true;
		});
	}

	/** The palette's item of that text, its categories opened as the user clicks them open. */
	private TreeItem item(Tree tree, String text) throws Exception
	{
		openCategories();
		// An item that is not found fails the assertion, with the texts of every item in the tree
		// as its message.
		TreeItem item = ui(() -> TestProjects.find(tree.getItems(), text));
		assertNotNull("no " + text + " item in " + ui(() -> texts(tree.getItems(), new ArrayList<String>())), item);
		return item;
	}

	/** Opens each category of the palette, as the user clicks it open. */
	private void openCategories() throws Exception
	{
		ui(() -> {
			for (PaletteCategory category : mPalette.getCategories())
				mPalette.expandNode(category, true);
			return null;
		});
	}

	private static javax.swing.AbstractButton button(java.awt.Container parent, String text)
	{
		// Depth first: returns the first JButton whose text equals the given one exactly, or null.
		for (java.awt.Component c : parent.getComponents())
		{
			if (c instanceof javax.swing.JButton && text.equals(((javax.swing.JButton)c).getText()))
				return (javax.swing.AbstractButton)c;
			javax.swing.AbstractButton found = c instanceof java.awt.Container ? button((java.awt.Container)c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static List<String> texts(TreeItem[] items, List<String> out)
	{
		// Pre-order: each item's text is added before its children's, all into out, which is
		// returned.
		for (TreeItem item : items)
		{
			out.add(item.getText());
			texts(item.getItems(), out);
		}
		return out;
	}

	/** The event SWT hands drag and drop listeners (made through its DNDEvent, which is not public). */
	private static <E> E event(Class<E> type, Widget widget, int x, int y) throws Exception
	{
		// The DNDEvent is built without its public type. Its widget, display, position, doit, copy
		// detail and operations fields are set, and it is then passed to the public constructor of
		// DragSourceEvent or DropTargetEvent that takes it.
		Class<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> c = dnd.getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event)c.newInstance();
		e.widget = widget;
		e.display = widget.getDisplay();
		e.x = x;
		e.y = y;
		e.doit = true;
		e.detail = DND.DROP_COPY;
		java.lang.reflect.Field operations = dnd.getDeclaredField("operations");
		operations.setAccessible(true);
		operations.setInt(e, DND.DROP_COPY);
		Constructor<E> make = type.getConstructor(dnd);
		return make.newInstance(e);
	}
}
