// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a collection of diagram objects.
package com.nwoods.jgo;

/** What holds diagram objects: the document, or an area. */
public interface JGoObjectCollection {
	/**
	 * Only adding is declared here; JGo's interface also removes and iterates objects.
	 */
	void addObjectAtHead(JGoObject obj);

	void addObjectAtTail(JGoObject obj);
}
