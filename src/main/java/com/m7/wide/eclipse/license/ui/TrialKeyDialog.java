/*
 * Asks for a pasted activation key to register or extend a trial. A verify listener rejects
 * inserted text that Master.isValidActivateText refuses, and a modify listener enables OK only
 * while the box is non-empty. okPressed checks the whole text, activates it, requires a trial
 * license for the current product and updates the trial expiry. It then shows either a
 * trial-status dialog or an error before closing. The type given to the constructor is the link
 * anchor from the status dialog and only affects the description.
 */
package com.m7.wide.eclipse.license.ui;

import com.m7.swing.resources.ResourceKeys;
import com.m7.util.ObjectUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.license.html.HtmlTitleAreaDialog;
import com.m7.wide.license.License;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.TrialStatus;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TrialKeyDialog extends TitleAreaDialog {
    
    /**
     * Only "TrialKeyExtend" produces a description; other values leave the description label
     * empty.
     */
    private String mType;
    private Text mKey;
    
    public TrialKeyDialog(Shell parentShell, String type) {
        super(parentShell);
        mType = type;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // The whole text is checked again because the verify listener sees only each inserted
        // piece.
        boolean isValid = Master.isValidActivateText(mKey.getText());
        if (!isValid)
        {
            LicenseUIManager.showLicenseError(getShell(), NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O152"));
            return;
        }
        
        try {
            License license = Master.activateLicense(mKey.getText());
            // A key that activates a non-trial license, or a license for another product, is
            // rejected with the same message as invalid text, and the dialog stays open.
            if (!license.isTrial() || !ObjectUtil.equalObjects(license.getProductID(), LicenseUIManager.getProdId())) {
                LicenseUIManager.showLicenseError(getShell(), NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O152"));
                return;
            }
            LicenseUIManager.updateTrialLicenseExpireDate();
        }
        catch (LicenseException e) {
            LicenseUIManager.showLicenseError(getShell(), e);
            return;
        }
        // Status is read again after activation. A trial status shows the days left until its
        // expiration date in an HTML dialog; any other status shows an error. In both cases this
        // dialog then closes with OK.
        LicenseStatus status = LicenseUIManager.getCurrentLicenseStatus();
        if (status instanceof TrialStatus) {
            String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O8");
            String message = LicenseUIManager.getStatusMessage(status);
            long days = LicenseUIManager.getDays(((TrialStatus)status).getExpirationDate());
            String statusText = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O160", Long.toString(days)); 

            Image image = ImageDescriptor.createFromURL(LicenseUIManager.getWizardImageUrl()).createImage();
            HtmlTitleAreaDialog d = new HtmlTitleAreaDialog(getShell(), title, message, image, statusText);
            d.open();
        }
        else {
            String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O9");
            String message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O161");
            MessageDialog.openError(getShell(), title, message);
        }

        super.okPressed();
    }//okPressed
    
    /**
     * For "TrialKeyExtend" the description includes the trial email from the install properties;
     * otherwise it returns null.
     */
    protected String getDescription() {
        if ("TrialKeyExtend".equals(mType)) {
            Properties props = Master.getInstallProperties();
            String email = Master.getTrialEmail(props);

            return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O154", email);
        }
            
        return null;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent = (Composite)super.createDialogArea(parent);

        String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O8");
        String message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O153");

        getShell().setText(title);
        setTitle(title);
        setMessage(message);
        final Image mTitleImage = ImageDescriptor.createFromURL(LicenseUIManager.getWizardImageUrl()).createImage();
        setTitleImage(mTitleImage);

        // Two-column grid: the description spans both columns, and the key label sits beside the
        // key box.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setFont(parent.getFont());

        Label label = new Label(composite, SWT.WRAP);
        String description = getDescription();
        if (description != null) {
            label.setText(description);
        }
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        // Fixes the wrapping width at 80 characters so a long description wraps instead of
        // widening the dialog.
        gd.widthHint = convertWidthInCharsToPixels(80);
        label.setLayoutData(gd);
        
        label = new Label(composite, SWT.NONE);
        label.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O150"));
        gd = new GridData();
        label.setLayoutData(gd);
        
        // Multi-line wrapping box sized to 80 by 6 characters for a pasted key.
        mKey = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL );
        gd.widthHint = convertWidthInCharsToPixels(80);
        gd.heightHint = convertHeightInCharsToPixels(6);
        mKey.setLayoutData(gd);
        // The check is on the inserted text (e.text), not the resulting text; setting doit to
        // false drops the insertion. The error message appears only when the current text is also
        // invalid.
        mKey.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                String oldText = mKey.getText();
                if (!Master.isValidActivateText(e.text)) {
                    e.doit = false;
                    if (!Master.isValidActivateText(oldText)) {
                        setErrorMessage(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O152"));
                    }
                }
            }
        });    
        // Any accepted change clears the error, and OK is enabled only while the box holds at
        // least one character.
        mKey.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setErrorMessage(null);
                getButton(IDialogConstants.OK_ID).setEnabled(mKey.getText().length() > 0);
            }
        });    

        return composite;
    }//createDialogArea
}
