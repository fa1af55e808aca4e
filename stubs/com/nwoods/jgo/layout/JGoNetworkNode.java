// Stand-in for the JGo diagram library (com.nwoods.jgo.layout), written for this project: a node of a layout network.
package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoObject;

import java.util.ArrayList;
import java.util.List;

/** A diagram object as a node of a network, with the data a layout keeps for it. */
public class JGoNetworkNode {
	private final JGoObject mObject;
	private Object mNodeData;
	final List mSuccessors = new ArrayList();
	final List mPredecessors = new ArrayList();

	JGoNetworkNode(JGoObject obj) {
		mObject = obj;
	}

	public JGoObject getJGoObject() {
		return mObject;
	}

	public Object getNodeData() {
		return mNodeData;
	}

	public void setNodeData(Object data) {
		mNodeData = data;
	}
}
