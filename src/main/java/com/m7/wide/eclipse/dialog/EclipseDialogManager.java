/*
 * Implements the DialogManager calls on top of Eclipse: text input, file, folder and color
 * choosers, Java type selection and creation wizards, license prompts, and hosting of WideDialog
 * instances in SWT shells. The choosers take their parent from getActiveShell. While a WideDialog
 * is shown through preShowDialog, that is the dialog's shell, so nested choosers open over it;
 * otherwise it is the display's active shell. preShowDialog stores the hosting EclipseDialog as
 * the WideDialog's environment data, and preDisposeDialog and updateDialogSize read it back, so it
 * has to run first. Subclasses decide how the type-search scope is built from a project.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.util.OSUtil;
import com.m7.util.TypeInfo;
import com.m7.wide.LogMgr;
import com.m7.wide.dialog.DialogManager;
import com.m7.wide.dialog.InputStringValidator;
import com.m7.wide.dialog.WideDialog;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;

import javax.swing.filechooser.FileFilter;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.core.search.JavaSearchScope;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

abstract public class EclipseDialogManager implements DialogManager
{
    /**
     * Shell of the WideDialog being shown by preShowDialog; it is set only for the span of that
     * call and restored in its finally block.
     */
    private Shell mActiveShell;

    /**
     * Must run on the SWT UI thread, where Display.getCurrent() is non-null; a stored shell that
     * has been disposed is skipped in favour of the display's active shell.
     */
    protected Shell getActiveShell()
    {
        if (mActiveShell != null && !mActiveShell.isDisposed())
        {
            return mActiveShell;
        }
        return Display.getCurrent().getActiveShell();
    }

    /**
     * Returns the entered text, or null on cancel. The wrapper treats an empty field as invalid,
     * so OK stays disabled until something is typed; after that the given validator, if any,
     * decides.
     */
    public String inputString(String title, String message, String initialValue, InputStringValidator validator)
    {
        IInputValidator eclipseValidator = new InputValidatorWrapper(validator);
        InputDialog dialog = new InputDialog(getActiveShell(), title, message, initialValue, eclipseValidator);
        if (dialog.open() == Window.OK)
        {
            return dialog.getValue();
        }
        return null;
    }

    
    /**
     * Delegates to a fresh FileChooser; the previous selection is remembered in FileChooser's
     * static state, not in this manager.
     */
    public File chooseFile(File initialDir, FileFilter filter, URL[] rootUrls, String label)
    {
        return new FileChooser().chooseFile(initialDir, filter, rootUrls, getActiveShell(), label);
    }

    
    /**
     * With rootUrls the choice is made in the workspace tree, otherwise in the native folder
     * dialog.
     */
    public File chooseFolder(File initialDir, URL[] rootUrls, String label)
    {
        return new FileChooser().chooseFolder(initialDir, rootUrls, getActiveShell(), label);
    }

    /**
     * Native file dialog; both arguments are optional, and null is returned when the user cancels.
     */
    public File openFileDialog(String fileName, String [] filterExtensions)
    {
    	FileDialog dialog = new FileDialog(getActiveShell());
    	if(fileName != null)
    	{
    		dialog.setFileName(fileName);
    	}
    	if (filterExtensions != null) 
    	{
    		dialog.setFilterExtensions(filterExtensions);
    	}
    	String path = dialog.open();
    	if (path != null)
    	{
    		return new File(path);
    	}
    	return null;
    	
    }

    /**
     * Opens a modal component, such as a SWT directory dialog, between the plugin's
     * enterModal and exitModal calls.
     * @param dialog
     * @return the result of the {@link DirectoryDialog#open()} method
     */
    public static String openModal(DirectoryDialog dialog)
    {
        Plugin.getDefault().enterModal();
        // The finally block pairs exitModal with enterModal even when open throws.
        try
        {
            return dialog.open();
        }
        finally
        {
            Plugin.getDefault().exitModal();
        }
    }
    
    
    /**
     * A null title falls back to the localized colorChooser.title text. AWT and SWT colours are
     * converted through their red, green and blue parts only, so the returned Color is opaque;
     * null means the dialog was cancelled.
     */
    public Color chooseColor(Color initialColor, String title)
    {
    	if (title == null)
        {
            title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"colorChooser.title");
        }
        ColorDialog dlg = new ColorDialog(getActiveShell());
        if (initialColor != null)
        {
            RGB rgb = new RGB(initialColor.getRed(), initialColor.getGreen(), initialColor.getBlue());
            dlg.setRGB(rgb);
        }
        dlg.setText(title);
        RGB newRgb = dlg.open();
        if (newRgb != null)
        {
            return new Color(newRgb.red, newRgb.green, newRgb.blue);
        }
        return null;
    }
    
    
    /**
     * A null for either supertype defaults to java.lang.Object. On OK the returned TypeInfo
     * carries the name, superclass and interfaces entered in the wizard, and its realizeType runs
     * the wizard's finishPage when the caller invokes it. Cancelling returns null.
     */
    public TypeInfo chooseNewType(WebApp webApp, String initialSupertype, String assignableSupertype, String[] interfaces, String title)
    {
    	IProject project = webApp.getProject().getEclipseProject();        
        if(initialSupertype == null)
        {
        	initialSupertype = Object.class.getName();
        }
        if(assignableSupertype == null)
        {
        	assignableSupertype = Object.class.getName();
        }

        final NewClassWizardPage newClassWizardPage = new NewClassWizardPage();
		final NewClassWizard newClassWizard = new NewClassWizard(newClassWizardPage);
		// Seeds the wizard with the web app's project as its current selection.
		newClassWizard.init(Plugin.getDefault().getWorkbench(), new StructuredSelection(project));
		
		newClassWizard.setInitSuperClass(initialSupertype);
		newClassWizard.setSuperClass(assignableSupertype, ((assignableSupertype != null) ? true : false));
		Shell parent = getActiveShell();
        final WizardDialog dialog = new WizardDialog(parent, newClassWizard);
        dialog.create();
        
        dialog.open();
        if (dialog.getReturnCode() == Window.OK)
        {
        	String newTypeName = newClassWizard.getFullyQualfiedName();
        	String selectedSuperType = newClassWizard.getSuperClass();
        	String[] selectedInterafces = newClassWizard.getInterfaces();
        	
        	TypeInfo newTypeInfo = new TypeInfo(newTypeName, selectedSuperType, selectedInterafces)
        	{
        		public void realizeType() throws Exception
        		{
        			newClassWizard.finishPage();
        		}
        	};
            return newTypeInfo;
        }
        return null;
    }
    
    
    /**
     * Fills the scope from the given Java project; chooseType passes a new, empty visitedProjects
     * set on each call.
     */
    abstract protected void addToJavaSearchScope(JavaSearchScope scope, IJavaProject javaProject, HashSet visitedProjects) throws JavaModelException;

    /**
     * Searches the web app's project scope, or the whole workspace when webApp is null. Returns
     * the dotted name of the single selected type, or null on cancel, an empty result or a
     * JavaModelException.
     */
    public String chooseType(WebApp webApp, String initialType, String title, int style)
    {
        if (title == null)
        {
            title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"typeChooser.title");
        }

        JavaSearchScope scope = null;
        if (webApp != null)
        {
            try
            {
                // Once constructed, the scope is used even if filling it throws later. An
                // exception in addToJavaSearchScope therefore leaves a partly filled scope, not
                // the workspace scope.
                scope = new JavaSearchScope(false);     
                HashSet visitedProjects = new HashSet(2);
                IProject project = webApp.getProject().getEclipseProject();
                IJavaProject javaProject = Util.getJavaProject(project);
                addToJavaSearchScope(scope, javaProject, visitedProjects);
            }
            catch (Exception e1)
            {
                LogMgr.getUnhandledExceptionLogger().error("chooseType JavaSearchScope error:",e1);
            }
        }

        try
        {
        	Shell parent = getActiveShell();
        	int eclipseStyle = 0;
        	// Style bit 1 selects classes, bit 2 selects interfaces
        	if ((style & DialogManager.CONSIDER_CLASSES) != 0) eclipseStyle |= IJavaElementSearchConstants.CONSIDER_CLASSES;
        	// For example, a style with both DialogManager bits set yields CONSIDER_CLASSES |
        	// CONSIDER_INTERFACES; with neither bit set, eclipseStyle stays 0.
        	if ((style & DialogManager.CONSIDER_INTERFACES) != 0) eclipseStyle |= IJavaElementSearchConstants.CONSIDER_INTERFACES;
            // The false argument turns off multiple selection, and initialType becomes the
            // dialog's initial filter text.
            SelectionDialog dialog = JavaUI.createTypeDialog(
                    parent, 
                    new ProgressMonitorDialog(parent),
                    (scope != null) ? scope : SearchEngine.createWorkspaceScope(),
                    eclipseStyle, 
                    false,
                    initialType);
            dialog.setTitle(title);
            if (dialog.open() == Window.CANCEL)
            {
                return null;
            }
            Object[] types = dialog.getResult();
            if (types == null || types.length == 0)
            {
                return null;
            }

            IType type = (IType)types[0];
            // The '.' separator joins nested type names, so an inner class comes back as
            // Outer.Inner rather than Outer$Inner.
            return type.getFullyQualifiedName('.');
        }
        catch (JavaModelException e)
        {
            return null;
        }
  }

    /**
     * Hosts the WideDialog in a new EclipseDialog parented to the current active shell and opens
     * it. Every path returns false, including the logged error path.
     */
    public boolean preShowDialog(WideDialog dialog)
	{
		Shell saveShell = getActiveShell();
		// While this dialog is showing, dialogs opened through this manager (e.g. by chooseColor)
		// use this dialog's shell as their parent.
		Object key = null;
		try
		{
			final EclipseDialog eclipseDlg = new EclipseDialog(saveShell, dialog);
			mActiveShell = eclipseDlg.getShell();
			// preDisposeDialog and updateDialogSize find the host through this environment data.
			dialog.setEnvData(eclipseDlg);
			// On Linux a modal dialog also enters Swing modality, and the key is released in
			// finally. Focus first goes back to the parent shell; a one-shot listener then moves
			// activation and focus to the dialog shell once the parent is activated.
			if (OSUtil.isLinux())
			{
				if (dialog.isModal())
				{
					key = Plugin.enterSwingModal();
				}
				// Give the focus back to the parent shell first.
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run()
					{
						if (saveShell != null)
						{
							saveShell.setFocus();
						}
					}
				});
				
				if (saveShell != null) saveShell.addShellListener(new ShellAdapter()
				{
					public void shellActivated(ShellEvent e)
					{
						// Removing the listener first makes this a single handover per shown
						// dialog.
						saveShell.removeShellListener(this);
						// Once the parent is active, activate and focus the dialog's shell.
						Display.getDefault().asyncExec(new Runnable() 
						{
							public void run()
							{
								Shell dialogShell = eclipseDlg.getShell();
								if (dialogShell != null)
								{
									dialogShell.setActive();
									dialogShell.setFocus();
								}
							}
						});
					}
				});
            }
			
            eclipseDlg.open();
        }
        catch (Throwable e)
        {
            LogMgr.getUnhandledExceptionLogger().error("preShowDialog error:",e);
            return false;
        }
        finally
        {
            // Restoring the saved shell lets later dialogs use the previous parent again once this
            // dialog's open call returns.
            mActiveShell = saveShell;
            if (key != null)
            {
                Plugin.exitSwingModal(key);
            }
        }
        return false;
    }
	
	public void preDisposeDialog(WideDialog dialog)
	{
		// Closes the Eclipse dialog that hosts this dialog.
		EclipseDialog eclipseDlg = (EclipseDialog) dialog.getEnvData();
		// Relies on preShowDialog having stored the EclipseDialog; the assert checks this only
		// when assertions are enabled.
		assert eclipseDlg != null;
		eclipseDlg.close();
	}

	public void preHideDialog(WideDialog dialog)
	{
		// Nothing to do
	}
	
	public void updateDialogSize(WideDialog dialog, int width, int height)
	{
		// Before preShowDialog, or once the host shell is gone, only the WideDialog's own size
		// changes.
		dialog.setSize(width, height);
		EclipseDialog eclipseDlg = (EclipseDialog)dialog.getEnvData();
		if (eclipseDlg != null && eclipseDlg.getShell() != null)
		{
			eclipseDlg.getShell().setSize(width, height);
		}
	}
	
	public boolean acceptLicense(String title, String description, String licenseURL)
	{
		try
		{
			// A failure to open the license URL is logged and counts as not agreeing.
			return LicenseAcceptanceDialog.promptForLicense(getActiveShell(), title, description, licenseURL);
		}
		catch (IOException e)
		{
			LogMgr.getUnhandledExceptionLogger().error("WsLibraryJarsPage.promptLicense", e);
			return false;
		}
	}
}
