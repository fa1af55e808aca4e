/*
 * Parses one page once for the whole class and checks layout rules on views built by hand: a
 * BlockView over a styled div, asked for its insets against a 200 by 50 containing box, and
 * ElemViewFactory, asked for the view of several tags under a body block or a line view. Tags are
 * found by the source offset of a marker string in PAGE, so each marker must pick out the intended
 * tag.
 */
package com.m7.wide.mleditor;

import static org.junit.Assert.assertEquals;

import com.m7.nitrox.tests.TestProjects;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mleditor.table.CellView;
import com.m7.wide.mleditor.table.RowView;
import com.m7.wide.mleditor.table.TableView;

import java.awt.Rectangle;

import org.eclipse.core.resources.IProject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the design view's layout rests on: the CSS box insets of a view, and the kind of
 * view a tag gets where no metadata names one.
 */
public class ElemViewHostTest {
	private static final String PAGE = "<html><head><title>T</title></head><body><p>x</p>"
		+ "<table><tr><td>a</td></tr></table><p><br><span></span></p>"
		+ "<div id=\"box\" style=\"margin: 10px 5%; padding: 2px; border-style: solid none; border-width: 4px\"></div>"
		+ "<div id=\"cell\" style=\"display: table-cell\"></div></body></html>";

	private static IProject sProject;
	private static Document sDoc;

	@BeforeClass
	public static void parse() throws Exception {
		sProject = TestProjects.create("views", false, "page.html", PAGE);
		sDoc = DocumentFactory.createDocument(
			sProject.getFile("WebContent/page.html").getLocation().toFile().toURI().toURL(),
			TestProjects.webApp(sProject));
	}

	@AfterClass
	public static void delete() throws Exception {
		sProject.delete(true, true, null);
	}

	/**
	 * Maps the first occurrence of start in PAGE to the element at that offset, so a marker such
	 * as <div id="box" is needed where a bare <div would find the first div.
	 */
	private static TagElem tag(String start) {
		return (TagElem)DocumentUtil.offsetToElement(sDoc, PAGE.indexOf(start));
	}

	@Test
	public void insetsFollowTheCssBoxRules() {
		// The view has no parent; it is only asked for its insets.
		BlockView div = new BlockView(tag("<div id=\"box\""), null);
		Rectangle containingBox = new Rectangle(0, 0, 200, 50);
		ElemView.ViewInsets vi = new ElemView.ViewInsets();
		div.getHorizontalInsets(vi, containingBox, false);
		div.getVerticalInsets(vi, containingBox, false);
		// a percentage is of the containing block's width
		assertEquals(10, vi.mMarginLeft);
		assertEquals(10, vi.mMarginTop);
		// a side whose border style is none has no border, whatever its width
		assertEquals(0, vi.mBorderLeft);
		assertEquals(4, vi.mBorderTop);
		// A left or top inset is margin plus border plus padding: left is 10 + 0 + 2 = 12 and top
		// is 10 + 4 + 2 = 16.
		assertEquals(10 + 0 + 2, vi.getLeftInset());
		assertEquals(10 + 4 + 2, vi.getTopInset());

		// without a containing box, or for absolute lengths only, a percentage counts as 0
		vi = new ElemView.ViewInsets();
		div.getHorizontalInsets(vi, null, false);
		assertEquals(0, vi.mMarginLeft);
		vi = new ElemView.ViewInsets();
		div.getHorizontalInsets(vi, containingBox, true);
		assertEquals(0, vi.mMarginRight);
		assertEquals(2, vi.mPaddingRight);
	}

	@Test
	public void aTagGetsTheViewItsMetadataNamesElseOneForItsDisplayAndPlace() {
		BlockView body = new BlockView(tag("<body"), null);
		// named by the HTML tag library's extra info
		assertEquals(TableView.class, ElemViewFactory.createView(tag("<table"), body).getClass());
		assertEquals(RowView.class, ElemViewFactory.createView(tag("<tr"), body).getClass());
		// no view named: by the CSS display under a block
		assertEquals(CellView.class, ElemViewFactory.createView(tag("<div id=\"cell\""), body).getClass());
		// The <p>x marker picks the first paragraph, since the second one starts <p><br>.
		assertEquals(BlockView.class, ElemViewFactory.createView(tag("<p>x"), body).getClass());

		// in a line: a line break is text, a tag without content a label
		LineView line = new LineView(body);
		assertEquals(TextView.class, ElemViewFactory.createView(tag("<br"), line).getClass());
		assertEquals(LabelInlineView.class, ElemViewFactory.createView(tag("<span"), line).getClass());
	}
}
