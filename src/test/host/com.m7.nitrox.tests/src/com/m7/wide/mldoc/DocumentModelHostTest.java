/*
 * Builds a throwaway Eclipse project with a JSP page that includes a fragment, an HTML page, an
 * XML file checked against a DTD and a style sheet, and turns its pages into documents with
 * DocumentFactory against the project's WebApp. Each test reads the result back: trees flattened
 * to tag names, validation messages, source text after an attribute edit or an undone edit, linked
 * style sheets and a resolved image URL. The helpers url, tags, collect, messages and color share
 * mProject and mWebApp, which are set up before each test and deleted after it, so every test
 * starts from the same six files and may add its own.
 */
package com.m7.wide.mldoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.FileMessage;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.StyleSheet;
import com.m7.wide.mldoc.elemkit.ImageElem;
import com.m7.wide.webapp.WebApp;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoManager;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pages of a web project made into documents through DocumentFactory, as the editor and the
 * artifact builder do: their element trees, their validation messages, and an attribute edit.
 */
public class DocumentModelHostTest
{
	/**
	 * Fresh for every test: created before it and deleted, with any files the test added, after
	 * it.
	 */
	private IProject mProject;
	private WebApp mWebApp;

	@Before
	public void createWebProject() throws Exception
	{
		// page.jsp includes inc.jspf and conf.xml names conf.dtd, so the tree and message tests
		// rely on these files resolving beside each other.
		mProject = TestProjects.create("docs", false,
			"page.jsp", "<html><body><p class=\"a\">Hi</p><jsp:directive.include file=\"inc.jspf\"/></body></html>\n",
			"inc.jspf", "<b>included</b>\n",
			"page.html", "<html><head><title>T</title></head><body><p class=\"a\">x</p><table><tr><td>1</td></tr></table></body></html>\n",
			"conf.dtd", "<!ELEMENT config (item*)>\n<!ELEMENT item (#PCDATA)>\n<!ATTLIST item name CDATA #IMPLIED>\n",
			"conf.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE config SYSTEM \"conf.dtd\">\n<config><item name=\"a\">x</item></config>\n",
			"style.css", "p { color: red }\n");
		// made a web project as the facet install does
		mWebApp = TestProjects.webApp(mProject);
	}

	@After
	public void deleteProject() throws Exception
	{
		// Removes the project together with its files, including those a test wrote.
		mProject.delete(true, true, null);
	}

	@Test
	public void pagesGiveTheirElementTrees() throws Exception
	{
		Document jsp = DocumentFactory.createDocument(url("page.jsp"), mWebApp);
		// The b from inc.jspf follows jsp:directive.include, so the tree holds the included file's
		// elements as well as the page's own.
		assertEquals("[html, body, p, jsp:directive.include, b]", tags(jsp).toString());

		Document html = DocumentFactory.createDocument(url("page.html"), mWebApp);
		assertEquals("text/html", html.getMetaData().getDocumentType());
		assertEquals("[html, head, title, body, p, table, tr, td]", tags(html).toString());

		Document xml = DocumentFactory.createDocument(url("conf.xml"), mWebApp);
		assertEquals("[config, item]", tags(xml).toString());

		// a style sheet is kept as one text element of the whole file
		Document css = DocumentFactory.createDocument(url("style.css"), mWebApp);
		assertTrue(css.getMetaData().isPlainText());
		// The shape is pinned: the root's first child's first child is the single element, of type
		// 5, spanning all 17 characters of style.css.
		DocumentElement text = css.getRootElement().getChild(0).getChild(0);
		assertEquals(5, text.getType());
		assertEquals("p { color: red }\n".length(), text.getModelLength());
	}

	@Test
	public void faultsGiveTheirMessages() throws Exception
	{
		// Each case writes one faulty file and expects exactly one message: an unclosed item, an
		// attribute the DTD does not declare, and an include of a file that does not exist.
		assertEquals("[Missing end tag for item]", messages("bad.xml",
			"<!DOCTYPE config SYSTEM \"conf.dtd\">\n<config><item name=\"a\">x</config>\n"));
		assertEquals("[Unknown attribute nme of tag item]", messages("odd.xml",
			"<!DOCTYPE config SYSTEM \"conf.dtd\">\n<config><item nme=\"a\">x</item></config>\n"));
		assertEquals("[Missing file: gone.jspf]", messages("lost.jsp",
			"<html><body><jsp:directive.include file=\"gone.jspf\"/></body></html>\n"));
	}

	@Test
	public void attributeChangeRegeneratesTheTag() throws Exception
	{
		Document html = DocumentFactory.createDocument(url("page.html"), mWebApp);
		DocumentElement p = ElementIteratorUtil.getFirstInternalTag(html, "p", null);
		p.setAttributeValue("class", new AttributeValue("b"));
		// The check is on the source text, so the new value has to be written back into the tag,
		// not only stored on the element.
		String text = DocumentUtil.getDocSourceText(html).toString();
		assertTrue(text, text.contains("<p class=\"b\">x</p>"));

		// a value written without quotes gets them with the new value
		TestProjects.createFile(mProject, "WebContent/bare.html", "<html><body><p class=a>x</p></body></html>\n");
		html = DocumentFactory.createDocument(url("bare.html"), mWebApp);
		p = ElementIteratorUtil.getFirstInternalTag(html, "p", null);
		p.setAttributeValue("class", new AttributeValue("b c"));
		text = DocumentUtil.getDocSourceText(html).toString();
		assertTrue(text, text.contains("<p class=\"b c\">x</p>"));
	}

