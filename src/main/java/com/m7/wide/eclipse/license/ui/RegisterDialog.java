/*
 * Shows a two-column form of labels and text fields built from FIELDS, checks the required fields
 * and the e-mail address on OK, then builds a trial registration URL from the fields and activates
 * the trial through it. The dialog stays open on a check failure, a license error or an activation
 * that returns false; only after success is the trial's expiry date refreshed and the dialog
 * closed. The title image is created with the dialog area and disposed on close.
 */
package com.m7.wide.eclipse.license.ui;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.license.Master;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Trial registration form. It sends the user's details to the license server, whose answer is
 * the trial key; the dialog closes with OK only once the trial is activated.
 */
public class RegisterDialog extends TitleAreaDialog {
    
    /* form fields: request parameter, label key, message key when empty (null: optional) */
    private static final String[][] FIELDS = {
        {"email", "O111", "O125"},
        {"firstName", "O112", "O127"},
        {"lastName", "O113", "O128"},
        {"company", "O114", "O129"},
        {"address1", "O115", "O130"},
        {"address2", "O116", null},
        {"city", "O117", null},
        {"country", "O118", "O132"},
        {"state", "O119", null},
        {"zipCode", "O120", null},
        {"phone", "O121", null},
    };
    
    /**
     * Index i is the field of FIELDS[i]; the code uses index 0 as the e-mail field.
     */
    private Text[] mTexts = new Text[FIELDS.length];
    private Image mTitleImage;
    
    public RegisterDialog(Shell parentShell) {
        super(parentShell);
    }
    
    private static String getMessage(String key) {
        return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), key);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        parent = (Composite) super.createDialogArea(parent);
        String title = getMessage("O8");
        getShell().setText(title);
        setTitle(title);
        setMessage(getMessage("O110"));
        // The image is owned by the dialog and disposed in close.
        mTitleImage = ImageDescriptor.createFromURL(LicenseUIManager.getWizardImageUrl()).createImage();
        setTitleImage(mTitleImage);
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setFont(parent.getFont());
        
        for (int i = 0; i < FIELDS.length; i++) {
            Label label = new Label(composite, SWT.NONE);
            label.setText(getMessage(FIELDS[i][1]));
            label.setLayoutData(new GridData());
            mTexts[i] = new Text(composite, SWT.SINGLE | SWT.BORDER);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            // Fields are sized to about 50 characters of the dialog font.
            gd.widthHint = convertWidthInCharsToPixels(50);
            mTexts[i].setLayoutData(gd);
        }
        return composite;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, getMessage("O144"), true);
        createButton(parent, IDialogConstants.CANCEL_ID, getMessage("O81"), false);
    }
    
    /**
     * The first missing required field's message, or the e-mail check's, or null.
     */
    private String buildErrorMessage() {
        for (int i = 0; i < FIELDS.length; i++) {
            // Fields are checked in form order, so the first empty required field is reported and
            // later ones wait for the next OK.
            if (FIELDS[i][2] != null && mTexts[i].getText().trim().length() == 0) {
                return getMessage(FIELDS[i][2]);
            }
        }
        String email = mTexts[0].getText().trim();
        int at = email.indexOf('@');
        if (at <= 0 || email.indexOf('.', at) < 0 || email.indexOf(' ') >= 0) {
            return getMessage("O126");
        }
        return null;
    }
    
    @Override
    protected void okPressed() {
        String msg = buildErrorMessage();
        // Also clears a previous error once the input is valid.
        setErrorMessage(msg);
        if (msg != null) {
            return;
        }
        // A LinkedHashMap keeps the parameters in form order.
        Map fields = new LinkedHashMap();
        for (int i = 0; i < FIELDS.length; i++) {
            fields.put(FIELDS[i][0], mTexts[i].getText().trim());
        }
        String prodId = LicenseUIManager.getProdId();
        String[] info = LicenseMgr.getProdInfo(prodId);
        try {
            String url = Master.getRegisterTrialUrl(prodId, info[1], info[2],
                    mTexts[0].getText().trim(), fields);
            // A false result leaves the dialog open without a message here.
            if (!Master.activateTrial(url, null, null)) {
                return;
            }
        }
        catch (LicenseException e) {
            // The error is shown over the dialog, which stays open for another try.
            LicenseUIManager.showLicenseError(getShell(), e);
            return;
        }
        // Runs only after activation succeeded, before the dialog closes.
        LicenseUIManager.updateTrialLicenseExpireDate();
        super.okPressed();
    }
    
    public boolean close() {
        if (mTitleImage != null)
            mTitleImage.dispose();
        return super.close();
    }
}
