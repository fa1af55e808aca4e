/*
 * Creates a web project with one HTML page holding a form, a table, an image and a font tag,
 * checks that its WebApp carries an HtmlPlugin, and opens the page as a document. The tests then
 * ask that document, and the factories and managers keyed to it, which classes the HTML plugin
 * supplies: element subclasses, design views, property editors, actions, menus, toolbar entries
 * and artifact actions. Whatever builds Swing components runs inside SwingUtilities.invokeAndWait,
 * and results leave those lambdas through arrays or a map made outside them, since locals captured
 * by a lambda must be effectively final. mDoc and mWebApp are rebuilt before each test and the
 * project is deleted after it.
 */
package com.m7.wide.mldoc.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.action.ActionManager;
import com.m7.wide.action.WideAction;
import com.m7.wide.doceditor.DocActions;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.jstudio.action.table.InsertRowAction;
import com.m7.wide.jstudio.action.text.StyleAction;
import com.m7.wide.jstudio.css.CssPropertyPanel;
import com.m7.wide.jstudio.css.FontFamilyNamesAttrEditor;
import com.m7.wide.jstudio.css.LengthPercentAttrEditor;
import com.m7.wide.jstudio.tags.attredit.UriAttrEditor;
import com.m7.wide.jstudio.tags.tagedit.TableTagEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FourSidesValue;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.project.artifact.ArtifactMetadata;
import com.m7.wide.project.artifact.action.OpenAction;
import com.m7.wide.tagedit.AttrEditorFactory;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTML plugin joined from its metadata (.wapmd, tag library, .tlei, tag-edit and actions
 * files) as a page of a web project meets it: its element, view and editor classes and its actions.
 */
public class HtmlPluginHostTest
{
	/**
	 * Two inputs with different type attributes sit in one form so they can be seen to get
	 * different element classes; the img and font give the attributes whose editors are checked.
	 */
	private static final String PAGE = "<html><body>\n<form action=\"go.jsp\"><input type=\"text\" name=\"q\"><input type=\"submit\" value=\"Go\"></form>\n"
		+ "<table border=\"1\"><tr><td>cell</td></tr></table>\n<p><img src=\"logo.gif\"> <font face=\"Arial\">x</font></p>\n</body></html>\n";

	private IProject mProject;
	private WebApp mWebApp;
	private Document mDoc;

	@Before
	public void createPage() throws Exception
	{
		mProject = TestProjects.create("html", false, "page.html", PAGE);
		WebApp webApp = mWebApp = TestProjects.webApp(mProject);
		boolean htmlPlugin = false;
		// OR-ing over every plugin passes if any one of them is an HtmlPlugin, wherever it stands
		// in the list.
		for (WebAppPlugin plugin : webApp.getPlugins())
			htmlPlugin |= plugin instanceof HtmlPlugin;
		assertTrue("the web app has the HTML plugin", htmlPlugin);
		mDoc = DocumentFactory.createDocument(mProject.getFile("WebContent/page.html").getLocation().toFile().toURI().toURL(), webApp);
	}

	@After
	public void deleteProject() throws Exception
	{
		mProject.delete(true, true, null);
	}

	@Test
	public void pageElementsGetTheirElementViewAndEditorClasses() throws Exception
	{
		assertTrue(mDoc instanceof HtmlDocument);
		TagElem table = tag("table"), form = tag("form"), img = tag("img");
		assertTrue(table instanceof HtmlTableElem);
		assertTrue(tag("tr") instanceof HtmlRowElem);
		assertTrue(tag("td") instanceof HtmlCellElem);
		assertTrue(form instanceof HtmlFormElem);
		assertTrue(img instanceof HtmlImageElem);
		List inputs = new ArrayList();
		// Only the form's range is walked, so only its two inputs are listed, in document order:
		// the text field, then the submit button.
		for (Iterator it = mDoc.getElementIterator(form.getRange(), 1, null); it.hasNext();)
		{
			Object e = it.next();
			if (e instanceof TagElem && "input".equals(((TagElem)e).getTagDefinition().getName()))
				inputs.add(e.getClass().getSimpleName());
		}
		assertEquals("[HtmlEditFieldElem, HtmlButtonElem]", inputs.toString());

		Map<String, String> views = new HashMap<String, String>();
		SwingUtilities.invokeAndWait(() -> {
			// The design pane builds the view tree; its root BlockView is reached through the
			// DocumentComponent it shows.
			BlockView root = ((DocumentComponent)new FlowDesignPane(mDoc).getContentComponent()).getRootView();
			collect(root, views);
			// The img's view is looked up inside the line view at its model offset, not in the
			// block-view walk.
			LineView line = root.getNearestLineView(img.getModelOffset());
			views.put("img", line.getView(line.getViewIndex(img)).getClass().getName());
		});
		assertEquals("com.m7.wide.mleditor.table.TableView", views.get("table"));
		assertEquals("com.m7.wide.mleditor.table.CellView", views.get("td"));
		assertEquals("com.m7.wide.mleditor.LabelBlockView", views.get("form"));
		assertEquals("com.m7.wide.mleditor.viewkit.ImageView", views.get("img"));

		// the property dialog's editors: the tag's own from its tag-edit file, attribute editors
		// from the .tlei and from the plugin's subtype map
		Object[] editors = new Object[3];
		SwingUtilities.invokeAndWait(() -> {
			editors[0] = TagEditorFactory.createTagEditor(table);
			editors[1] = AttrEditorFactory.createAttrEditor(img, img.getTagDefinition().getAttribute("src"));
			TagElem font = tag("font");
			editors[2] = AttrEditorFactory.createAttrEditor(font, font.getTagDefinition().getAttribute("face"));
		});
		// String.valueOf puts the actual editor into the failure message.
		assertTrue(String.valueOf(editors[0]), editors[0] instanceof TableTagEditor);
		assertTrue(String.valueOf(editors[1]), editors[1] instanceof UriAttrEditor);
		assertTrue(String.valueOf(editors[2]), editors[2] instanceof FontFamilyNamesAttrEditor);
	}

