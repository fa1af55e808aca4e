// Stand-in for the maker's dialog service (com.bea.workshop.common): shows messages in the workbench window.
package com.bea.workshop.common.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DialogService
{
	/** Opens an error dialog over the active shell, on the UI thread. */
	public static void showErrorDialog(final String message)
	{
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", message);
			}
		});
	}
}
