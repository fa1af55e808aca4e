/*
 * Diagram link between two ports whose end label is shifted sideways by a fixed offset given at
 * construction; the no-argument constructor leaves the offset at zero, so labels sit where the
 * base class puts them.
 */
package com.m7.wide.jstudio.diagram;

import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;

class ArtifactLink extends DiagramLink

{

	private int mLabelOffset;

	public ArtifactLink()

	{

	}
	public ArtifactLink(JGoPort from,

			JGoPort to,

			int labelOffset)

	{

		super(from, to);

		mLabelOffset = labelOffset;

	}

	/** 

	 * @see com.nwoods.jgo.JGoLink#update(int, int, java.lang.Object) 

	 */

	public void update(int hint, int prevInt, Object prevVal)

	{

		super.update(hint, prevInt, prevVal);

	}

	protected void positionEndLabel(JGoObject lab,

			int ax, int ay, 

			int bx, int by, 

			int cx, int cy)

	{

		ax += mLabelOffset;

		super.positionEndLabel(lab, ax, ay, bx, by, cx, cy);

	}

}
