// Stand-in for the maker's palette plug-in (com.bea.workshop.common.ui.palette): holds the palette item being dragged or chosen.
package com.bea.workshop.common.ui.palette.core;

import com.bea.workshop.common.ui.palette.design.ImageCache;
import com.bea.workshop.common.ui.palette.model.PaletteItem;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class PalettePlugin extends AbstractUIPlugin
{
	private static PalettePlugin sPlugin;

	private PaletteItem mActiveItem;

	public PalettePlugin()
	{
		sPlugin = this;
	}

	public static PalettePlugin getDefault()
	{
		return sPlugin;
	}

	/** The item of a palette view that the user is dragging or has chosen; null when there is none. */
	public PaletteItem getActivePaletteItem()
	{
		return mActiveItem;
	}

	/** Called by a palette view when the user picks or drops an item. */
	public void setActivePaletteItem(PaletteItem item)
	{
		mActiveItem = item;
	}

	public void stop(BundleContext context) throws Exception
	{
		ImageCache.getImageCache().dispose();
		super.stop(context);
	}
}
