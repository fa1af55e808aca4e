// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a line between two ports.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * A link from one port to another. Its stroke (the points it runs through, in document
 * coordinates) is worked out from the ports' spots and is recalculated whenever a port moves: an
 * orthogonal link runs in horizontal and vertical segments, any other one straight.
 */
public class JGoLink extends JGoObject {
	/** Length of the segment a link runs straight out of a port before turning. */
	static final int EndSegment = 10;

	private static final JGoPen DefaultPen = new JGoPen(0xFFFF, 1, Color.BLACK);

	private JGoPort mFromPort;
	private JGoPort mToPort;
	private JGoPen mPen = DefaultPen;
	private boolean mOrthogonal;
	private boolean mRelinkable = true;
	private boolean mArrowAtFrom;
	private boolean mArrowAtTo;
	private double mArrowLength = 10;
	private double mArrowWidth = 8;
	private double mArrowShaftLength = 8;
	Point[] mPoints = new Point[0];

	public JGoLink() {
	}

	public JGoLink(JGoPort from, JGoPort to) {
		setFromPort(from);
		setToPort(to);
	}

	public JGoPort getFromPort() {
		return mFromPort;
	}

	public JGoPort getToPort() {
		return mToPort;
	}

	public void setFromPort(JGoPort port) {
		if (mFromPort != null)
			mFromPort.mLinks.remove(this);
		mFromPort = port;
		if (port != null && port.mLinks.find(this) == null)
			port.mLinks.add(this, false);
		portChanged();
	}

	public void setToPort(JGoPort port) {
		if (mToPort != null)
			mToPort.mLinks.remove(this);
		mToPort = port;
		if (port != null && port.mLinks.find(this) == null)
			port.mLinks.add(this, false);
		portChanged();
	}

	/** The port at the other end from port. */
	public JGoPort getOtherPort(JGoPort port) {
		return (port == mFromPort) ? mToPort : mFromPort;
	}

	public void setPen(JGoPen pen) {
		mPen = pen;
		update(ChangedAppearance, 0, null);
	}

	public void setOrthogonal(boolean b) {
		mOrthogonal = b;
		calculateStroke();
	}

	/** Whether the user may drag the link's ends to other ports. */
	public void setRelinkable(boolean b) {
		mRelinkable = b;
	}

	public void setArrowHeads(boolean atFrom, boolean atTo) {
		mArrowAtFrom = atFrom;
		mArrowAtTo = atTo;
		calculateStroke();
	}

	public void setArrowLength(double d) {
		mArrowLength = d;
		calculateStroke();
	}

	public void setArrowWidth(double d) {
		mArrowWidth = d;
		calculateStroke();
	}

	/** How far back from the tip the line itself stops. */
	public void setArrowShaftLength(double d) {
		mArrowShaftLength = d;
		calculateStroke();
	}

	void portChanged() {
		calculateStroke();
	}

	/** Works the points out again from the ports. */
	public void calculateStroke() {
		if (mFromPort == null || mToPort == null) {
			mPoints = new Point[0];
			return;
		}
		int fromSpot = mFromPort.getFromSpot();
		int toSpot = mToPort.getToSpot();
		Point s = mFromPort.getSpotPoint(fromSpot);
		Point e = mToPort.getSpotPoint(toSpot);
		if (!mOrthogonal || fromSpot < 0 || toSpot < 0) {
			mPoints = new Point[] { s, e };
		} else {
			Point ds = direction(fromSpot);
			Point de = direction(toSpot);
			Point s1 = new Point(s.x + ds.x * EndSegment, s.y + ds.y * EndSegment);
			Point e1 = new Point(e.x + de.x * EndSegment, e.y + de.y * EndSegment);
			boolean horizS = ds.y == 0;
			boolean horizE = de.y == 0;
			if (horizS && horizE) {
				// forward when the gap between the ends lies ahead of both
				if ((e1.x - s1.x) * ds.x >= 0 && (s1.x - e1.x) * de.x >= 0) {
					int mx = (s.x + e.x) / 2;
					mPoints = new Point[] { s, new Point(mx, s.y), new Point(mx, e.y), e };
				} else {
					int my = (s.y + e.y) / 2;
					mPoints = new Point[] { s, s1, new Point(s1.x, my), new Point(e1.x, my), e1, e };
				}
			} else if (!horizS && !horizE) {
				if ((e1.y - s1.y) * ds.y >= 0 && (s1.y - e1.y) * de.y >= 0) {
					int my = (s.y + e.y) / 2;
					mPoints = new Point[] { s, new Point(s.x, my), new Point(e.x, my), e };
				} else {
					int mx = (s.x + e.x) / 2;
					mPoints = new Point[] { s, s1, new Point(mx, s1.y), new Point(mx, e1.y), e1, e };
				}
			} else if (horizS) {
				mPoints = new Point[] { s, new Point(e.x, s.y), e };
			} else {
				mPoints = new Point[] { s, new Point(s.x, e.y), e };
			}
		}
		Rectangle r = new Rectangle(mPoints[0]);
		for (int i = 1; i < mPoints.length; i++)
			r.add(mPoints[i]);
		int grow = (int) Math.ceil(Math.max(mArrowWidth, 2));
		r.grow(grow, grow);
		Point o = getParentOrigin();
		setBounds(r.x - o.x, r.y - o.y, r.width, r.height);
		strokeChanged();
	}

