package com.m7.wide.dialog;

import com.m7.util.ExtensionFileFilter;
import com.m7.util.TypeInfo;
import com.m7.wide.RunnableWithProgress;
import com.m7.wide.webapp.WebApp;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Basic implementation of DialogManager; uses Swing dialogs
 */
public class SwingDialogManager implements DialogManager
{
	/**
	 * Pops up a dialog box prompting the user to enter a string.
	 * Returns null if an empty string was entered, otherwise returns the
	 * dialog's input value
	 * @param label Label to identify the field into which the new string is
	 * entered
	 */
	public String inputString(String title, String label, String initialValue,
		InputStringValidator validator)
	{
		// The typed text is read back only when the pane was closed with Yes.
		JOptionPane inputPane = new JOptionPane(label, JOptionPane.PLAIN_MESSAGE,
		JOptionPane.YES_NO_OPTION, null, null, initialValue);
		inputPane.setWantsInput(true);
		final JDialog dialog = inputPane.createDialog(null, title);
		dialog.setVisible(true);
		// The text is read after the modal dialog closes.
		Object selected = inputPane.getValue();
		String inputStr = null;
		if ((selected instanceof Integer)
			&& (((Integer) selected).intValue() == JOptionPane.YES_OPTION))
		{
			inputStr = (String) inputPane.getInputValue();
		}
		
		if ((inputStr != null) && (inputStr.length() == 0))
		{
			inputStr = null;
		}
		
		dialog.dispose();
		
		return inputStr;
	}
	
	public Color chooseColor(Color initialColor, String title)
	{
		// This returns null when the user cancels the chooser.
		return JColorChooser.showDialog(null, title, initialColor);
	}
	
	public File chooseFile(File initialDir, FileFilter validFileFilter,
		URL[] classPath, String rootPkgName)
	{
		assert false;
		return null;
	}
	
	public File openFileDialog(String initialDir, String[] initialExtension)
	{
		File startingDir = null;
		if (initialDir != null)
		{
			startingDir = new File(initialDir);
		}
		FileFilter fileFilter = null;
		if (initialExtension != null)
		{
			// Extensions are copied into a list for ExtensionFileFilter; a null array leaves the
			// filter null.
			List exts = new ArrayList(initialExtension.length);
			for (int i = 0; i < initialExtension.length; i++)
			{
				exts.add(initialExtension[i]);
			}
			fileFilter = new ExtensionFileFilter(exts, null);
		}
		return this.chooseFile(startingDir, fileFilter, null, null);
	}
	
	public TypeInfo chooseNewType(WebApp webApp, String initialType,
		String requiredSuperType, String[] requiredInterfaces, String title)
	{
		assert false;
		return null;
	}
	
	public String chooseType(WebApp webApp, String initialType,
		String title, int considerWhat)
	{
		assert false;
		return initialType;
	}
	
	public void runInProgressDialog(RunnableWithProgress runnable)
	{
		assert false;
	}
	
	/**
	 * This always lets the dialog show; the Swing manager needs no extra work before show, hide or
	 * dispose.
	 */
	public boolean preShowDialog(WideDialog dialog) { return true; }
	
	public void preDisposeDialog(WideDialog dialog) {}
	
	public void preHideDialog(WideDialog dialog) {}
	
	public void updateDialogSize(WideDialog dialog, int width, int height)
	{
		// The size is applied directly, with no adjustment by the manager.
		dialog.setSize(width, height);
	}
	
	public File chooseFolder(File initialDir, URL[] classPath, String rootPkgName)
	{
		assert false;
		return null;
	}
	
	public boolean acceptLicense(String title, String licenseText,
		String licenseURL)
	{
		assert false;
		return false;
	}
}
