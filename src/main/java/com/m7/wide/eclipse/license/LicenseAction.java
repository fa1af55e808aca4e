/*
 * Workbench action that shows the product's license state and lets the user act on it. For one
 * fixed product id it only opens a license web page in the external browser. Otherwise it shows
 * LicenseStatusDialog and, when that closes with OK, reports the outcome through LicenseUIManager.
 * License validity is checked before and after the dialog, so a restart is offered only when a
 * valid license newly appears.
 */
package com.m7.wide.eclipse.license;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.license.ui.LicenseStatusDialog;
import com.m7.wide.eclipse.license.ui.LicenseUIManager;
import com.m7.wide.license.ActivatedStatus;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.TrialStatus;

import java.net.URL;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class LicenseAction extends Action implements IWorkbenchWindowActionDelegate {
	/**
	 * Set by init; when null, run uses the shell of the active workbench window.
	 */
	private IWorkbenchWindow mWindow;
	
	public void dispose() { }

	public void init(IWorkbenchWindow window) {
		mWindow = window;
	}

	/**
	 * Delegate entry point; forwards to run() so menu and direct invocation share one path.
	 */
	public void run(IAction action) {
    	run();
    }
    
	public void selectionChanged(IAction action, ISelection selection) {
		
	}
	
    public void run() {
    	if(Plugin.getDefault().skipLicenseStatusDialog()) {
    		return;
    	}
    	// The URL comes from the licenseHref property of the feature found by getWorkshopFeature;
    	// any failure there or in the browser is only logged.
    	if(Master.getProdId().equals("0006")) {
    		try {
    			IBundleGroup workshopFeature = getWorkshopFeature();
    			URL licenseUrl = new URL(workshopFeature.getProperty("licenseHref"));
    			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
    			support.getExternalBrowser().openURL(licenseUrl);
    	    } catch(Exception e) {
    	    	LogMgr.getUnhandledExceptionLogger().error(e);
    	    }
    		return;
        }
    	
   		Shell shell = (mWindow != null) ? mWindow.getShell() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    	LicenseStatus status = LicenseUIManager.getCurrentLicenseStatus();
    	// Activated and trial statuses both count as valid; any other status counts as invalid.
    	boolean hasValidLicense = (status instanceof ActivatedStatus || status instanceof TrialStatus);
		LicenseStatusDialog dialog = new LicenseStatusDialog(shell, status);
		int code = dialog.open();
		// Cancel or close ends here, with no message and no restart check.
		if(code != Window.OK) {
			return;
		}
		LicenseException exception = dialog.getLicenseException();
		if(exception != null) {
			// A connection failure reopens activation with the values the user entered, so they
			// can retry.
			if(exception.isConnectionException()) {
				LicenseUIManager.showActivateLicenseDailog(shell, 
						dialog.getOrderId(), 
						dialog.getSerialNumber(), 
						dialog.getRequest(),
						dialog.getLicense(),
						dialog.isActivate());
			} 
			else {
				LicenseUIManager.showLicenseError(shell, exception);
			}
		}
		else {
			LicenseUIManager.showActivatedMessage(shell, dialog.isActivate());
		}
		
		LicenseStatus newStatus = LicenseUIManager.getCurrentLicenseStatus();
		boolean hasNewValidLicense = (newStatus instanceof ActivatedStatus || newStatus instanceof TrialStatus);
		
		// if a valid license was not previously present 
		// and now one is, ask the user to relaunch the Wide
		// so that all of the Wide is initialized with the correct
		// license
		if(hasNewValidLicense && !hasValidLicense) {
			LicenseUIManager.restartEclipse(shell, true);
		}
	}
    
	/**
	 * Returns the first bundle group, across all providers, whose identifier matches a fixed
	 * feature id. It throws if none matches, and run's catch logs that.
	 */
	IBundleGroup getWorkshopFeature() throws Exception {
		IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
		if(providers != null) {
			for(int i = 0; i < providers.length; i++) {
				IBundleGroup[] groups = providers[i].getBundleGroups();
				for(int j = 0; j < groups.length; j++) {
					if("com.bea.workshop.product.wl.feature".equals(groups[j].getIdentifier())) {
						return groups[j];
					}
				}
			}
		}
		throw new Exception("Cannot find Workshop feature");		
	}
}
