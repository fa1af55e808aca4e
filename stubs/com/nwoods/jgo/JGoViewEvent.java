// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a view event.
package com.nwoods.jgo;

import java.awt.Point;
import java.util.EventObject;

/** What happened in a view (the hint), to which object, where and with which modifiers. */
public class JGoViewEvent extends EventObject {
	/** Hints */
	public static final int SELECTION_GAINED = 20;
	public static final int CLICKED = 22;
	public static final int DOUBLE_CLICKED = 23;
	public static final int BACKGROUND_CLICKED = 24;
	public static final int BACKGROUND_DOUBLE_CLICKED = 25;

	private final int mHint;
	private final JGoObject mObject;
	private final Point mDocPoint;
	private final Point mViewPoint;
	private final int mModifiers;

	public JGoViewEvent(JGoView view, int hint, JGoObject obj, Point dc, Point vc, int modifiers) {
		super(view);
		mHint = hint;
		mObject = obj;
		mDocPoint = dc;
		mViewPoint = vc;
		mModifiers = modifiers;
	}

	public int getHint() {
		return mHint;
	}

	public JGoObject getJGoObject() {
		return mObject;
	}

	public Point getPointViewCoords() {
		return mViewPoint;
	}

	/** The extended modifiers of the mouse event (InputEvent.*_DOWN_MASK). */
	public int getModifiers() {
		return mModifiers;
	}
}
