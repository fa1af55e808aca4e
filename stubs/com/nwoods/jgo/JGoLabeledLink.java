// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a link with labels.
package com.nwoods.jgo;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A link with labels at its from end and at its to end (none in its middle). The labels are
 * objects of the link's document of their own (added and removed with the link) and follow the
 * link whenever its stroke is worked out again.
 */
public class JGoLabeledLink extends JGoLink {
	private JGoObject mFromLabel;
	private JGoObject mToLabel;

	public JGoLabeledLink() {
	}

	public JGoLabeledLink(JGoPort from, JGoPort to) {
		super(from, to);
	}

	public JGoObject getFromLabel() {
		return mFromLabel;
	}

	public void setFromLabel(JGoObject label) {
		mFromLabel = label;
		labelAdded(label);
	}

	/**
	 * Always null in this stub, which has no middle label, unlike JGo, whose JGoLabeledLink can
	 * carry a label in the middle of the link as well as at its ends.
	 */
	public JGoObject getMidLabel() {
		return null;
	}

	public JGoObject getToLabel() {
		return mToLabel;
	}

	/** Null detaches the label; it stays in the document until removed from it. */
	public void setToLabel(JGoObject label) {
		mToLabel = label;
		labelAdded(label);
	}

	private void labelAdded(JGoObject label) {
		JGoDocument doc = getDocument();
		if (label != null && doc != null && getParent() == null && label.getDocument() != doc)
			doc.addObjectAtTail(label);
		positionLabels();
	}

	JGoObject[] getLabels() {
		List labels = new ArrayList();
		if (mFromLabel != null)
			labels.add(mFromLabel);
		if (mToLabel != null)
			labels.add(mToLabel);
		return (JGoObject[]) labels.toArray(new JGoObject[labels.size()]);
	}

	void strokeChanged() {
		positionLabels();
	}

	void removed() {
		super.removed();
		JGoObject[] labels = getLabels();
		for (int i = 0; i < labels.length; i++) {
			JGoDocument doc = labels[i].getDocument();
			if (doc != null)
				doc.removeObject(labels[i]);
		}
	}

	/** Places each label by its part of the stroke. */
	public void positionLabels() {
		int n = mPoints.length;
		if (n < 2)
			return;
		if (mFromLabel != null) {
			Point c = mPoints[Math.min(2, n - 1)];
			positionEndLabel(mFromLabel, mPoints[0].x, mPoints[0].y, mPoints[1].x, mPoints[1].y, c.x, c.y);
		}
		if (mToLabel != null) {
			Point c = mPoints[Math.max(0, n - 3)];
			positionEndLabel(mToLabel, mPoints[n - 1].x, mPoints[n - 1].y, mPoints[n - 2].x, mPoints[n - 2].y, c.x, c.y);
		}
	}

	/**
	 * Places a label at the end (ax, ay) of the stroke, whose next points are (bx, by) and (cx, cy):
	 * beside the first segment, over it when that runs horizontally, to its right when vertically.
	 */
	protected void positionEndLabel(JGoObject lab, int ax, int ay, int bx, int by, int cx, int cy) {
		int w = lab.getWidth();
		int h = lab.getHeight();
		if (ay == by && ax != bx) {
			int left = (bx > ax) ? ax : ax - w;
			lab.setTopLeft(left, ay - h);
		} else {
			int top = (by > ay) ? ay : ay - h;
			lab.setTopLeft(ax + 2, top);
		}
	}
}
