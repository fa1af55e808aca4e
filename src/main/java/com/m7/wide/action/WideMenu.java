package com.m7.wide.action;

import java.util.ArrayList;
import java.util.List;

/**
	This class represents a UI menu in the WIDE. Note that this is a different
	concept, and a different class, than Java's JMenu. That is, each WideMenu
	itself will be represented by a JMenu when it is displayed in a JMenuBar etc.
*/
public class WideMenu {

	/**
	 * Items keep insertion order and duplicates are allowed.
	 */
	public WideMenu (String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId () {
		return mId;
	}

	public String getName () {
		return mName;
	}

	public void appendItem (WideMenuItem item) {
		mItems.add(item);
	}

	public void appendSeparator () {
		// All separators added here share one instance from ActionManager.
		appendItem(new WideMenuItem(ActionManager.getSeparator()));
	}

	public int countItems () {
		return mItems.size();
	}

	public WideMenuItem getItem (int index) {
		return (WideMenuItem)mItems.get(index);
	}

	private String mId;
	private String mName;
	private List mItems = new ArrayList();
}
