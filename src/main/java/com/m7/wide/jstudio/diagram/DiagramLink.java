/*
 * Base link for diagram nodes. Each link is orthogonal, has a small arrowhead at its to end only,
 * and cannot be selected, resized or relinked by the user. Both constructors apply these defaults.
 */
package com.m7.wide.jstudio.diagram;

import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoPort;

public class DiagramLink extends JGoLabeledLink
{
    public DiagramLink()
    {
        super();
        applyDefaults();
    }

    public DiagramLink(JGoPort from, JGoPort to)
    {
        super(from, to);
        applyDefaults();
    }

    protected void applyDefaults()
    {
        super.setOrthogonal(true);
        super.setArrowLength(5.0D);
        super.setArrowWidth(4D);
        super.setArrowShaftLength(3D);

        super.setSelectable(false);
        super.setResizable(false);
        super.setRelinkable(false);
        super.setArrowHeads(false, true);
    }

}
