/*
 * A titled border that draws an image near its top-left corner over the title line. When an image
 * is given, the title is padded with leading spaces, 7 for images up to 16 pixels wide and 8
 * otherwise, so the text starts after the image.
 */
package com.m7.swing;

import com.m7.util.SwingUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.border.TitledBorder;

public class IconTitledBorder
    extends  TitledBorder
{
    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    private  Image  mImage;


    //////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////

    public IconTitledBorder(String title, Image image)
    {
    	super(title);

    	if (image != null)
    	    {
    	    // getWidth(null) returns -1 while the width is not yet known, which takes the shorter
    	    // padding.
    	    int width = image.getWidth(null);

    	    // Leave room in front of the title for the image.
    	    String ins= (width<= 16 ? "       " : "        ");
    	    title = ins + title;

    		setTitle(title);
    	    }

        mImage = image;
    }


    public void paintBorder(Component c, Graphics g, int x, int y,
    						int width, int height)
    {
    	super.paintBorder(c, g, x, y, width, height);

    	// The image is drawn after the border so it sits on top, 10 pixels in from x at the
    	// border's top edge.
    	if (mImage != null)
        	SwingUtil.paintImage(mImage,g, x+10, y);
    }
}
