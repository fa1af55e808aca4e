// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a nested diagram.
package com.nwoods.jgo;

/** An area holding a diagram of its own: nodes and the links between them. */
public class JGoSubGraph extends JGoArea {
	/** The innermost subgraph that holds obj, or null when obj lies in no subgraph. */
	public static JGoSubGraph findParentSubGraph(JGoObject obj) {
		for (JGoArea a = obj.getParent(); a != null; a = a.getParent()) {
			if (a instanceof JGoSubGraph)
				return (JGoSubGraph) a;
		}
		return null;
	}
}
