package com.m7.wide.dialog;

import com.m7.util.TypeInfo;
import com.m7.wide.RunnableWithProgress;
import com.m7.wide.webapp.WebApp;

import java.awt.Color;
import java.io.File;
import java.net.URL;

import javax.swing.filechooser.FileFilter;

/**
 * WideDialog routes its show, hide, dispose and resize calls through the current environment's
 * manager, so implementations control every dialog's lifecycle.
 */
public interface DialogManager
{
	/**
	 * These values for chooseType's considerWhat act as bits: CONSIDER_TYPES is CONSIDER_CLASSES |
	 * CONSIDER_INTERFACES (1 | 2 = 3).
	 */
	public static final int CONSIDER_CLASSES = 1;
	public static final int CONSIDER_INTERFACES = 2;
	public static final int CONSIDER_TYPES = 3;
	
	public Color chooseColor(Color initialColor, String title);
	
	public File chooseFile(File initialDir, FileFilter validFileFilter,
		URL[] classpath, String rootPkgName);
	
	public File chooseFolder(File initialDir, URL[] rootUrls, String rootPkgName);

	/**
	 * The validator rejects entered text by returning an error message; a null return accepts it.
	 */
	public String inputString (String title, String promptMessage,
		String initialValue,
		InputStringValidator validator);
	
	public TypeInfo chooseNewType (WebApp webApp,
		String initialType, String requiredSuperType,
		String[] requiredInterfaces, String title);
	
	public String chooseType(WebApp webApp, String initialType,
		String title, int considerWhat);

	/**
	 * In the Swing manager, a null directory or extension array means no starting folder or no
	 * filter.
	 */
	public File openFileDialog(String initialDir, String[] extensions);

	public boolean acceptLicense(String title,
		String licenseText, String licenseURL);
	
	/**
	 * Implementations should do whatever necessary (if anything) for showing the
	 * dialog
	 * @param dialog
	 * @return true if <code>super.show()</code> should be called, false if not
	 */
	public boolean preShowDialog(WideDialog dialog);
	
	/**
	 * Implementations should do whatever necessary (if anything) before the
	 * dialog is hidden
	 */
	public void preHideDialog(WideDialog dialog);
	
	/**
	 * Implementations should do whatever necessary (if anything) for disposing
	 * of the dialog
	 */
	public void preDisposeDialog(WideDialog dialog);
	
	/**
	 * Sets the size of the dialog.
	 */
	public void updateDialogSize(WideDialog dialog, int width, int height);
	
	public void runInProgressDialog(RunnableWithProgress runnable);
}
