/*
 * Drives a web project's JSP support through the workbench: each test writes pages or tag
 * libraries into a fresh project and checks problem markers, the dependency diagram, the boxes in
 * the design view, or Ctrl+click links. Before each test, createWebProject makes the project with
 * index.jsp, header.jspf and about.html, adds the web nature and waits for builds. After each
 * test, deleteProject closes editors and deletes the project. SWT work goes through ui, and work
 * on Swing components goes through SwingUtilities.invokeAndWait. Results that appear
 * asynchronously are polled in 200 ms steps for up to 50 tries, by problems, openLink and loops
 * inside the tests.
 */
package com.m7.wide.jsp;

import static com.m7.nitrox.tests.TestProjects.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.jstudio.appexplorer.DependencyViewer;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.action.ShowDependencies;
import com.m7.wide.webapp.WebAppFolderMapper;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A JSP page with the JSP scripting elements, as its web project meets it: the design shows
 * scriptlets and expressions as script boxes and the page an include directive includes; the include
 * is a dependency of the page, a missing one is reported; Ctrl+click on a link of the source page
 * opens the linked page.
 */
public class JspPageHostTest
{
	/**
	 * The page has two include directives (one of a missing file), one expression, two scriptlets
	 * (the if's opening and closing braces), a declaration, a comment and a link to about.html;
	 * the expected view list further down follows from these.
	 */
	private static final String PAGE = "<%@ page contentType=\"text/html\" %>\n<%-- a note --%>\n<%! int n; %>\n"
		+ "<html><body>\n<%@ include file=\"header.jspf\" %>\n<p>Visits: <%= ++n %></p>\n"
		+ "<% if (n > 1) { %><p>again</p><% } %>\n<p><a href=\"about.html\">About</a></p>\n"
		+ "<%@ include file=\"missing.jspf\" %>\n</body></html>\n";

	private IProject mProject;

	@Before
	public void createWebProject() throws Exception
	{
		mProject = TestProjects.create("jsp", true, "index.jsp", PAGE, "header.jspf", "<div>Welcome</div>\n",
			"about.html", "<html><body><p>About us</p></body></html>\n");
		// Adds the web nature by running the popup action on the project, as a user would. The
		// builds are awaited so that markers and artifacts exist before a test starts.
		TestProjects.runPopupAction("addWebNatureContribution", new StructuredSelection(mProject));
		TestProjects.waitForBuilds();
	}

	@After
	public void deleteProject() throws Exception
	{
		// closeAllEditors(false) drops unsaved changes without a prompt, so no dialog blocks the
		// deletion.
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		TestProjects.waitForBuilds();
		mProject.delete(true, true, null);
	}

