/*
 * Caches SWT images in a shared weak cache keyed by an owner key and an image URL. A URL with the
 * "color" protocol yields a 16x8 swatch filled with the color named by the URL path; any other URL
 * is loaded through JFace. Each image is wrapped in a holder whose finalizer disposes the image
 * once the holder is garbage collected.
 */
package com.m7.wide.eclipse;

import com.m7.util.ColorUtil;
import com.m7.util.SharedWeakCache;

import java.awt.Color;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class EclipseImageCache
{
	private EclipseImageCache()
	{
	}

	public static Image getImage( Object key, URL imageUrl )
	{
		MyImageHolder imageHolder = (MyImageHolder)mImageCache.get( key, imageUrl );

		// A hit returns the held image without creating a new one.
		if( imageHolder != null)
			return imageHolder.mImage;

		Image image = null;
		if( "color".equals( imageUrl.getProtocol() ) )
		{
			image = getColorImage( imageUrl );
		}
		else
		{
			image = ImageDescriptor.createFromURL( imageUrl ).createImage();
		}
		mImageCache.put( key, imageUrl, new MyImageHolder( image ) );
		return image;
	}

	public static Image getImage( Object key, String imageName, Class clazz )
	{
		// The name is resolved relative to clazz; a missing resource returns null and caches
		// nothing.
		URL imageUrl = clazz.getResource( imageName );
		if( imageUrl == null )
			return null;

		return getImage( key, imageUrl );
	}

	/**
	 * Create the colored image to use in setIcon
	 */
	static Image getColorImage( URL imageUrl )
	{
		// The URL path holds the color name that ColorUtil looks up.
		String colorName = imageUrl.getPath();

		Image image = new Image( Display.getCurrent(), IMAGE_WIDTH, IMAGE_HEIGHT );

		GC gc = new GC( image );

		Color bg = ColorUtil.getColorByName( colorName );

		// The SWT color is disposed right after filling, since the painted pixels stay in the
		// image.
		org.eclipse.swt.graphics.Color color = new org.eclipse.swt.graphics.Color( null, bg.getRed(),
			bg.getGreen(), bg.getBlue() );

		gc.setBackground( color );

		gc.fillRectangle( 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT );

		gc.dispose();

		color.dispose();

		return image;
	}

	/**
	 * Holds a cached image and disposes it when collected.
	 */
	static class MyImageHolder
	{
		Image mImage;

		private MyImageHolder( Image image )
		{
			super();
			mImage = image;
		}

		/**
		 * Disposal is tied to garbage collection of the holder, and an image that is already
		 * disposed is left alone.
		 */
		protected void finalize() throws Throwable
		{
			if( mImage != null && !mImage.isDisposed() )
				mImage.dispose();
			super.finalize();
		}
	}

	private static SharedWeakCache mImageCache = new SharedWeakCache();

	private static final int IMAGE_WIDTH = 16;
	private static final int IMAGE_HEIGHT = 8;
}