	@Test
	public void editorActionsComeWithTheirMenusAndToolbar() throws Exception
	{
		ActionManager am = DocActions.getActionManager(mDoc);
		assertTrue(am.getAction(InsertRowAction.INSERT_ROW_ACTION_ID) instanceof InsertRowAction);
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < am.countMenus(); i++)
			menus.add(am.getMenu(i).getName());
		// Exactly these two menus, in this order, are expected.
		assertEquals("[Format, Table]", menus.toString());
		assertEquals("Insert Row After", am.getMenu("m7.table").getItem(0).getAction().getName());
		List<String> toolbar = new ArrayList<String>();
		for (Object a : am.getToolBarActions("Format"))
			toolbar.add(((WideAction)a).getId());
		// contains, not equality, so the test holds whatever other toolbar actions the Format
		// group carries.
		assertTrue(toolbar.toString(), toolbar.contains(StyleAction.BOLD_ACTION_ID));
		// the font menu is filled by its menu builder with one entry a face
		assertTrue(am.getMenu("m7.format.font").countItems() > 2);

		// App Explorer's artifact actions, from the plugin's artifacts file
		ArtifactMetadata[] artifacts = ArtifactMetadata.getAllArtifactMetada(mWebApp);
		// Exactly one artifact description for this web app; its open action for file must be an
		// OpenAction.
		assertEquals(1, artifacts.length);
		assertTrue(artifacts[0].getAction(artifacts[0].getArtifactOpenActionId("file")) instanceof OpenAction);
		assertTrue(artifacts[0].getMenu("m7.artifacts").countItems() > 0);
	}

	@Test
	public void styleEditorGetsTheCssPropertiesWithTheirEditors() throws Exception
	{
		Object[] result = new Object[3];
		SwingUtilities.invokeAndWait(() -> {
			// The panel parses an inline style and hands back its declaration; the expected value
			// puts color before font-size, so the input order is not kept.
			CssPropertyPanel panel = new CssPropertyPanel("font-size: 12px; color: red", mWebApp, mDoc.getDocumentUrl());
			result[0] = panel.getStyleDeclaration();
			// A blank text/css document yields a css tag element whose definition lists CSS
			// properties as attributes, so the same attribute-editor factory serves them.
			Document css = DocumentFactory.createDocument("text/css", mWebApp);
			css.setText("");
			TagElem elem = (TagElem)css.createTagElement(null, "css");
			result[1] = AttrEditorFactory.createAttrEditor(elem, elem.getTagDefinition().getAttribute("font-size"));
			result[2] = AttrEditorFactory.createAttrEditor(elem, elem.getTagDefinition().getAttribute("font-family"));
		});
		assertEquals("color: red; font-size: 12px", result[0]);
		assertTrue(String.valueOf(result[1]), result[1] instanceof LengthPercentAttrEditor);
		assertTrue(String.valueOf(result[2]), result[2] instanceof FontFamilyNamesAttrEditor);
	}

	@Test
	public void clearingABorderSideKeepsTheOtherSides() throws Exception
	{
		// Two sides are set through side shorthands, then only the top is cleared.
		CssStyle style = new CssStyle(CssParseUtil.parseStyleDeclaration("border-top: 1px solid red; border-left: 2px dotted blue"));
		style.setPropertyValue(CssProperty.BORDER_TOP, null);
		// Each of the three four-side properties must lose its top value and keep its left one, so
		// clearing one side leaves the others.
		for (CssProperty property : new CssProperty[] { CssProperty.BORDER_WIDTH, CssProperty.BORDER_COLOR, CssProperty.BORDER_STYLE })
		{
			FourSidesValue sides = (FourSidesValue) style.getPropertyValue(property);
			assertNull(property.toString(), sides.getTopValue());
			assertNotNull(property.toString(), sides.getLeftValue());
		}
	}

	private TagElem tag(String name)
	{
		// Fails the test, naming the tag, when the page has no such tag instead of handing back
		// null.
		TagElem tag = ElementIteratorUtil.getFirstInternalTag(mDoc, name, null);
		assertNotNull(name, tag);
		return tag;
	}

	private static void collect(BlockView view, Map<String, String> views)
	{
		// Records each block view under its element's tag name; a later view of the same name
		// would overwrite an earlier one, and each checked name appears once in the page.
		DocumentElement elem = view.getElement();
		if (elem instanceof TagElem)
			views.put(((TagElem)elem).getTagDefinition().getName(), view.getClass().getName());
		// A null list of block views ends the descent at that view.
		if (view.getBlockViews() != null)
			for (Object child : view.getBlockViews())
				collect((BlockView)child, views);
	}
}
