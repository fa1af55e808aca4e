/*
 * Builds page dependency diagrams with a DiagramView subclass whose nodes read includes from a
 * map, then checks the nodes, links, layout and expander clicks. addRootNode adds a page together
 * with its referrers and references, and each link runs from a node's right port to the next
 * node's left port. layoutNodes returns the JGoNetwork whose layer data the tests read. Clicking a
 * node's right expander shows its references and takes away those of the other nodes in its layer.
 */
package com.m7.wide.jstudio.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.m7.wide.TestWideEnv;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayoutNodeData;
import com.nwoods.jgo.layout.JGoNetwork;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dependency diagrams of a few pages, built by DiagramView with its own nodes, links and layered
 * layout: referrers in the layer left of the page, references in the layer right of it.
 */
public class DiagramViewTest {

	@BeforeClass
	public static void headless() throws Exception {
		// Set before the first view is built, so the JGo view can be created without a display.
		System.setProperty("java.awt.headless", "true");
		TestWideEnv.install();
	}

	/** Pages and the pages each one includes. */
	static class PageView extends DiagramView {
		/**
		 * Maps each page name to the list of pages it includes; in each constructor row the first
		 * entry is the page and the rest are its includes.
		 */
		final Map mIncludes = new HashMap();

		PageView(String[][] includes) {
			for (int i = 0; i < includes.length; i++)
				mIncludes.put(includes[i][0], Arrays.asList(includes[i]).subList(1, includes[i].length));
		}

		public DiagramNode createNode(Object object, DiagramNodeContext context) {
			// Every node in this view is a PageNode whose object is the page name.
			return new PageNode(this, context, object);
		}

		public Object getKey(Object obj) {
			// Pages are their own keys, which is why the tests look nodes up by name.
			return obj;
		}
	}

	static class PageNode extends DiagramNode {
		PageNode(DiagramView view, DiagramNodeContext context, Object page) {
			super(view, context, page);
		}

		private Map includes() {
			// The include map lives in the view, so all nodes of one diagram read the same data.
			return ((PageView) getDiagramView()).mIncludes;
		}

		protected Collection getReferences() {
			List pages = (List) includes().get(getObject());
			// A page with no row includes nothing, and gets the empty list rather than null.
			return (pages == null) ? Collections.EMPTY_LIST : pages;
		}

		protected Collection getReferrers() {
			// Referrers are found by scanning every row for this page.
			List result = new ArrayList();
			for (Iterator iter = includes().entrySet().iterator(); iter.hasNext();) {
				Map.Entry e = (Map.Entry) iter.next();
				if (((List) e.getValue()).contains(getObject()))
					result.add(e.getKey());
			}
			return result;
		}

		protected String getDisplayName() {
			return (String) getObject();
		}
	}

	private static DiagramNode node(DiagramView view, String page) {
		DiagramNode node = view.findNode(page);
		// Fails with the page name as the message if the node is missing, and checks that the node
		// sits in the document the view shows.
		assertNotNull(page, node);
		assertSame(view.getJGoView().getDocument(), node.getDocument());
		return node;
	}

	private static int layer(JGoNetwork network, DiagramNode node) {
		// The layered layout writes layer into each node's data, so this value only holds after
		// layoutNodes.
		return ((JGoLayeredDigraphAutoLayoutNodeData) network.findNode(node).getNodeData()).layer;
	}

	/** The one link on port, checked to run from the from node to the to node. */
	private static void assertLink(JGoPort port, DiagramNode from, DiagramNode to) {
		// Checks for exactly one link, drawn from the right port of from to the left port of to.
		assertEquals(1, port.getNumLinks());
		JGoLink link = port.getLinkAtPos(port.getFirstLinkPos());
		assertSame(from.getRightPort(), link.getFromPort());
		assertSame(to.getLeftPort(), link.getToPort());
	}

