// Stand-in for the maker's palette category group (com.bea.workshop.common.ui.palette): a titled section of categories, ordered by rank.
package com.bea.workshop.common.ui.palette.model;

import org.eclipse.jface.resource.ImageDescriptor;

public class PaletteCategoryGroup
{
	private final String mLabel;
	private final int mRank;
	private final ImageDescriptor mIcon;

	public PaletteCategoryGroup(String label, int rank, ImageDescriptor icon)
	{
		mLabel = label;
		mRank = rank;
		mIcon = icon;
	}

	public String getLabel()
	{
		return mLabel;
	}

	/** Groups are shown by ascending rank. */
	public int getRank()
	{
		return mRank;
	}

	public ImageDescriptor getIcon()
	{
		return mIcon;
	}
}
