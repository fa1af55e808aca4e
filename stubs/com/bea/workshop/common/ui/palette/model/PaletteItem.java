// Stand-in for the maker's palette item (com.bea.workshop.common.ui.palette): an entry of a palette category.
package com.bea.workshop.common.ui.palette.model;

public class PaletteItem
{
	private final String mId;
	private final String mLabel;
	private final Object mSmallIcon;
	private final Object mLargeIcon;
	private final String mCommandId;
	private String mHelpId;

	/**
	 * @param commandId the command a drop of the item on a text editor runs
	 */
	public PaletteItem(String id, String label, Object smallIcon, Object largeIcon, String commandId)
	{
		mId = id;
		mLabel = label;
		mSmallIcon = smallIcon;
		mLargeIcon = largeIcon;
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
}
