// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: an image object.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

/** An image drawn to the object's rectangle. */
public class JGoImage extends JGoObject {
	private Image mImage;

	/** Shows img; with wait, first waits until the image is fully loaded. */
	public void loadImage(Image img, boolean wait) {
		if (img != null && wait)
			img = new ImageIcon(img).getImage();
		mImage = img;
		update(ChangedAppearance, 0, null);
	}

	public void paint(Graphics2D g, JGoView view) {
		if (mImage == null)
			return;
		Rectangle r = getBoundingRect();
		g.drawImage(mImage, r.x, r.y, r.width, r.height, null);
	}
}
