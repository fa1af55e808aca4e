// Stand-in for the maker's palette image cache (com.bea.workshop.common.ui.palette): one Image per descriptor, kept for the session.
package com.bea.workshop.common.ui.palette.design;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageCache
{
	private static final ImageCache sCache = new ImageCache();

	private final Map<ImageDescriptor, Image> mImages = new HashMap<ImageDescriptor, Image>();

	public static ImageCache getImageCache()
	{
		return sCache;
	}

	/** The image of the descriptor, made on first use; null for a null descriptor. */
	public synchronized Image getImage(ImageDescriptor descriptor)
	{
		if (descriptor == null)
			return null;
		Image image = mImages.get(descriptor);
		if (image == null || image.isDisposed())
		{
			image = descriptor.createImage();
			mImages.put(descriptor, image);
		}
		return image;
	}

	/** Frees every image; called when the palette plug-in stops. */
	public synchronized void dispose()
	{
		for (Image image : mImages.values())
			image.dispose();
		mImages.clear();
	}
}
