// Stand-in for the JGo diagram library (com.nwoods.jgo.layout), written for this project: the layered (Sugiyama) layout.
package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays a network out in layers: links that close a cycle are turned round (depth first), every
 * node gets a layer one past the furthest of its predecessors (or, with layering option 1, one
 * before the nearest of its successors, counted back from the sinks), the order within each layer
 * is improved by barycenter sweeps (and, with the aggressive option, by swapping neighbours), and
 * the layers are placed one after the other in the direction option (0 up, 1 down, 2 leftward,
 * 3 rightward), layerSpacing apart, with the nodes of a layer columnSpacing apart and each layer
 * centred on the broadest. Each node's layer and index are left as its network node data.
 */
public class JGoLayeredDigraphAutoLayout {
	/** Distance of the laid out nodes from the document origin. */
	static final int Margin = 10;

	private final JGoDocument mDocument;
	private JGoNetwork mNetwork;
	private int mLayerSpacing = 25;
	private int mColumnSpacing = 10;
	private int mDirectionOption = 1;
	private int mCycleRemoveOption;
	private int mLayeringOption;
	private int mInitializeOption = 1;
	private int mIterations = 4;
	private int mAggressiveOption;

	public JGoLayeredDigraphAutoLayout(JGoDocument doc) {
		mDocument = doc;
	}

	public JGoLayeredDigraphAutoLayout(JGoDocument doc, JGoNetwork network) {
		mDocument = doc;
		mNetwork = network;
	}

	public JGoLayeredDigraphAutoLayout(JGoDocument doc, int layerSpacing, int columnSpacing, int direction,
			int cycleRemove, int layering, int initialize, int iterations, int aggressive) {
		mDocument = doc;
		mLayerSpacing = layerSpacing;
		mColumnSpacing = columnSpacing;
		mDirectionOption = direction;
		mCycleRemoveOption = cycleRemove;
		mLayeringOption = layering;
		mInitializeOption = initialize;
		mIterations = iterations;
		mAggressiveOption = aggressive;
	}

	public void setLayerSpacing(int n) {
		mLayerSpacing = n;
	}

	public void setColumnSpacing(int n) {
		mColumnSpacing = n;
	}

	public void setDirectionOption(int n) {
		mDirectionOption = n;
	}

	/** How cycles are broken; depth first is the only way offered. */
	public void setCycleRemoveOption(int n) {
		mCycleRemoveOption = n;
	}

	/** 1: longest path from the sinks; otherwise longest path from the sources. */
	public void setLayeringOption(int n) {
		mLayeringOption = n;
	}

	/** 0: layers start in network order; otherwise in depth-first order. */
	public void setInitializeOption(int n) {
		mInitializeOption = n;
	}

	/** Number of barycenter sweeps (each down and up). */
	public void setIterations(int n) {
		mIterations = n;
	}

	/** Non-zero: neighbours in a layer are also swapped where that removes crossings. */
	public void setAggressiveOption(int n) {
		mAggressiveOption = n;
	}

	public void performLayout() {
		if (mNetwork == null)
			mNetwork = new JGoNetwork(mDocument);
		JGoNetworkNode[] nodes = mNetwork.getNodeArray();
		if (nodes.length == 0)
			return;
		Map succ = acyclicSuccessors(nodes);
		Map pred = new HashMap();
		for (int i = 0; i < nodes.length; i++)
			pred.put(nodes[i], new ArrayList());
		for (int i = 0; i < nodes.length; i++) {
			List s = (List) succ.get(nodes[i]);
			for (int j = 0; j < s.size(); j++)
				((List) pred.get(s.get(j))).add(nodes[i]);
		}
		Map layerOf = (mLayeringOption == 1) ? layersFromSinks(nodes, succ) : layersFromSources(nodes, pred);
		List layers = initialOrder(nodes, succ, layerOf);
		Map index = new HashMap();
		reindex(layers, index);
		for (int it = 0; it < mIterations; it++) {
			for (int l = 1; l < layers.size(); l++)
				sortByBarycenter((List) layers.get(l), pred, index);
			for (int l = layers.size() - 2; l >= 0; l--)
				sortByBarycenter((List) layers.get(l), succ, index);
			if (mAggressiveOption != 0) {
				for (int l = 0; l < layers.size(); l++)
					transpose((List) layers.get(l), pred, succ, index);
			}
		}
		place(layers);
		for (int l = 0; l < layers.size(); l++) {
			List layer = (List) layers.get(l);
			for (int i = 0; i < layer.size(); i++)
				((JGoNetworkNode) layer.get(i)).setNodeData(new JGoLayeredDigraphAutoLayoutNodeData(l, i));
		}
	}

