/*
 * Shows a license page in an embedded browser and asks the user to agree or disagree.
 * promptForLicense first opens and closes a stream on the URL, so an unreachable URL becomes an
 * IOException before any dialog appears. It then opens the dialog, blocking, and returns true only
 * for the agree button. While the page loads, a progress monitor is the top control of a stack
 * layout; when loading completes, the browser replaces it and the agree button is enabled.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LicenseAcceptanceDialog extends IconAndMessageDialog
{
	private String title;
	private String description;
	private String licenseURL;
	/**
	 * Created disabled in createButtonBar and enabled by the browser's completed event, so the
	 * user cannot agree before the page has loaded.
	 */
	private Button agreeButton = null;
	
	protected LicenseAcceptanceDialog(Shell parent, String title, String description, String licenseURL)
	{
		super(parent);
		this.title = title;
		this.description = description;
		this.licenseURL = licenseURL;
	}
	
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(title);
		// Clears the shell's icon after the superclass configuration.
		shell.setImage(null);
	}
	
	protected Control createButtonBar(Composite parent)
	{
		Composite buttonBar = new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		// Starts at zero columns because each createButton call adds one, which leaves one column
		// per button.
		layout.numColumns= 0;
		layout.makeColumnsEqualWidth= true;
		buttonBar.setLayout(layout);
		GridData gd= new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonBar.setLayoutData(gd);
		
		// Ids 0 and 1 are the JFace OK and Cancel ids, so agree closes with OK and disagree with
		// Cancel; promptForLicense reads that return code.
		agreeButton = createButton(buttonBar, 0, NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),"license.agree"), false);
		agreeButton.setEnabled(false);
		createButton(buttonBar, 1, NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),"license.disagree"), false);
		
		return buttonBar;
	}
	
	protected Control createContents(Composite parent)
	{
	    Composite composite = new Composite(parent, SWT.NONE);
	    
	    GridLayout layout = new GridLayout();
	    composite.setLayout(layout);
	    GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
	    gd.widthHint = 500;	// good guess.
	    composite.setLayoutData(gd);
	    
	    Label licenseText = new Label(composite, SWT.WRAP);
	    gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
	    licenseText.setLayoutData(gd);
	    licenseText.setText(description);
	    
	    Composite licenseTextComposite = new Composite(composite, SWT.NONE);
	    StackLayout stackLayout = new StackLayout();
	    licenseTextComposite.setLayout(stackLayout);
	    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gd.heightHint = 400;	// good guess.
	    licenseTextComposite.setLayoutData(gd);
	    
	    Composite monitorComposite = new Composite(licenseTextComposite, SWT.NONE);
	    monitorComposite.setLayout(new GridLayout());
	    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gd.heightHint = 400;	// good guess.
	    monitorComposite.setLayoutData(gd);
	    
	    final ProgressMonitorPart monitor = new ProgressMonitorPart(monitorComposite, new GridLayout());
	    gd = new GridData(SWT.FILL, SWT.BOTTOM, true, true);
	    monitor.setLayoutData(gd);
	    monitor.beginTask(title, 100);
	    
	    // The monitor shows first; the browser joins the same stack but stays hidden until loading
	    // completes.
	    stackLayout.topControl = monitorComposite;
        
	    final Browser browser = new Browser(licenseTextComposite, SWT.BORDER);
	    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	    browser.setUrl(licenseURL);
	    browser.setLayoutData(gd);
	    browser.addProgressListener(new ProgressListener()
		{
			public void changed(ProgressEvent event)
			{
				if(event.total != 0)
				{
				    // Scales the browser's progress to the 100 units begun above; for example,
				    // current 30 of total 120 passes 25. A zero total is skipped so there is no
				    // division by zero.
				    monitor.internalWorked(event.current * 100 / event.total);
				}
			}
			public void completed(ProgressEvent event)
			{
			    monitor.done();
			    stackLayout.topControl = browser;
			    agreeButton.setEnabled(true);
			    // StackLayout shows a new top control only after the composite is laid out again.
			    licenseTextComposite.layout();
			}
			});
	    
	    // createContents builds the button bar itself, inside the same composite and below the
	    // browser.
	    createButtonBar(composite);
	    
	    return composite;
	}
	
	protected Image getImage()
	{
		return getInfoImage();
	}

	public static boolean promptForLicense(Shell parent, String title, String description, String licenseURL) throws IOException
	{
		boolean agreedToLicense = false;
		LicenseAcceptanceDialog dialog = null;
		InputStream is = null;
	    try
	    {
	    	// The stream is opened only to prove the URL is reachable and is closed at once in
	    	// finally. Any failure, including a malformed URL, is reported as an IOException with
	    	// a localized message.
	    	URL urlObj = new URL(licenseURL);
	    	is = urlObj.openStream();
	    	dialog = new LicenseAcceptanceDialog(parent, title, description, licenseURL);
	    	dialog.setBlockOnOpen(true);
		}
	    catch (Exception e)
		{
	    	throw new IOException(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),"license.error.open"));
		}
	    finally
	    {
	    	if(is != null)
	    	{
	    	    try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    //Nothing to do.
                }
	    	}
	    }

	    // Show the dialog.
	    if(dialog != null)
	    {
		    // Blocks until the dialog closes, because setBlockOnOpen(true) was set above.
		    dialog.open();
		    if(dialog.getReturnCode() == LicenseAcceptanceDialog.OK)
		    {
		    	agreedToLicense = true;
		    }
	    }
	    return agreedToLicense;
	}
	
	public boolean close()
	{
		// Disposes the agree button and clears the field before the normal close.
		if(agreeButton != null)
		{
			agreeButton.dispose();
			agreeButton = null;
		}
		return super.close();
	}
}
