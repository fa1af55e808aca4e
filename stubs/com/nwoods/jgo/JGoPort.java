// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a link end on a node.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A small object on a node where links end. A link leaves the port at its from spot and enters it
 * at its to spot.
 */
public class JGoPort extends JGoObject {
	/** Style 0 draws nothing; other styles draw a small ellipse. */
	static final int StyleHidden = 0;

	final JGoListPosition.Chain mLinks = new JGoListPosition.Chain();
	private int mStyle = 1;
	private int mFromSpot = -1;
	private int mToSpot = -1;
	private boolean mValidSource = true;
	private boolean mValidDestination = true;

	public JGoPort() {
		setSize(6, 6);
	}

	public void setStyle(int style) {
		mStyle = style;
		update(ChangedAppearance, 0, null);
	}

	public void setFromSpot(int spot) {
		mFromSpot = spot;
		moved();
	}

	public int getFromSpot() {
		return mFromSpot;
	}

	public void setToSpot(int spot) {
		mToSpot = spot;
		moved();
	}

	public int getToSpot() {
		return mToSpot;
	}

	/** Whether the user may draw links from, or to, this port. */
	public void setValidSource(boolean b) {
		// Both port flags are stored and never read in this stub, which has no link-drawing tool;
		// in JGo the user can drag new links between ports, and these flags are checked for that.
		mValidSource = b;
	}

	public void setValidDestination(boolean b) {
		mValidDestination = b;
	}

	/** Places the port so that its spot lies at (x, y) in its parent's frame. */
	public void setSpotLocation(int spot, int x, int y) {
		Point off = spotOffset(spot, getWidth(), getHeight());
		setTopLeft(x - off.x, y - off.y);
	}

	static Point spotOffset(int spot, int w, int h) {
		switch (spot) {
		case TopCenter:
			return new Point(w / 2, 0);
		case RightCenter:
			return new Point(w, h / 2);
		case BottomCenter:
			return new Point(w / 2, h);
		case LeftCenter:
			return new Point(0, h / 2);
		default:
			return new Point(w / 2, h / 2);
		}
	}

	/** The document point of the given spot (the centre for no spot). */
	Point getSpotPoint(int spot) {
		Rectangle r = getBoundingRect();
		Point off = spotOffset(spot, r.width, r.height);
		return new Point(r.x + off.x, r.y + off.y);
	}

	/**
	 * The node that owns the port: the port's parent area or, where that area is itself a part of
	 * another area, the area holding that part.
	 */
	public JGoArea getParentNode() {
		JGoArea parent = getParent();
		if (parent != null && parent.getParent() != null)
			return parent.getParent();
		return parent;
	}

	public int getNumLinks() {
		return mLinks.mSize;
	}

	public JGoListPosition getFirstLinkPos() {
		return mLinks.mHead;
	}

	public JGoListPosition getNextLinkPos(JGoListPosition pos) {
		return JGoListPosition.Chain.next(pos);
	}

	public JGoLink getLinkAtPos(JGoListPosition pos) {
		return (JGoLink) JGoListPosition.Chain.at(pos);
	}

	void moved() {
		Object[] links = mLinks.toArray();
		for (int i = 0; i < links.length; i++)
			((JGoLink) links[i]).portChanged();
	}

	/** A port that leaves the diagram takes its links with it. */
	void removed() {
		Object[] links = mLinks.toArray();
		for (int i = 0; i < links.length; i++) {
			JGoLink link = (JGoLink) links[i];
			JGoDocument doc = link.getDocument();
			if (link.getParent() != null)
				link.getParent().removeObject(link);
			else if (doc != null)
				doc.removeObject(link);
		}
	}

	public void paint(Graphics2D g, JGoView view) {
		if (mStyle == StyleHidden)
			return;
		Rectangle r = getBoundingRect();
		g.setColor(Color.GRAY);
		g.fillOval(r.x, r.y, r.width, r.height);
	}
}
