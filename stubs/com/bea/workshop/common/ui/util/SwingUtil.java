// Stand-in for the maker's Swing set-up helper (com.bea.workshop.common): prepares Swing for use inside SWT.
package com.bea.workshop.common.ui.util;

import javax.swing.UIManager;

public class SwingUtil
{
	/**
	 * Sets the system look and feel, so that the Swing panes match the workbench around them.
	 */
	public static void initializeSwingEnvironment()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// the default look and feel stays
		}
	}
}
