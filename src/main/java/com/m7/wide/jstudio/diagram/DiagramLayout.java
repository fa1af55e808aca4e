/*
 * Passes its document, and optionally a network, straight to the layered digraph auto layout. All
 * spacings, options and the layout run itself are set by the caller.
 */
package com.m7.wide.jstudio.diagram;

import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import com.nwoods.jgo.layout.JGoNetwork;

/**
 * Layered layout of a diagram's nodes, over the whole document or over the network of one
 * subgraph. DiagramView sets its spacings and options before performLayout.
 */
public class DiagramLayout extends JGoLayeredDigraphAutoLayout
{
	public DiagramLayout(JGoDocument doc)
	{
		super(doc);
	}

	public DiagramLayout(JGoDocument doc, JGoNetwork network)
	{
		super(doc, network);
	}
}
