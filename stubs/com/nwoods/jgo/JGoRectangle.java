// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a rectangle object.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** A rectangle drawn as a black outline. */
public class JGoRectangle extends JGoObject {
	public void paint(Graphics2D g, JGoView view) {
		Rectangle r = getBoundingRect();
		g.setColor(Color.BLACK);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}
}