	/** The stroke was worked out again. */
	void strokeChanged() {
	}

	private static Point direction(int spot) {
		switch (spot) {
		case TopCenter:
			return new Point(0, -1);
		case RightCenter:
			return new Point(1, 0);
		case BottomCenter:
			return new Point(0, 1);
		default:
			return new Point(-1, 0);
		}
	}

	boolean containsPoint(Point p) {
		for (int i = 0; i + 1 < mPoints.length; i++) {
			if (Line2D.ptSegDist(mPoints[i].x, mPoints[i].y, mPoints[i + 1].x, mPoints[i + 1].y, p.x, p.y) <= 3)
				return true;
		}
		return false;
	}

	void removed() {
		if (mFromPort != null)
			mFromPort.mLinks.remove(this);
		if (mToPort != null)
			mToPort.mLinks.remove(this);
	}

	public void paint(Graphics2D g, JGoView view) {
		int n = mPoints.length;
		if (n < 2)
			return;
		Stroke stroke = mPen.getStroke();
		if (stroke == null)
			return;
		Stroke old = g.getStroke();
		g.setStroke(stroke);
		g.setColor(mPen.getColor());
		int[] xs = new int[n];
		int[] ys = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = mPoints[i].x;
			ys[i] = mPoints[i].y;
		}
		if (mArrowAtTo)
			shorten(xs, ys, n - 1, n - 2);
		if (mArrowAtFrom)
			shorten(xs, ys, 0, 1);
		g.drawPolyline(xs, ys, n);
		g.setStroke(old);
		if (mArrowAtTo)
			g.fill(arrow(mPoints[n - 1], mPoints[n - 2]));
		if (mArrowAtFrom)
			g.fill(arrow(mPoints[0], mPoints[1]));
	}

	/** Pulls the end point i back toward point j by the shaft length. */
	private void shorten(int[] xs, int[] ys, int i, int j) {
		double dx = xs[i] - xs[j];
		double dy = ys[i] - ys[j];
		double len = Math.hypot(dx, dy);
		if (len <= mArrowShaftLength)
			return;
		xs[i] = (int) Math.round(xs[i] - dx / len * mArrowShaftLength);
		ys[i] = (int) Math.round(ys[i] - dy / len * mArrowShaftLength);
	}

	private Polygon arrow(Point tip, Point from) {
		double dx = tip.x - from.x;
		double dy = tip.y - from.y;
		double len = Math.hypot(dx, dy);
		if (len == 0)
			len = 1;
		double ux = dx / len;
		double uy = dy / len;
		double bx = tip.x - ux * mArrowLength;
		double by = tip.y - uy * mArrowLength;
		double hw = mArrowWidth / 2;
		Polygon p = new Polygon();
		p.addPoint(tip.x, tip.y);
		p.addPoint((int) Math.round(bx - uy * hw), (int) Math.round(by + ux * hw));
		p.addPoint((int) Math.round(bx + uy * hw), (int) Math.round(by - ux * hw));
		return p;
	}
}
