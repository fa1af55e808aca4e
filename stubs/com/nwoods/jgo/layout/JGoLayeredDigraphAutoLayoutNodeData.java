// Stand-in for the JGo diagram library (com.nwoods.jgo.layout), written for this project: a node's place in a layered layout.
package com.nwoods.jgo.layout;

/** The layer a node was put in (0 first) and its place in that layer (0 first). */
public class JGoLayeredDigraphAutoLayoutNodeData {
	public int layer;
	public int index;

	JGoLayeredDigraphAutoLayoutNodeData(int layer, int index) {
		this.layer = layer;
		this.index = index;
	}
}
