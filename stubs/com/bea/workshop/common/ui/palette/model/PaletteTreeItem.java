// Stand-in for the maker's palette tree item (com.bea.workshop.common.ui.palette): a node of a palette tree, wrapping a node of its model.
package com.bea.workshop.common.ui.palette.model;

public class PaletteTreeItem extends PaletteItem
{
	private final Object mModel;
	PaletteTree mTree;

	public PaletteTreeItem(Object model)
	{
		super(null, null, null, null, null);
		mModel = model;
	}

	public Object getModel()
	{
		return mModel;
	}

	/** The palette tree the item was listed by. */
	public PaletteTree getTree()
	{
		return mTree;
	}

	public String getLabel()
	{
		return mTree != null ? mTree.getText(this) : String.valueOf(mModel);
	}

	/** The command a drop of the node runs; a node without one cannot be dropped. */
	public void setDragCommandID(String commandId)
	{
		setCommandId(commandId);
	}

	public String getDragCommandID()
	{
		return getCommandId();
	}

	/** Two items of the same model node are the same node of the palette. */
	public boolean equals(Object o)
	{
		return o instanceof PaletteTreeItem && ((PaletteTreeItem)o).mModel == mModel;
	}

	public int hashCode()
	{
		return System.identityHashCode(mModel);
	}
}
