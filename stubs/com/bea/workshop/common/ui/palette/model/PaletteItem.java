// Stand-in for the maker's palette item (com.bea.workshop.common.ui.palette): an entry of a palette category.
package com.bea.workshop.common.ui.palette.model;

import org.eclipse.jface.resource.ImageDescriptor;

public class PaletteItem
{
	private final String mId;
	private final String mLabel;
	private final ImageDescriptor mSmallIcon;
	private final ImageDescriptor mLargeIcon;
	private String mCommandId;
	private String mHelpId;
	private PaletteContributor mContributor;

	/**
	 * @param commandId the command a drop of the item on a text editor runs
	 */
	public PaletteItem(String id, String label, ImageDescriptor smallIcon, ImageDescriptor largeIcon, String commandId)
	{
		mId = id;
		mLabel = label;
		mSmallIcon = smallIcon;
		mLargeIcon = largeIcon;
		mCommandId = commandId;
	}

	public String getId()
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

	public String getToolTipText()
	{
		return null;
	}

	/** The command a drop of the item on a text editor runs; null when the item cannot be dropped. */
	public String getCommandId()
	{
		return mCommandId;
	}

	protected void setCommandId(String commandId)
	{
		mCommandId = commandId;
	}

	/** True when a drop on a Swing component gets the data of getSwingTransferableData; none by default. */
	public boolean hasSwingTransferableData()
	{
		return false;
	}

	/** The java.awt.datatransfer.Transferable dropped on a Swing component. */
	public Object getSwingTransferableData()
	{
		return null;
	}

	public String getHelpId()
	{
		return mHelpId;
	}

	public void setHelpId(String helpId)
	{
		mHelpId = helpId;
	}

	public PaletteContributor getPaletteContributor()
	{
		return mContributor;
	}

	public void setPaletteContributor(PaletteContributor contributor)
	{
		mContributor = contributor;
	}
}
