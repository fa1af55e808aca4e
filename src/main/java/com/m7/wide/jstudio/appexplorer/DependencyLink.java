/*
 * A non-selectable link with an arrowhead only at its destination end. When it is built with
 * fixLabelPos set, the end label's anchor is shifted 5 pixels left before the inherited
 * positioning places it.
 */
package com.m7.wide.jstudio.appexplorer;

import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;

class DependencyLink extends JGoLabeledLink
{
	private boolean mFixLabelPos;
	
	/**
	 * Leaves mFixLabelPos false, so end labels keep the inherited position.
	 */
	public DependencyLink()
	{
	}
	
	public DependencyLink(JGoPort from, JGoPort to, boolean fixLabelPos)
	{
		super(from, to);
		setSelectable (false);
		setArrowHeads (false, true);
		mFixLabelPos = fixLabelPos;
	}
	
	public void update(int hint, int prevInt, Object prevVal)
    {
		super.update(hint, prevInt, prevVal);
    }
	
	protected void positionEndLabel(JGoObject lab, int ax, int ay, int bx, int by, int cx, int cy)
	{
      if(mFixLabelPos)
      {
         ax = ax - 5;
      }
      super.positionEndLabel(lab, ax, ay, bx, by, cx, cy);
	}
}
