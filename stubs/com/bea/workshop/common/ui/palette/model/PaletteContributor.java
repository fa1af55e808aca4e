// Stand-in for the maker's palette contributor (com.bea.workshop.common.ui.palette): gives the categories of one palette page.
package com.bea.workshop.common.ui.palette.model;

import com.bea.workshop.common.ui.palette.IPalette;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;

public abstract class PaletteContributor
{
	private final String mId;

	protected final IPalette _palette;

	public PaletteContributor(String id, IPalette palette)
	{
		mId = id;
		_palette = palette;
	}

	public String getId()
	{
		return mId;
	}

	/** The categories, with their items, that the palette shows for its editor. */
	public abstract List<PaletteCategory> getContributions();

	/** Adds the entries of the context menu of an item or tree node of this contributor. */
	public void fillContextMenu(IMenuManager menu, Object selectedModel)
	{
	}

	/** Adds the entries of the palette view's menu. */
	public void fillPullDownMenu(IMenuManager menu)
	{
	}

	/** Called with the item or tree node the user selects in the palette. */
	public void selectionChanged(Object model)
	{
	}

	/** Called when the palette page of the editor closes. */
	public void dispose()
	{
	}
}