	@Test
	public void undoOfJoinedTypingRestoresAllRemovedText() throws Exception
	{
		Document inc = DocumentFactory.createDocument(url("inc.jspf"), mWebApp);
		UndoManager undo = new UndoManager();
		inc.addUndoableEditListener(undo);
		// at is 3, just after <b>.
		int at = DocumentUtil.getDocSourceText(inc).toString().indexOf("included");
		// "I" typed over the selected "i", then Delete takes the "n" after it
		inc.getModifier().replace(new Range(at, 1), "I");
		// The n is at at + 1 because the first replace swapped one character for one and moved no
		// offsets.
		inc.getModifier().replace(new Range(at + 1, 1), "");
		assertEquals("<b>Icluded</b>\n", DocumentUtil.getDocSourceText(inc).toString());
		// One undo brings back both the i and the n, so the two replaces must merge into one
		// undoable edit; undoing only the second would leave <b>Included</b>.
		undo.undo();
		assertEquals("<b>included</b>\n", DocumentUtil.getDocSourceText(inc).toString());
	}

	@Test
	public void styleSheetsImportingEachOtherGiveTheirRules() throws Exception
	{
		// a.css and b.css import each other, a loop that loading has to end.
		TestProjects.createFile(mProject, "WebContent/a.css", "@import \"b.css\";\np { color: red }\n");
		TestProjects.createFile(mProject, "WebContent/b.css", "@import \"a.css\";\nh1 { color: blue }\n");
		TestProjects.createFile(mProject, "WebContent/linked.html",
			"<html><head><link rel=\"stylesheet\" href=\"a.css\"></head><body><h1>T</h1><p>x</p></body></html>\n");
		Document html = DocumentFactory.createDocument(url("linked.html"), mWebApp);
		// The page's last style sheet is taken as the linked a.css, which the URL check then
		// confirms.
		StyleSheet a = html.getStyleSheets().get(html.getStyleSheets().size() - 1);
		assertEquals(url("a.css"), a.getUrl());
		StyleSheet b = (StyleSheet) a.getImportedStyleSheets().get(0);
		// b's import is the very a object, so the loop closes on the sheet already loaded instead
		// of loading a new copy.
		assertSame(a, b.getImportedStyleSheets().get(0));
		// h1 is styled only by the imported b.css and p only by a.css, so both colours show rules
		// from both ends of the loop applying.
		assertEquals(Color.blue, color(html, "h1"));
		assertEquals(Color.red, color(html, "p"));
	}

	@Test
	public void baseNamingAPageResolvesBesideIt() throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/based.html",
			"<html><head><base href=\"sub/index.html\"></head><body><img src=\"logo.gif\"></body></html>\n");
		Document html = DocumentFactory.createDocument(url("based.html"), mWebApp);
		ImageElem img = (ImageElem) ElementIteratorUtil.getFirstInternalTag(html, "img", null);
		// With base sub/index.html, logo.gif resolves against the sub folder; only the paths are
		// compared.
		assertEquals(url("sub/logo.gif").getPath(), img.getImageUrl().getPath());
	}

	private static Color color(Document doc, String tag)
	{
		DocumentElement elem = ElementIteratorUtil.getFirstInternalTag(doc, tag, null);
		// The cast expects the color property to hold a ColorValue; any other kind throws
		// ClassCastException.
		return ((ColorValue) elem.getCssStyle().getPropertyValue(CssProperty.COLOR)).getColor();
	}

	private String messages(String name, String text) throws Exception
	{
		TestProjects.createFile(mProject, "WebContent/" + name, text);
		Document doc = DocumentFactory.createDocument(url(name), mWebApp);
		List<String> result = new ArrayList<String>();
		// Messages keep the order validate returns them in, and List.toString gives the bracketed
		// form the tests compare against.
		for (Object m : doc.validate())
			result.add(((FileMessage) m).getMessage());
		return result.toString();
	}

	/**
	 * The qualified names of the tags written in the page, in document order.
	 */
	private static List<String> tags(Document doc)
	{
		List<String> names = new ArrayList<String>();
		collect(doc.getRootElement(), names);
		return names;
	}

	private static void collect(DocumentElement elem, List<String> names)
	{
		for (int i = 0; i < elem.getChildrenCount(); i++)
		{
			DocumentElement child = elem.getChild(i);
			// Children of type 3 that are not implied are named before their own children are
			// walked, giving document order; every child is descended into whether named or not.
			if (child.getType() == 3 && ! child.isImplied())
				names.add(ElementUtil.qualifiedTagName(child));
			collect(child, names);
		}
	}

	private URL url(String name) throws Exception
	{
		// Resolves a name under the project's WebContent folder to a file: URL on disk; tests that
		// add files write them there so this finds them.
		return mProject.getFile("WebContent/" + name).getLocation().toFile().toURI().toURL();
	}
}
