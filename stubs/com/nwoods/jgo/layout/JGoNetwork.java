// Stand-in for the JGo diagram library (com.nwoods.jgo.layout), written for this project: the graph a layout works on.
package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSubGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The nodes and links of a document's top level (or of a subgraph): every object there that is
 * neither a link nor a link's label is a node, and every link between two of them (through ports
 * anywhere inside them) an edge from the from port's node to the to port's node.
 */
public class JGoNetwork {
	private final List mNodes = new ArrayList();
	private final Map mByObject = new HashMap();

	public JGoNetwork(JGoDocument doc) {
		List objects = new ArrayList();
		for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos))
			objects.add(doc.getObjectAtPos(pos));
		build(objects);
	}

	public JGoNetwork(JGoSubGraph subGraph) {
		List objects = new ArrayList();
		for (JGoListPosition pos = subGraph.getFirstObjectPos(); pos != null; pos = subGraph.getNextObjectPos(pos))
			objects.add(subGraph.getObjectAtPos(pos));
		build(objects);
	}

	private void build(List objects) {
		Set labels = new HashSet();
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i) instanceof JGoLabeledLink) {
				JGoLabeledLink l = (JGoLabeledLink) objects.get(i);
				labels.add(l.getFromLabel());
				labels.add(l.getMidLabel());
				labels.add(l.getToLabel());
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			JGoObject obj = (JGoObject) objects.get(i);
			if (!(obj instanceof JGoLink) && !labels.contains(obj)) {
				JGoNetworkNode node = new JGoNetworkNode(obj);
				mNodes.add(node);
				mByObject.put(obj, node);
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			if (!(objects.get(i) instanceof JGoLink))
				continue;
			JGoLink link = (JGoLink) objects.get(i);
			JGoNetworkNode from = (link.getFromPort() == null) ? null : findOwner(link.getFromPort());
			JGoNetworkNode to = (link.getToPort() == null) ? null : findOwner(link.getToPort());
			if (from != null && to != null && from != to) {
				from.mSuccessors.add(to);
				to.mPredecessors.add(from);
			}
		}
		// neighbours in the order of the nodes, not of the links
		Comparator byOrder = new Comparator() {
			public int compare(Object a, Object b) {
				return mNodes.indexOf(a) - mNodes.indexOf(b);
			}
		};
		for (int i = 0; i < mNodes.size(); i++) {
			JGoNetworkNode n = (JGoNetworkNode) mNodes.get(i);
			Collections.sort(n.mSuccessors, byOrder);
			Collections.sort(n.mPredecessors, byOrder);
		}
	}

	/** The node that obj is, or lies inside. */
	private JGoNetworkNode findOwner(JGoObject obj) {
		for (JGoObject o = obj; o != null; o = o.getParent()) {
			JGoNetworkNode n = (JGoNetworkNode) mByObject.get(o);
			if (n != null)
				return n;
		}
		return null;
	}

	/** The node of the network object obj, or null. */
	public JGoNetworkNode findNode(JGoObject obj) {
		return (JGoNetworkNode) mByObject.get(obj);
	}

	public JGoNetworkNode[] getNodeArray() {
		return (JGoNetworkNode[]) mNodes.toArray(new JGoNetworkNode[mNodes.size()]);
	}
}
