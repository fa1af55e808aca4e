/*
 * Builds a title-area dialog that shows a server address and a request string to copy, then takes
 * the pasted response and applies it with Master.activateLicense to start or extend a trial.
 * mIsExtension changes only the header message and the address shown; validation and apply work
 * the same way in both cases. After a successful apply, okPressed reads the current license status
 * and shows the trial's remaining days in an HtmlTitleAreaDialog, or an error box if the status is
 * not a trial, and then closes. The OK button is enabled only while the response field has text,
 * and the title image lives from createDialogArea until close.
 */
package com.m7.wide.eclipse.license.ui;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.license.html.HtmlTitleAreaDialog;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.TrialStatus;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to activate trial license (or extend existing trial).
 */
public class ActivateTrialLicenseDialog extends TitleAreaDialog
    implements ModifyListener {

  /**
   * request is shown read-only for copying and must be non-null, because createDialogArea calls
   * setText and length() on it. isExtension chooses between starting and extending a trial.
   */
  public ActivateTrialLicenseDialog(Shell parentShell, String request,
                                    boolean isExtension) {
    super(parentShell);
    mRequest = request;
    mIsExtension = isExtension;
  }

  /**
   * Widths are given in character units (80 columns) and the response field in text rows (6)
   * rather than fixed pixels, so the layout scales with the dialog font.
   */
  protected Control createDialogArea(Composite parent) {
    parent = (Composite) super.createDialogArea(parent);
    String title = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName2(), "O8"); //$NON-NLS-1$
    String message = mIsExtension
        ?
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O156") //$NON-NLS-1$
        :
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O155"); //$NON-NLS-1$
    getShell().setText(title);
    setTitle(title);
    setMessage(message);
    mTitleImage = ImageDescriptor.createFromURL(LicenseUIManager.getWizardImageUrl()).
        createImage();
    setTitleImage(mTitleImage);
    Composite composite = new Composite(parent, 0);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    composite.setLayout(layout);
    GridData data = new GridData(GridData.FILL_VERTICAL |
                                 GridData.FILL_HORIZONTAL);
    composite.setLayoutData(data);
    composite.setFont(parent.getFont());
    Label description = new Label(composite, SWT.NONE);
    description.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O93")); //$NON-NLS-1$
    GridData gd = new GridData();
    description.setLayoutData(gd);
    Label label = new Label(composite, SWT.NONE);
    label.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O96")); //$NON-NLS-1$
    gd = new GridData();
    label.setLayoutData(gd);
    // The address depends only on mIsExtension and is not formatted into the instruction text that
    // follows.
    String url = mIsExtension
        ? "https://license.example/nitroxExtendTrial.do" //$NON-NLS-1$
        : "https://license.example/nitroxActivateTrial.do";  //$NON-NLS-1$
    Text urlText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
    urlText.setText(url);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.widthHint = convertWidthInCharsToPixels(80);
    urlText.setLayoutData(gd);
    description = new Label(composite, SWT.NONE);
    description = new Label(composite, SWT.NONE);
    String request = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O157"); //$NON-NLS-1$
    description.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O94", request)); //$NON-NLS-1$
    gd = new GridData();
    description.setLayoutData(gd);
    label = new Label(composite, SWT.NONE);
    label.setText(request + ":"); //$NON-NLS-1$
    gd = new GridData();
    label.setLayoutData(gd);
    urlText = new Text(
        composite,
        SWT.BORDER | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
    urlText.setText(mRequest);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.widthHint = convertWidthInCharsToPixels(80);
    urlText.setLayoutData(gd);
    // Preselects the whole request so the user can copy it in one step.
    urlText.setSelection(0, mRequest.length());
    description = new Label(composite, SWT.NONE);
    description = new Label(composite, SWT.NONE);
    description.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O158")); //$NON-NLS-1$
    gd = new GridData();
    description.setLayoutData(gd);
    label = new Label(composite, SWT.NONE);
    label.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O150")); //$NON-NLS-1$
    gd = new GridData();
    label.setLayoutData(gd);
    mText = new Text(composite,
                     SWT.BORDER | SWT.WRAP | SWT.MULTI);
    gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
    gd.widthHint = convertWidthInCharsToPixels(80);
    gd.heightHint = convertHeightInCharsToPixels(6);
    mText.setLayoutData(gd);
    // Uses the activation-text rule for both start and extension. A rejected insertion leaves the
    // field unchanged and shows an error until modifyText sees non-empty content.
    mText.addVerifyListener(new VerifyListener() {
      public void verifyText(VerifyEvent e) {
        if (!isValidText(e.text)) {
          e.doit = false;
          setErrorMessage(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O152")); //$NON-NLS-1$
        }
      }
    });
    mText.addModifyListener(this);
    return composite;
  }


  /**
   * The first OK enable state is set after super.createContents, because the button bar does not
   * exist before then.
   */
  protected Control createContents(Composite parent) {
    Control control = super.createContents(parent);
    setDialogComplete(isValid());
    return control;
  }

  /**
   * Releases the title image before the shell is closed.
   */
  public boolean close() {
    if (mTitleImage != null)
      mTitleImage.dispose();
    return super.close();
  }

  /**
   * A failed apply returns here and keeps the dialog open after activateTrial has shown its error.
   */
  protected void okPressed() {
    boolean ok = activateTrial();
    if (!ok)
      return;

    // The status is read fresh after the apply. With assertions disabled, a non-trial status goes
    // to the else branch, and super.okPressed still runs after either branch.
    LicenseStatus status = LicenseUIManager.getCurrentLicenseStatus();
    assert status instanceof TrialStatus;
    if (status instanceof TrialStatus) {
      String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O8"); //$NON-NLS-1$
      String message = LicenseUIManager.getStatusMessage(status);
      // The day count comes from the trial's expiration date and is inserted into the status text
      // as a decimal string, for example "30".
      long days = LicenseUIManager.getDays(((TrialStatus) status).getExpirationDate());
      String statusText = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O160", Long.toString(days)); //$NON-NLS-1$
      Image image = ImageDescriptor.createFromURL(LicenseUIManager.getWizardImageUrl()).
          createImage();
      HtmlTitleAreaDialog d =
          new HtmlTitleAreaDialog(getShell(), title, message, image, statusText);
      // The summary dialog is opened from within okPressed, before this dialog closes.
      d.open();
    } else {
      String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O9"); //$NON-NLS-1$
      String message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O161"); //$NON-NLS-1$
      MessageDialog.openError(getShell(), title, message);
    }

    super.okPressed();
  }

  /**
   * Checks only that the field is non-empty. The format is checked per insertion and again in
   * activateTrial.
   */
  private boolean isValid() {
    String text = mText.getText();
    return text.length() > 0;
  }

  /**
   * Start and extension share the same activation-text rule.
   */
  private boolean isValidText(String text) {
    return Master.isValidActivateText(text);
  }

  private void setDialogComplete(boolean valid) {
    Button ok = getButton(IDialogConstants.OK_ID);
    ok.setEnabled(valid);
  }

  /**
   * Rechecks the complete text, applies it, then refreshes the trial expiry date. Unlike a paid
   * activation, it stores no order id, serial number or install properties.
   */
  private boolean activateTrial() {
    boolean isValid = Master.isValidActivateText(mText.getText());
    if (!isValid) {
      LicenseUIManager.showLicenseError(
          getShell(),
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O152")); //$NON-NLS-1$
      return false;
    }
    try {
      Master.activateLicense(mText.getText());
    } catch (LicenseException e) {
      LicenseUIManager.showLicenseError(getShell(), e);
      return false;
    }
    LicenseUIManager.updateTrialLicenseExpireDate();
    return true;
  }

  // ModifyListener
  public void modifyText(ModifyEvent e) {
    boolean isValid = isValid();
    if (isValid)
      setErrorMessage(null);
    setDialogComplete(isValid);
  }

  private Image mTitleImage;
  private Text mText;
  private String mRequest;
  /**
   * Affects only the header message and the address shown. Validation and apply are the same
   * either way.
   */
  private boolean mIsExtension;
}