	@Test
	public void scriptsIncludesAndLinksOfAJspPage() throws Exception
	{
		// the missing include is reported, and only it
		List<String> problems = new ArrayList<String>();
		// Polls until at least one marker appears or about 10 s pass. The empty ui call waits once
		// on the UI thread so the work queued there can run before the markers are read.
		for (int i = 0; i < 50 && problems.isEmpty(); i++)
		{
			Thread.sleep(200);
			ui(() -> null);
			for (IMarker marker : mProject.getFile("WebContent/index.jsp").findMarkers("com.m7.nitrox.jspMarker", true, IResource.DEPTH_ZERO))
				problems.add(marker.getAttribute(IMarker.MESSAGE, ""));
		}
		// header.jspf exists, so the missing include is expected to be the only marker.
		assertEquals("[Missing file: missing.jspf]", problems.toString());

		// Show Dependencies on the page: the included page is a node of its diagram
		IArtifact page = Util.getWebProject(mProject).getArtifactRetriever().getFileArtifact(
			mProject.getFile("WebContent/index.jsp").getLocation().toFile());
		// The diagram is taken from the dependency viewer right after the action has filled it, on
		// the UI thread.
		JGoView diagram = ui(() -> {
			new ShowDependencies("showDependencies", "Show Dependencies").run(new ArtifactItem[] { new ArtifactItem(page) });
			return DependencyViewer.getInstance(false).getJGoView();
		});
		List<String> nodes = new ArrayList<String>();
		Exception[] failure = new Exception[1];
		// The JGo diagram is a Swing component, so its objects are read on the event dispatch
		// thread. The Runnable cannot throw checked exceptions, so a failure is carried out in
		// failure[0].
		SwingUtilities.invokeAndWait(() -> {
			JGoDocument doc = diagram.getDocument();
			for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos))
			{
				try
				{
					// the diagram's nodes (package-private) show the artifacts they hold
					Method getObject = doc.getObjectAtPos(pos).getClass().getMethod("getObject");
					// getMethod finds the public method, but calling it on a package-private class
					// from here fails unless it is made accessible.
					getObject.setAccessible(true);
					if (getObject.invoke(doc.getObjectAtPos(pos)) instanceof IArtifact)
						nodes.add(((IArtifact)getObject.invoke(doc.getObjectAtPos(pos))).getName());
				}
				catch (NoSuchMethodException e)
				{
				}
				catch (Exception e)
				{
					failure[0] = e;
				}
			}
		});
		// A reflection failure other than a missing method fails the test here; null means none
		// happened.
		assertEquals(null, failure[0]);
		// missing.jspf is expected as a node as well, so an include still counts as a dependency
		// when its file does not exist.
		assertTrue(nodes.toString(), nodes.contains("header.jspf") && nodes.contains("missing.jspf"));

		// the design: script boxes for the expression and the scriptlets, the included page's text
		DynamicMultiPageEditor editor = ui(() -> (DynamicMultiPageEditor)IDE.openEditor(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), mProject.getFile("WebContent/index.jsp")));
		// Pane 1 is the design pane that switchToPage(1, ...) shows next.
		FlowDesignPane design = (FlowDesignPane)editor.getDocEditor().getPane(1);
		ui(() -> {
			editor.switchToPage(1, true);
			return null;
		});
		Document doc = editor.getDocument();
		List<String> views = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			DocumentComponent dc = (DocumentComponent)design.getContentComponent();
			// Walks the document's elements over its whole length with the filter 0xc1, recording
			// the class of the view that the element's nearest line draws for it. Elements with no
			// view on that line are left out.
			for (ElementIterator it = doc.getElementIterator(new Range(0, doc.getLength()), 0xc1, null); it.hasNext();)
			{
				DocumentElement elem = it.nextElement();
				LineView line = dc.getRootView().getNearestLineView(elem.getModelOffset());
				int index = line != null ? line.getViewIndex(elem) : -1;
				if (index >= 0)
					views.add(line.getView(index).getClass().getSimpleName());
			}
			// Welcome is text of header.jspf. The line that shows where it sits in the document
			// text is added last and is taken off below before the views are compared.
			views.add(dc.getRootView().getNearestLineView(doc.getText().toString().indexOf("Welcome")).getText().toString());
		});
		// remove takes off that last entry, so the list compared next holds only view class names.
		assertTrue(views.toString(), views.remove(views.size() - 1).contains("Welcome"));
		assertEquals("[IncludeView, ExpressionView, ServerScriptView, ServerScriptView, IncludeView]", views.toString());

		// Ctrl+click on the link's page in the source page opens it, and on the include directive's file
		assertTrue(openLink(editor, "about.html").startsWith("about.html: "));
		assertTrue(openLink(editor, "header.jspf").startsWith("header.jspf: "));
	}

	/**
	 * Ctrl+click on a custom tag's prefix selects its taglib directive; on its name it opens the
	 * tag library at the tag.
	 */
	@Test
	public void linksOfACustomTag() throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/shop.tld", String.format(TLD, "/shop", "price", "basket"));
		DynamicMultiPageEditor editor = openPage("shop.jsp", "<%@ taglib prefix=\"shop\" uri=\"shop.tld\" %>\n<p><shop:basket/></p>\n");
		// openLink clicks one character past the match start, on the h of shop:basket, inside the
		// prefix; the link selects the taglib directive in the same page.
		assertEquals("shop.jsp: <%@ taglib prefix=\"shop\" uri=\"shop.tld\" %>", openLink(editor, "shop:basket"));
		// The tag link opens shop.tld with the tag's name selected.
		assertEquals("shop.tld: basket", openLink(editor, "basket/"));
	}

	/**
	 * The tag library in the META-INF of a jar in WEB-INF/lib, named by its uri: the page validates
	 * clean, Ctrl+click on a tag opens the library inside the jar, and the page is checked again
	 * when the jar changes.
	 */
	@Test
	public void tagLibraryInsideAJar() throws Exception
	{
		// Folder create does not make missing parents, so WEB-INF and lib are made one after the
		// other.
		mProject.getFolder("WebContent/WEB-INF").create(true, true, null);
		mProject.getFolder("WebContent/WEB-INF/lib").create(true, true, null);
		mProject.getFile("WebContent/WEB-INF/lib/demotags.jar").create(jar("bye"), true, null);
		DynamicMultiPageEditor editor = openPage("demo.jsp", "<%@ taglib prefix=\"d\" uri=\"http://demo\" %>\n<d:bye/>\n<%@ include file=\"gone.jspf\" %>\n");
		// problems waits until the list differs from its second argument. The jar's tag library
		// resolves d:bye, so only the missing include is reported.
		assertEquals("[Missing file: gone.jspf]", problems("demo.jsp", "[]"));
		assertEquals("demo.tld (demotags.jar): bye", openLink(editor, "bye"));
		// The new jar names bye2 in place of bye, so d:bye becomes unknown. The wait starts from
		// the previous list so the change is seen.
		mProject.getFile("WebContent/WEB-INF/lib/demotags.jar").setContents(jar("bye2"), true, false, null);
		assertEquals("[Missing file: gone.jspf, Unknown tag: d:bye]", problems("demo.jsp", "[Missing file: gone.jspf]"));
		// Putting the first jar back removes the unknown-tag marker again.
		mProject.getFile("WebContent/WEB-INF/lib/demotags.jar").setContents(jar("bye"), true, false, null);
		assertEquals("[Missing file: gone.jspf]", problems("demo.jsp", "[Missing file: gone.jspf, Unknown tag: d:bye]"));
	}

	/**
	 * A jar whose META-INF/demo.tld has uri http://demo and the tags hello and the given one.
	 */
	private static ByteArrayInputStream jar(String tag) throws Exception
	{
		// The archive is read from bytes only after try-with-resources has closed the
		// JarOutputStream. Closing writes the end of the zip, so reading inside the try would give
		// an incomplete archive.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes))
		{
			jar.putNextEntry(new ZipEntry("META-INF/demo.tld"));
			jar.write(String.format(TLD, "http://demo", "hello", tag).getBytes(StandardCharsets.UTF_8));
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * A jsp:include of a missing page is reported, until the page is made.
	 */
	@Test
	public void missingTargetOfJspInclude() throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/inc.jsp", "<p><jsp:include page=\"nowhere.jsp\"/></p>\n");
		// After waiting for the list to leave "[]", the jsp:include of a file that does not exist
		// is reported.
		assertEquals("[Missing file: nowhere.jsp]", problems("inc.jsp", "[]"));
		TestProjects.createFile(mProject, "WebContent/nowhere.jsp", "<p>here</p>\n");
		// Creating nowhere.jsp should clear the marker, so this waits for the list to change away
		// from the missing-file report.
		assertEquals("[]", problems("inc.jsp", "[Missing file: nowhere.jsp]"));
	}

	/**
	 * A jsp:include with an end tag, as the palette inserts it, holding a param or not, in a paragraph
	 * or in the body, is drawn in the design as the empty one is: an include box.
	 */
	@Test
	public void jspIncludeWithAnEndTagIsDrawnAsTheEmptyOne() throws Exception
	{
		DynamicMultiPageEditor editor = openPage("byuri.jsp", "<html><body>\n<p>A: <jsp:include page=\"byuri.jsp\"/></p>\n"
			+ "<p>B: <jsp:include page=\"byuri.jsp\"></jsp:include></p>\n"
			+ "<jsp:include page=\"byuri.jsp\"><jsp:param name=\"n\" value=\"1\"/></jsp:include>\n</body></html>\n");
		ui(() -> {
			editor.switchToPage(1, true);
			return null;
		});
		Document doc = editor.getDocument();
		DocumentComponent dc = (DocumentComponent)((FlowDesignPane)editor.getDocEditor().getPane(1)).getContentComponent();
		List<String> views = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			String text = doc.getText().toString();
			// Visits each <jsp:include start (three in this page), searching again from one past
			// the last match.
			for (int at = text.indexOf("<jsp:include"); at >= 0; at = text.indexOf("<jsp:include", at + 1))
			{
				LineView line = dc.getRootView().getNearestLineView(at);
				// Takes the element at the include's start and asks its nearest line for the view
				// drawn for it. A start with no view records "nothing", which fails the
				// comparison.
				int index = line != null ? line.getViewIndex(DocumentUtil.offsetToElement(doc, at)) : -1;
				views.add(index >= 0 ? line.getView(index).getClass().getSimpleName() : "nothing");
			}
		});
		assertEquals("[IncludeView, IncludeView, IncludeView]", views.toString());
	}

	/**
	 * With no editor open, a page using the tag library of WEB-INF/tags is checked again when the
	 * .tld goes, comes back (also after the page changed while it was gone), changes, and changes its
	 * uri away and back.
	 */
	@Test
	public void pageIsCheckedAgainWhenItsTagLibraryGoesComesOrChanges() throws Exception
	{
		mProject.getFolder("WebContent/WEB-INF").create(true, true, null);
		mProject.getFolder("WebContent/WEB-INF/tags").create(true, true, null);
		String tld = String.format(TLD, "http://shop", "price", "basket");
		String page = "<%@ taglib prefix=\"shop\" uri=\"http://shop\" %>\n<shop:basket/>\n";
		TestProjects.createFile(mProject, "WebContent/WEB-INF/tags/shop.tld", tld);
		TestProjects.createFile(mProject, "WebContent/shop.jsp", page);
		TestProjects.waitForBuilds();
		// No list string equals "", because an empty list prints as "[]". The loop therefore reads
		// the markers once, after one wait.
		assertEquals("[]", problems("shop.jsp", ""));
		mProject.getFile("WebContent/WEB-INF/tags/shop.tld").delete(true, null);
		// Deleting the tld leaves the uri unresolved, so both the uri and the prefix are reported,
		// in the sorted order that problems returns.
		assertEquals("[Invalid URI: http://shop, Unknown tag prefix: shop]", problems("shop.jsp", "[]"));
		// The page is rewritten with the same text while the tld is gone. After the builds, the
		// same two markers must still be reported.
		mProject.getFile("WebContent/shop.jsp").setContents(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), true, false, null);
		TestProjects.waitForBuilds();
		assertEquals("[Invalid URI: http://shop, Unknown tag prefix: shop]", problems("shop.jsp", "[]"));
		TestProjects.createFile(mProject, "WebContent/WEB-INF/tags/shop.tld", tld);
		assertEquals("[]", problems("shop.jsp", "[Invalid URI: http://shop, Unknown tag prefix: shop]"));
		// Renaming basket to cart keeps the uri, so only the tag becomes unknown.
		mProject.getFile("WebContent/WEB-INF/tags/shop.tld").setContents(new ByteArrayInputStream(
			tld.replace("basket", "cart").getBytes(StandardCharsets.UTF_8)), true, false, null);
		assertEquals("[Unknown tag: shop:basket]", problems("shop.jsp", "[]"));
		// Moving the uri away makes it unresolved again; restoring the original tld below clears
		// every marker.
		mProject.getFile("WebContent/WEB-INF/tags/shop.tld").setContents(new ByteArrayInputStream(
			tld.replace("http://shop", "http://elsewhere").getBytes(StandardCharsets.UTF_8)), true, false, null);
		assertEquals("[Invalid URI: http://shop, Unknown tag prefix: shop]", problems("shop.jsp", "[Unknown tag: shop:basket]"));
		mProject.getFile("WebContent/WEB-INF/tags/shop.tld").setContents(new ByteArrayInputStream(tld.getBytes(StandardCharsets.UTF_8)), true, false, null);
		assertEquals("[]", problems("shop.jsp", "[Invalid URI: http://shop, Unknown tag prefix: shop]"));
	}

	/**
	 * A second folder, extra, mapped to /bonus: the links between it and the web root follow the web
	 * app's URIs and validate clean, a missing page and a link above the web root are reported, and
	 * App Explorer shows the folder in the web application.
	 */
	@Test
	public void linksAcrossFolderMappings() throws Exception
	{
		WebProject web = Util.getWebProject(mProject);
		mProject.getFolder("extra").create(true, true, null);
		// Keeps the project's first mapping and adds the extra folder, served at /bonus.
		web.setFolderMappings(new WebAppFolderMapper.MappingInfo[] { web.getFolderMapper().getMappings()[0],
			new WebAppFolderMapper.MappingInfo(mProject.getName(), "extra", "/bonus") });
		TestProjects.createFile(mProject, "WebContent/links.html", "<p><a href=\"bonus/x.html\">Bonus</a> <a href=\"../extra/x.html\">Up</a></p>\n");
		// extra/x.html is served at /bonus, so ../about.html reaches about.html in the web root;
		// gone.html does not exist.
		TestProjects.createFile(mProject, "extra/x.html", "<p><a href=\"../about.html\">About</a> <a href=\"gone.html\">Gone</a></p>\n");
		// problems puts WebContent/ in front of the name, so ../extra/x.html names the file in
		// extra.
		assertEquals("[Missing file: gone.html]", problems("../extra/x.html", "[]"));
		// The link that leaves the web root is reported as missing, under its href text.
		assertEquals("[Missing file: ../extra/x.html]", problems("links.html", "[]"));
		assertTrue(TestProjects.appExplorerPages(web).toString(), TestProjects.appExplorerPages(web).contains("extra"));
	}

	/**
	 * A tag library template whose placeholders are, in order, the uri and the names of two tags.
	 */
	private static final String TLD = "<?xml version=\"1.0\"?>\n<taglib><short-name>t</short-name><uri>%s</uri>\n"
		+ "<tag><name>%s</name></tag>\n<tag><name>%s</name></tag>\n</taglib>\n";

	/**
	 * The problems of the page in WebContent, once they are other than the given ones (or after 10 s).
	 */
	private String problems(String page, String old) throws Exception
	{
		// Starts from old so that the loop waits for the markers to change. Sorting makes the
		// result independent of the order the markers were made in. After 50 tries, about 10 s, it
		// returns the last list even if nothing changed, and the caller's assertEquals shows it.
		String problems = old;
		for (int i = 0; i < 50 && problems.equals(old); i++)
		{
			Thread.sleep(200);
			ui(() -> null);
			List<String> list = new ArrayList<String>();
			for (IMarker marker : mProject.getFile("WebContent/" + page).findMarkers("com.m7.nitrox.jspMarker", true, IResource.DEPTH_ZERO))
				list.add(marker.getAttribute(IMarker.MESSAGE, ""));
			list.sort(null);
			problems = list.toString();
		}
		return problems;
	}

	private DynamicMultiPageEditor openPage(String page, String text) throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/" + page, text);
		// The builds are awaited so that the page's markers and artifacts exist before the editor
		// opens it.
		TestProjects.waitForBuilds();
		return ui(() -> (DynamicMultiPageEditor)IDE.openEditor(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), mProject.getFile("WebContent/" + page)));
	}

	/**
	 * Ctrl+click on the text in the source page: the title and the selected text of the editor the
	 * link leaves active.
	 */
	private String openLink(DynamicMultiPageEditor editor, String text) throws Exception
	{
		// The editor is activated and its source page shown first, because the detectors work on
		// its source viewer.
		ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(editor);
			editor.switchToSource();
			ISourceViewer viewer = editor.getTextEditor().getViewer();
			viewer.setSelectedRange(0, 0);
			// One past the first match, e.g. the h of shop:basket; a text that is not present
			// gives 0, the start of the document.
			int at = viewer.getDocument().get().indexOf(text) + 1;
			IHyperlink[] links = null;
			// Only the first detector that finds links is used: once links is not null, the later
			// detectors are not asked.
			for (IHyperlinkDetector detector : editor.getTextEditor().getInternalSourceConfig().getHyperlinkDetectors(viewer))
				links = links != null ? links : detector.detectHyperlinks(viewer, new Region(at, 0), false);
			assertNotNull("no link under the pointer", links);
			links[0].open();
			return null;
		});
		// Starts as ": " so that the loop waits until the active editor shows some selected text.
		// An empty selection keeps the result ending in ": ", and polling goes on for up to about
		// 10 s.
		String shown = ": ";
		for (int i = 0; i < 50 && shown.endsWith(": "); i++)
		{
			Thread.sleep(200);
			shown = ui(() -> {
				IEditorPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				ITextEditor shows = part.getAdapter(ITextEditor.class);
				// Reads the title and selection of whichever editor is active, which after the
				// link may be the editor of another file.
				return part.getTitle() + ": " + ((ITextSelection)shows.getSelectionProvider().getSelection()).getText();
			});
		}
		return shown;
	}
}
