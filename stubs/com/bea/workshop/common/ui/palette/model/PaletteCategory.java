// Stand-in for the maker's palette category (com.bea.workshop.common.ui.palette): a drawer of palette items.
package com.bea.workshop.common.ui.palette.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class PaletteCategory
{
	private final String mId;
	private final String mLabel;
	private final ImageDescriptor mSmallIcon;
	private final ImageDescriptor mLargeIcon;
	private final List<PaletteItem> mItems = new ArrayList<PaletteItem>();
	private PaletteCategoryGroup mGroup;
	private boolean mInitiallyOpen;
	private String mToolTip;

	public PaletteCategory(String id, String label, ImageDescriptor smallIcon, ImageDescriptor largeIcon)
	{
		mId = id;
		mLabel = label;
		mSmallIcon = smallIcon;
		mLargeIcon = largeIcon;
	}

	public String getID()
	{
		return mId;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public ImageDescriptor getSmallIcon()
	{
		return mSmallIcon;
	}

	public ImageDescriptor getLargeIcon()
	{
		return mLargeIcon;
	}

	public void addPaletteItem(PaletteItem item)
	{
		mItems.add(item);
	}

	public List<PaletteItem> getPaletteItems()
	{
		return mItems;
	}

	public PaletteCategoryGroup getGroup()
	{
		return mGroup;
	}

	public void setGroup(PaletteCategoryGroup group)
	{
		mGroup = group;
	}

	public boolean isInitiallyOpen()
	{
		return mInitiallyOpen;
	}

	public void setInitiallyOpen(boolean open)
	{
		mInitiallyOpen = open;
	}

	public String getToolTip()
	{
		return mToolTip;
	}

	public void setToolTip(String toolTip)
	{
		mToolTip = toolTip;
	}
}