	/** The successors of each node, with the links that close a cycle turned round (depth first). */
	private Map acyclicSuccessors(JGoNetworkNode[] nodes) {
		Map succ = new HashMap();
		for (int i = 0; i < nodes.length; i++)
			succ.put(nodes[i], new ArrayList());
		Set done = new HashSet();
		Set onPath = new HashSet();
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].mPredecessors.isEmpty())
				visit(nodes[i], succ, done, onPath);
		}
		for (int i = 0; i < nodes.length; i++)
			visit(nodes[i], succ, done, onPath);
		return succ;
	}

	private void visit(JGoNetworkNode n, Map succ, Set done, Set onPath) {
		if (done.contains(n))
			return;
		done.add(n);
		onPath.add(n);
		for (int i = 0; i < n.mSuccessors.size(); i++) {
			JGoNetworkNode s = (JGoNetworkNode) n.mSuccessors.get(i);
			if (onPath.contains(s)) {
				((List) succ.get(s)).add(n);
			} else {
				((List) succ.get(n)).add(s);
				visit(s, succ, done, onPath);
			}
		}
		onPath.remove(n);
	}

	private Map layersFromSources(JGoNetworkNode[] nodes, Map pred) {
		Map layerOf = new HashMap();
		for (int i = 0; i < nodes.length; i++)
			longest(nodes[i], pred, layerOf);
		return layerOf;
	}

	private Map layersFromSinks(JGoNetworkNode[] nodes, Map succ) {
		Map height = new HashMap();
		int max = 0;
		for (int i = 0; i < nodes.length; i++)
			max = Math.max(max, longest(nodes[i], succ, height));
		Map layerOf = new HashMap();
		for (int i = 0; i < nodes.length; i++)
			layerOf.put(nodes[i], Integer.valueOf(max - ((Integer) height.get(nodes[i])).intValue()));
		return layerOf;
	}

	/** The number of links on the longest path from n along next (memoised in len). */
	private int longest(JGoNetworkNode n, Map next, Map len) {
		Integer known = (Integer) len.get(n);
		if (known != null)
			return known.intValue();
		int l = 0;
		List ns = (List) next.get(n);
		for (int i = 0; i < ns.size(); i++)
			l = Math.max(l, longest((JGoNetworkNode) ns.get(i), next, len) + 1);
		len.put(n, Integer.valueOf(l));
		return l;
	}

	private List initialOrder(JGoNetworkNode[] nodes, Map succ, Map layerOf) {
		List order = new ArrayList();
		if (mInitializeOption == 0) {
			for (int i = 0; i < nodes.length; i++)
				order.add(nodes[i]);
		} else {
			Set seen = new HashSet();
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i].mPredecessors.isEmpty())
					depthFirst(nodes[i], succ, seen, order);
			}
			for (int i = 0; i < nodes.length; i++)
				depthFirst(nodes[i], succ, seen, order);
		}
		List layers = new ArrayList();
		for (int i = 0; i < order.size(); i++) {
			int l = ((Integer) layerOf.get(order.get(i))).intValue();
			while (layers.size() <= l)
				layers.add(new ArrayList());
			((List) layers.get(l)).add(order.get(i));
		}
		return layers;
	}

	private void depthFirst(JGoNetworkNode n, Map succ, Set seen, List order) {
		if (!seen.add(n))
			return;
		order.add(n);
		List s = (List) succ.get(n);
		for (int i = 0; i < s.size(); i++)
			depthFirst((JGoNetworkNode) s.get(i), succ, seen, order);
	}

	private static void reindex(List layers, Map index) {
		for (int l = 0; l < layers.size(); l++) {
			List layer = (List) layers.get(l);
			for (int i = 0; i < layer.size(); i++)
				index.put(layer.get(i), Integer.valueOf(i));
		}
	}

	private static int indexOf(Map index, Object n) {
		return ((Integer) index.get(n)).intValue();
	}

	/** Orders a layer by the mean index of each node's neighbours; nodes without any keep their place. */
	private static void sortByBarycenter(List layer, Map neighbours, Map index) {
		final Map center = new HashMap();
		for (int i = 0; i < layer.size(); i++) {
			List ns = (List) neighbours.get(layer.get(i));
			double c = i;
			if (!ns.isEmpty()) {
				double sum = 0;
				for (int j = 0; j < ns.size(); j++)
					sum += indexOf(index, ns.get(j));
				c = sum / ns.size();
			}
			center.put(layer.get(i), Double.valueOf(c));
		}
		Collections.sort(layer, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Double) center.get(a)).compareTo((Double) center.get(b));
			}
		});
		for (int i = 0; i < layer.size(); i++)
			index.put(layer.get(i), Integer.valueOf(i));
	}

	/** Swaps neighbours in the layer while that lowers the crossings of their links. */
	private static void transpose(List layer, Map pred, Map succ, Map index) {
		boolean improved = true;
		while (improved) {
			improved = false;
			for (int i = 0; i + 1 < layer.size(); i++) {
				Object a = layer.get(i);
				Object b = layer.get(i + 1);
				int before = crossings(a, b, pred, index) + crossings(a, b, succ, index);
				int after = crossings(b, a, pred, index) + crossings(b, a, succ, index);
				if (after < before) {
					layer.set(i, b);
					layer.set(i + 1, a);
					index.put(a, Integer.valueOf(i + 1));
					index.put(b, Integer.valueOf(i));
					improved = true;
				}
			}
		}
	}

	/** Crossings between the links of upper node a and lower node b to their neighbours. */
	private static int crossings(Object a, Object b, Map neighbours, Map index) {
		List na = (List) neighbours.get(a);
		List nb = (List) neighbours.get(b);
		int c = 0;
		for (int i = 0; i < na.size(); i++) {
			for (int j = 0; j < nb.size(); j++) {
				if (indexOf(index, na.get(i)) > indexOf(index, nb.get(j)))
					c++;
			}
		}
		return c;
	}

	/** Moves the nodes to their places. */
	private void place(List layers) {
		boolean horizontal = mDirectionOption == 2 || mDirectionOption == 3;
		int[] depth = new int[layers.size()];
		int[] breadth = new int[layers.size()];
		int maxBreadth = 0;
		for (int l = 0; l < layers.size(); l++) {
			List layer = (List) layers.get(l);
			for (int i = 0; i < layer.size(); i++) {
				JGoObject obj = ((JGoNetworkNode) layer.get(i)).getJGoObject();
				int along = horizontal ? obj.getWidth() : obj.getHeight();
				int across = horizontal ? obj.getHeight() : obj.getWidth();
				depth[l] = Math.max(depth[l], along);
				breadth[l] += across + (i > 0 ? mColumnSpacing : 0);
			}
			maxBreadth = Math.max(maxBreadth, breadth[l]);
		}
		int total = 0;
		for (int l = 0; l < layers.size(); l++)
			total += depth[l] + (l > 0 ? mLayerSpacing : 0);
		int pos = 0;
		for (int l = 0; l < layers.size(); l++) {
			List layer = (List) layers.get(l);
			int across = (maxBreadth - breadth[l]) / 2;
			for (int i = 0; i < layer.size(); i++) {
				JGoObject obj = ((JGoNetworkNode) layer.get(i)).getJGoObject();
				int along = horizontal ? obj.getWidth() : obj.getHeight();
				// reversed directions (up, leftward) count the layers from the far end
				int start = (mDirectionOption == 0 || mDirectionOption == 2) ? total - pos - along : pos;
				if (horizontal) {
					obj.setTopLeft(Margin + start, Margin + across);
					across += obj.getHeight() + mColumnSpacing;
				} else {
					obj.setTopLeft(Margin + across, Margin + start);
					across += obj.getWidth() + mColumnSpacing;
				}
			}
			pos += depth[l] + mLayerSpacing;
		}
	}
}
