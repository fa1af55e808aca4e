/*
 * Shows the current license status in an HTML title-area dialog and lets the user enter an order
 * ID and serial number to activate, or follow links to deactivate a license or register or extend
 * a trial. Each edit to either text field runs doValidation, which updates the error message and
 * the OK button. okPressed then copies the trimmed fields, checks their format, builds the
 * activation request and runs activation under a busy cursor before closing. Results are left in
 * fields (license, exception, request, activate flag) for the caller to read after the dialog
 * closes, and the "deactivate" link fills the same fields with the activate flag set to false.
 */
package com.m7.wide.eclipse.license.ui;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.license.html.HtmlTitleAreaDialog;
import com.m7.wide.license.ActivatedStatus;
import com.m7.wide.license.License;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.SubscriptionEndStatus;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseStatusDialog extends HtmlTitleAreaDialog {
    
    /**
     * Status the dialog was opened for. It decides which license pre-fills the fields, whether
     * they are read-only and whether an OK button is created.
     */
    LicenseStatus mStatus;
    
    private Text mOrderIdText;
    private Text mSerialNumberText;
    
    /**
     * Trimmed copies taken in okPressed, so they stay readable after the text widgets are gone;
     * activateLicense reads them through the getters.
     */
    private String mOrderId;
    private String mSerialNumber;
    
    /**
     * After deactivation this holds the license only if deactivation failed; after activation it
     * holds the new license only on success. Otherwise it stays null.
     */
    private License mLicense;
    private LicenseException mLicenseException;
    private String mRequest;
    /**
     * True after the OK path and false after the deactivate link, so the caller knows which
     * operation mRequest and mLicenseException belong to.
     */
    private boolean mActivate;
    
    /**
     * Chooses the Cancel button label in createButtonsForButtonBar, so it must be set before the
     * dialog is opened and its buttons are built.
     */
    private boolean mIsReminder;
    
    public LicenseStatusDialog(Shell parentShell, LicenseStatus status) {
        // Title, message, title image and HTML status text are all derived from the given status
        // through LicenseUIManager.
        super(parentShell,
              LicenseUIManager.getStatusTitle(status),
              LicenseUIManager.getStatusMessage(status),
              ImageDescriptor.createFromURL(LicenseUIManager.getWizardImageUrl()).createImage(),
              LicenseUIManager.getStatusText(status));
        
        mStatus = status;
    }
    
    /**
     * Reminder message will display a different button
     */
    public void setIsReminder(boolean isReminder) {
        mIsReminder = isReminder;
    }
    
    public boolean isReminder() {
        return mIsReminder;
    }
    
    public License getLicense() {
        return mLicense;
    }
    
    public LicenseException getLicenseException() {
        return mLicenseException;
    }
    
    public String getOrderId() {
        return mOrderId;
    }
    
    public String getSerialNumber() {
        return mSerialNumber;
    }
    
    public String getRequest() {
        return mRequest;
    }
    
    public boolean isActivate() {
        return mActivate;
    }
    
    private void setOkButtonEnabled(boolean enabled) {
        // Relies on the OK button existing, which createButtonsForButtonBar ensures only for a
        // status that is not activated.
        Button ok = getButton(IDialogConstants.OK_ID);
        ok.setEnabled(enabled);
    }
    
    /**
     * Checks only for empty fields, serial number first, so with both fields empty the
     * serial-number message is returned. Returns null when both hold text; format is checked later
     * in validateInput.
     */
    private String buildErrorMessage() {
        String orderId = mOrderIdText.getText().trim();
        String serialNumber = mSerialNumberText.getText().trim();
        
        if (serialNumber == null || serialNumber.length() == 0) {
            return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O74");
        }
        else if (orderId == null || orderId.length() == 0) {
            return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O73");
        }
        return null;
    }
    
    /**
     * Keeps the error message and the OK button in step: any message disables OK, and null clears
     * the message and enables it.
     */
    private void doValidation() {
        String msg = buildErrorMessage();
        setErrorMessage(msg);
        setOkButtonEnabled(msg == null);
    }
    
    /**
     * Stricter check run only when OK is pressed. The order ID must be a token, and the serial
     * number must be a token of exactly 34 characters that ends with the current product ID. For
     * example, "AB-12" passes the token test, while "AB_12" fails on the underscore.
     */
    private boolean validateInput() {
        String orderId = mOrderIdText.getText().trim();
        String serialNumber = mSerialNumberText.getText().trim();
        
        if (!isNmtoken(orderId)) {
            setErrorMessage(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O75"));
            return false;
        }
        if (!isNmtoken(serialNumber) || serialNumber.length() != 34) {
            setErrorMessage(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O76"));
            return false;
        }
        if (!serialNumber.endsWith(getProdId())) {
            setErrorMessage(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O77"));
            return false;
        }
        return true;
    }
    
    /**
     * Accepts letters, digits and '-' as judged by Character.isLetterOrDigit, so non-ASCII letters
     * also pass. An empty string returns true because the loop never runs.
     */
    protected boolean isNmtoken(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-')
                return false;
        }
        return true;
    }
    
    private String getProdId() {
        return LicenseUIManager.getProdId();
    }
    
    private boolean isActivated() {
        return (mStatus instanceof ActivatedStatus);
    }
    
    private License getActivatedLicense() {
        if (mStatus instanceof ActivatedStatus)
            return ((ActivatedStatus) mStatus).getLicense();
        else
            return null;
    }
    
    /**
     * Unlike getActivatedLicense, this also returns the license of a subscription-ended status; it
     * is used only to pre-fill the fields.
     */
    private License getKnownLicense() {
        if (mStatus instanceof ActivatedStatus)
            return ((ActivatedStatus) mStatus).getLicense();
        else if (mStatus instanceof SubscriptionEndStatus)
            return ((SubscriptionEndStatus) mStatus).getLicense();
        else
            return null;
    }
    
    /**
     * Looks up a license only when the install properties mark a trial. It returns the license of
     * an activated or subscription-ended current status for the product, else null, and is the
     * last fallback for pre-filling.
     */
    private License getNonTrialLicense() {
        Properties props = Master.getInstallProperties();
        if (Master.isTrial(props)) {
            String prodId = Master.getProdId();
            LicenseStatus status = LicenseMgr.getCurrentLicenseStatus(prodId);
            if (status instanceof ActivatedStatus)
                return ((ActivatedStatus) status).getLicense();
            if (status instanceof SubscriptionEndStatus)
                return ((SubscriptionEndStatus) status).getLicense();
        }
        
        return null;
    }
    
    @Override
    protected void linkClicked(String href) {
        // The anchor is the text after the first '#', or the whole href if there is none; for
        // example "page.html#deactivate" gives "deactivate".
        int index = href.indexOf('#');
        String anchor = (index < 0) ? href : href.substring(index+1);
        
        if ("deactivate".equals(anchor)) {
            boolean ok = deactivateLicense();
            mActivate = false;
            if (ok) {
                // Calls super.okPressed directly because this class's okPressed would start
                // activation instead of closing.
                super.okPressed();
            }
        }
        else if ("RegisterTrial".equals(anchor)) {
            RegisterDialog dialog = new RegisterDialog(getShell());
            int ret = dialog.open();
            if (ret == Window.OK) {
                // Closes this status dialog with the cancel code once the sub-dialog has finished
                // with OK.
                super.cancelPressed();
            }
        }
        else if ("TrialKeyOnlyRegister".equals(anchor)) {
            TrialKeyDialog dialog = new TrialKeyDialog(getShell(), anchor);
            int ret = dialog.open();
            if (ret == Window.OK) {
                super.cancelPressed();
            }
        }
        else if ("TrialKeyExtend".equals(anchor)) {
            // Tries the online extension first and asks for a trial key only if it succeeds. A
            // connection failure, the only exception requestExtendNow rethrows, falls back to the
            // offline request dialog.
            try {
                if (requestExtendNow()) {
                    TrialKeyDialog dialog = new TrialKeyDialog(getShell(), anchor);
                    int ret = dialog.open();
                    if (ret == Window.OK) {
                        super.cancelPressed();
                    }
                }
            }
            catch (LicenseException e) {
                String request = getExtendRequest();
                // A null request means getExtendRequest has already shown the error.
                if (request != null) {
                    ActivateTrialLicenseDialog d = new ActivateTrialLicenseDialog(getShell(), request, true);
                    int ret = d.open();
                    if (ret == Window.OK) {
                        super.cancelPressed();
                    }
                }
            }
        }
        else if ("TrialKeyOnlyExtend".equals(anchor)) {
            TrialKeyDialog dialog = new TrialKeyDialog(getShell(), anchor);
            int ret = dialog.open();
            if (ret == Window.OK) {
                super.cancelPressed();
            }
        }
        else {
            // Any other anchor is handled by the base dialog.
            super.linkClicked(href);
        }
    }
    
    private String getExtendRequest() {
        try {
            String prodId = LicenseUIManager.getProdId();
            String[] info = LicenseMgr.getProdInfo(prodId);
            
            String request = Master.getExtendTrialRequest(prodId, info[1], info[2]);
            return request;
        }
        catch (LicenseException e) {
            LicenseUIManager.showLicenseError(getShell(), e);
            return null;
        }
    }
    
    /**
     * Returns false after showing an error when the URL cannot be built or activation fails for
     * any reason other than a connection problem. Connection exceptions are rethrown so the caller
     * can switch to the offline path.
     */
    private boolean requestExtendNow() throws LicenseException {
        String prodId = LicenseUIManager.getProdId();
        String url;
        try {
            String[] info = LicenseMgr.getProdInfo(prodId);
            url = Master.getExtendTrialUrl(prodId, info[1], info[2]);
        }
        catch (LicenseException exception) {
            LicenseUIManager.showLicenseError(getShell(), exception);
            return false;
        }
        try {
            boolean success = Master.activateTrial(url, null, null);
            return success;
        }
        catch (LicenseException exception) {
            if (exception.isConnectionException()) {
                throw exception;
            }
            LicenseUIManager.showLicenseError(getShell(), exception);
            return false;
        }
    }
    
    /**
     * Clears earlier results and requires an activated status. The request is built before the
     * server call, so mRequest is available even if deactivation later fails. Returns true once
     * deactivation has been attempted; a failure is reported through mLicenseException, with
     * mLicense keeping the license.
     */
    private boolean deactivateLicense() {
        
        mLicense = null;
        mLicenseException = null;
        
        final License license = getActivatedLicense();
        if (license == null) {
            String message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O78");
            LicenseUIManager.showLicenseError(getShell(), message);
            return false;
        }
        
        try {
            mRequest = LicenseUIManager.buildDeactivationRequest(license);
        }
        catch (LicenseException e) {
            LicenseUIManager.showLicenseError(getShell(), e);
            return false;
        }
        
        Runnable runnable = new Runnable() {
            
            public void run() {
                try {
                    Master.deActivateLicense(license, null, null);
                    
                    mLicense = null;
                }
                catch (LicenseException e) {
                    mLicense = license;
                    mLicenseException = e;
                }
            }
            
        };
        // BusyIndicator.showWhile runs the runnable on the calling UI thread and returns when it
        // finishes, so the fields are set by the next line.
        BusyIndicator.showWhile(getShell().getDisplay(), runnable);
        
        return true;
    }
    
    
    /**
     * Reads the values okPressed stored and runs synchronously under a busy cursor. Exceptions are
     * stored rather than shown, and the method returns true either way, so callers must check
     * getLicenseException.
     */
    private boolean activateLicense() {
        
        mLicense = null;
        mLicenseException = null;
        
        Runnable runnable = new Runnable() {
            
            public void run() {
                try {
                    String orderId = getOrderId();
                    String serialNumber = getSerialNumber();
                    // The product is derived from the serial number; an unknown product or missing
                    // product info ends activation with the same resource message.
                    String prodId = LicenseUIManager.getProdIdFromSerialNumber(serialNumber);
                    if (prodId == null) {
                        throw new LicenseException(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O30"));
                    }
                    
                    String[] info = LicenseMgr.getProdInfo(prodId);
                    if (info == null) {
                        throw new LicenseException(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O30"));
                    }
                    String url = Master.getActivationUrl(info[0], info[1], info[2], orderId, serialNumber);
                    mLicense = Master.activateLicense(url, null, null);
                    
                    // notice changed trial status
                    Properties props = Master.getInstallProperties();
                    // Runs only after activateLicense returned, clearing the trial flag in the
                    // install properties.
                    Master.setTrial(props, false);
                    
                    // reset stored activation preferences
                    PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
                    // Clears two stored preferences and remembers the order ID and serial number
                    // for the next pre-fill, unless the order ID is literally "trial".
                    mgr.setString("NitroX.l.p.h", "");
                    mgr.setString("NitroX.l.p.p", "");
                    
                    if (!"trial".equals(orderId)) {
                        mgr.setString("NitroX.o.id", orderId);
                        mgr.setString("NitroX.s.nu", serialNumber);
                    }
                    
                    mgr.savePreferences();
                }
                catch (LicenseException e) {
                    mLicenseException = e;
                }
            }
        };
        
        BusyIndicator.showWhile(getShell().getDisplay(), runnable);
        
        return true;
    }
    
    @Override
    protected void createCustomArea(Composite composite) {
        // Pre-fill priority for both fields is: the license known from this status, then the
        // remembered preferences, then the non-trial lookup. A remembered serial number that does
        // not end with the current product ID is dropped, and the remembered order ID is loaded
        // only if the serial number is still non-null.
        License license = getKnownLicense();
        License nonTrialLicense = getNonTrialLicense();
        String serialNumber = null, orderId = null;
        
        PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
        serialNumber = mgr.getString("NitroX.s.nu");
        if (serialNumber != null && serialNumber.length() > 0) {
            if (!serialNumber.endsWith(getProdId()))
                serialNumber = null;
        }
        
        if (serialNumber != null){
            orderId = mgr.getString("NitroX.o.id");
        }
        
        Label label = new Label(composite, SWT.NONE);
        label.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O70"));
        GridData gd = new GridData();
        label.setLayoutData(gd);
        mOrderIdText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL );
        mOrderIdText.setLayoutData(gd);
        if (license != null)
            mOrderIdText.setText(license.getKey());
        else if (orderId != null && orderId.length() > 0)
            mOrderIdText.setText(orderId);
        else if (nonTrialLicense != null)
            mOrderIdText.setText(nonTrialLicense.getKey());
        // Read-only for an activated status, so the values shown always match the active license.
        mOrderIdText.setEditable(!isActivated());
        mOrderIdText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                doValidation();
            }//modifyText
        });  
        
        label = new Label(composite, SWT.NONE);
        label.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O71"));
        gd = new GridData();
        label.setLayoutData(gd);
        
        mSerialNumberText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL );
        mSerialNumberText.setLayoutData(gd);
        if (license != null)
            mSerialNumberText.setText(license.getSerialNumber());
        else if (serialNumber != null && serialNumber.length() > 0)
            mSerialNumberText.setText(serialNumber);
        else if (nonTrialLicense != null)
            mSerialNumberText.setText(nonTrialLicense.getSerialNumber());
        mSerialNumberText.setEditable(!isActivated());
        mSerialNumberText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                doValidation();
            }//modifyText
        });  
    }
    
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        boolean isDefault = true;
        
        // The OK button exists only for a status that is not activated. Its initial state comes
        // from the pre-filled fields, so the text fields must already have been created.
        if (!isActivated()) {
            Button ok = createButton(parent, IDialogConstants.OK_ID, NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O80"), isDefault);
            isDefault = false;
            
            //enable button if input is valid
            String msg = buildErrorMessage();
            
            ok.setEnabled((msg == null));
        }
        
        // Without an OK button, Cancel becomes the default button.
        String key = isReminder() ? "O82" : "O81";
        createButton(parent,
                IDialogConstants.CANCEL_ID,
                NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), key),
                isDefault);
        
    }
    
    
    //Handle the OK button
    @Override
    protected void okPressed() {
        
        // A format error keeps the dialog open with its message, and a failure to build the
        // request shows an error and also keeps it open. Otherwise activation runs and the dialog
        // closes with OK, and the caller inspects the result fields.
        mOrderId = mOrderIdText.getText().trim();
        mSerialNumber = mSerialNumberText.getText().trim();
        if (!validateInput()) {
            return;
        }
        
        try {
            mRequest = LicenseUIManager.buildActivationRequest(mOrderId, mSerialNumber);
        }
        catch (LicenseException e) {
            LicenseUIManager.showLicenseError(getShell(), e);
            return;
        }
        
        boolean ok = activateLicense();
        mActivate = true;
        
        if (ok) {
            super.okPressed();
        }
    }//okPressed
}
