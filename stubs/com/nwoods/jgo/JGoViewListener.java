// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: what a view tells.
package com.nwoods.jgo;

/** Told of clicks and selection changes in a view. */
public interface JGoViewListener {
	void viewChanged(JGoViewEvent e);
}