	@Test
	public void pageIsShownBetweenItsReferrerAndItsReference() {
		PageView view = new PageView(new String[][] { { "a.jsp", "b.jsp" }, { "b.jsp", "c.jsp" } });
		// Adding b also creates its referrer a and its reference c, linked on either side of it.
		DiagramNode b = view.addRootNode("b.jsp");
		DiagramNode a = node(view, "a.jsp");
		DiagramNode c = node(view, "c.jsp");

		assertSame(b, view.findNode("b.jsp"));
		assertEquals(DiagramNode.REFERRER_NODE, a.getNodeType());
		assertEquals(DiagramNode.REFERENCE_NODE, c.getNodeType());
		assertLink(b.getLeftPort(), a, b);
		assertLink(b.getRightPort(), b, c);

		// left to right, one layer each, 28 pixels between layers, on one line
		JGoNetwork network = view.layoutNodes();
		// With a on the left, b is in layer 1 and c in layer 2.
		assertEquals(0, layer(network, a));
		assertEquals(1, layer(network, b));
		assertEquals(2, layer(network, c));
		assertEquals(ExpandableItem.WIDTH, a.getWidth());
		// Layers are 28 pixels apart: b's left edge equals a's left edge plus the node width plus
		// 28.
		assertEquals(a.getLeft() + ExpandableItem.WIDTH + 28, b.getLeft());
		assertEquals(b.getLeft() + ExpandableItem.WIDTH + 28, c.getLeft());
		assertEquals(a.getTop(), b.getTop());
		assertEquals(b.getTop(), c.getTop());
		// The root node is still selected after the layout.
		assertSame(b, view.getSelectedNode());
	}

	/** Clicks the right-hand (+/-) expander of the node. */
	private static void clickRightExpander(DiagramView view, DiagramNode node) {
		// This point is 4 pixels inside the node's right edge and 4 pixels below
		// ExpandableItem.ICON_TOP_INSET, where the right expander is drawn.
		Point p = new Point(node.getLeft() + ExpandableItem.WIDTH - 4, node.getTop() + ExpandableItem.ICON_TOP_INSET + 4);
		view.getJGoView().doMouseClick(0, p, p);
	}

	@Test
	public void expandingReferencesCollapsesTheOtherNodesOfItsLayer() {
		PageView view = new PageView(new String[][] { { "r.jsp", "x.jsp", "y.jsp" }, { "x.jsp", "x1.jsp" },
				{ "y.jsp", "y1.jsp" } });
		// Adding r shows its references x and y, but not their own references, which stay hidden
		// until an expander is clicked.
		DiagramNode r = view.addRootNode("r.jsp");
		DiagramNode x = node(view, "x.jsp");
		DiagramNode y = node(view, "y.jsp");
		assertEquals(x.getLeft(), y.getLeft());
		// Nodes in one layer stack with 6 pixels between them, so y starts one node height plus 6
		// below x.
		assertEquals(x.getTop() + ExpandableItem.HEIGHT + 6, y.getTop());
		assertNull(view.findNode("x1.jsp"));

		clickRightExpander(view, x);
		DiagramNode x1 = node(view, "x1.jsp");
		assertLink(x.getRightPort(), x, x1);
		// x1 is placed one layer to the right of x, 28 pixels past x's right edge.
		assertEquals(x.getLeft() + ExpandableItem.WIDTH + 28, x1.getLeft());

		// y shares x's layer: expanding y takes x's references away
		clickRightExpander(view, y);
		DiagramNode y1 = node(view, "y1.jsp");
		// Expanding y takes x1 out of the view and out of the JGo document, and x is left with no
		// link on its right port.
		assertNull(view.findNode("x1.jsp"));
		assertNull(x1.getDocument());
		assertEquals(0, x.getRightPort().getNumLinks());
		assertLink(y.getRightPort(), y, y1);
		JGoNetwork network = view.layoutNodes();
		assertEquals(2, layer(network, y1));
		// With r in layer 0 and both x and y in layer 1, y1 takes layer 2.
		assertEquals(layer(network, x), layer(network, y));
		assertTrue(y1.getLeft() > y.getLeft() + ExpandableItem.WIDTH);

		// clicking y's expander again collapses its references
		clickRightExpander(view, y);
		assertNull(view.findNode("y1.jsp"));
		assertEquals(0, y.getRightPort().getNumLinks());
		// Collapsing y leaves r's links alone, so r still links to both x and y.
		assertEquals(2, r.getRightPort().getNumLinks());
	}
}
