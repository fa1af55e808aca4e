/*
 * Parses one small XML text once for all tests and checks how DocEditorUtil maps a Range of start
 * offset and length to a tag or element, and how TargetElementTracker reports element changes as
 * the caret moves. sDoc is shared by every test, so none of them may edit it.
 */
package com.m7.wide.doceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.m7.wide.TestWideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebAppFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tag and element under a selection, which the actions, the outline and the property views
 * follow.
 */
public class DocEditorUtilTest {
	//                                  0  3  6 7  10  12  16  21  25
	private static final String TEXT = "<a><b>x<c>yy</c>z</b><d/></a>";

	private static Document sDoc;

	@BeforeClass
	public static void parse() throws Exception {
		TestWideEnv.install();
		sDoc = DocumentFactory.createDocument("text/xml",
			WebAppFactory.createApp("com.m7.webapp.generic", null));
		sDoc.setText(TEXT);
	}

	private static String name(DocumentElement elem) {
		return elem == null ? null : elem.getTagDefinition().getName();
	}

	@Test
	public void rangeTagIsTheInnermostTagHoldingTheWholeRange() {
		// Range(10, 1) is the first y, inside c.
		assertEquals("c", name(DocEditorUtil.getRangeTag(sDoc, new Range(10, 1))));
		// from the text of b into c: c does not hold it all
		assertEquals("b", name(DocEditorUtil.getRangeTag(sDoc, new Range(6, 6))));
		// from c to the empty tag d
		assertEquals("a", name(DocEditorUtil.getRangeTag(sDoc, new Range(10, 13))));
	}

	@Test
	public void rangeOneTagIsTheTagSelectedExactly() {
		// Range(7, 9) covers offsets 7 to 15, exactly <c>yy</c>, and Range(3, 18) covers 3 to 20,
		// exactly b; Range(7, 8) stops one short of c's end and an empty range selects nothing, so
		// both give null.
		assertEquals("c", name(DocEditorUtil.getRangeOneTag(sDoc, new Range(7, 9))));
		assertEquals("b", name(DocEditorUtil.getRangeOneTag(sDoc, new Range(3, 18))));
		assertNull(DocEditorUtil.getRangeOneTag(sDoc, new Range(7, 8)));
		assertNull(DocEditorUtil.getRangeOneTag(sDoc, new Range(7, 0)));
	}

	@Test
	public void rangeElementOfACaretIsTheTextAndOfAnEndTagItsStartTag() {
		// A caret at 12 sits just after yy, before </c>, and still gives the text element.
		DocumentElement elem = DocEditorUtil.getRangeElement(sDoc, new Range(12, 0));
		assertEquals(5, elem.getType());
		assertEquals("yy", elem.getText());
		// Offset 13 lies inside </c>, which maps to c.
		assertEquals("c", name(DocEditorUtil.getRangeElement(sDoc, new Range(13, 1))));
		assertEquals("b", name(DocEditorUtil.getRangeElement(sDoc, new Range(6, 6))));
	}

	@Test
	public void trackerTellsOnlyOfAnotherElement() {
		TargetElementTracker tracker = new TargetElementTracker(sDoc);
		List<DocumentElement> told = new ArrayList<DocumentElement>();
		tracker.addTargetElementListener(told::add);
		SelectionEvent event = new SelectionEvent(this);
		event.setReason(1);
		// the caret moves within "yy", then into the text of b
		for (int offset : new int[] {10, 11, 12, 6}) {
			event.setRange(new Range(offset, 0));
			tracker.selectionChanged(event);
		}
		// Offsets 10, 11 and 12 all give the yy text, so it is told once; 6 gives x, a different
		// element, so two notices in all.
		assertEquals(2, told.size());
		assertEquals("yy", told.get(0).getText());
		assertEquals("x", told.get(1).getText());
	}
}
