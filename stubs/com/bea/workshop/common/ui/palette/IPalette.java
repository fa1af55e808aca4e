// Stand-in for the maker's palette (com.bea.workshop.common.ui.palette): what a contributor sees of the palette that shows it.
package com.bea.workshop.common.ui.palette;

import org.eclipse.ui.IWorkbenchPart;

public interface IPalette
{
	/** The editor the palette shows the contributions for. */
	IWorkbenchPart getActiveEditor();

	/** Asks every contributor again for its categories and shows them. */
	void refresh();
}
