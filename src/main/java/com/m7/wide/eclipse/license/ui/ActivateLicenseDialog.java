/*
 * Builds a JFace title-area dialog that shows a server address and a read-only request string for
 * the user to copy, then takes the pasted response and applies it through Master to either
 * activate or deactivate a license. The mode is fixed at construction by mIsActivate: the
 * three-argument constructor selects activation, and the License-taking constructor selects
 * deactivation and uses its url argument as the request text. A verify listener filters each
 * insertion into the response field, modifyText keeps the OK button enabled only while that field
 * has text, and okPressed closes the dialog only when activate or deactivate returns true. The
 * title image is created in createDialogArea and disposed in close.
 */
package com.m7.wide.eclipse.license.ui;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.license.License;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.Master;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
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
 * Dialog to activate/deactivate a NitroX license.
 */
public class ActivateLicenseDialog extends TitleAreaDialog
    implements ModifyListener {

  /**
   * Activation mode. No License is held, so the order id and serial number given here are read
   * only by activate().
   */
  public ActivateLicenseDialog(Shell parentShell,
                               String orderId, String serialNumber, String request) {
    this(parentShell, orderId, serialNumber, request, null, true);
  }

  /**
   * Deactivation mode. url becomes mRequest, the text shown for copying, and the order id and
   * serial number stay null.
   */
  public ActivateLicenseDialog(Shell parentShell, String url, License license) {
    this(parentShell, null, null, url, license, false);
  }

  public ActivateLicenseDialog(Shell parentShell,
                               String orderId, String serialNumber, String request, License license,
                               boolean isActivate) {
    super(parentShell);
    mOrderId = orderId;
    mSerialNumber = serialNumber;
    mRequest = request;
    mLicense = license;
    mIsActivate = isActivate;
  }

  /**
   * Lays out a single-column grid from top to bottom: intro text, the server address, the request
   * to copy, and the editable response field. Every mode-dependent label and the address are
   * chosen from mIsActivate.
   */
  protected Control createDialogArea(Composite parent) {
    parent = (Composite) super.createDialogArea(parent);
    String title = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName2(), "O8"); //$NON-NLS-1$
    String activate = mIsActivate
        ?
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O90") //$NON-NLS-1$
        :
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O91"); //$NON-NLS-1$
    String message = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName2(), "O92", new Object[] {activate}); //$NON-NLS-1$
    getShell().setText(title);
    setTitle(title);
    setMessage(message);
    // The dialog owns this Image and disposes it in close(), so each call here must be matched by
    // that disposal.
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
    // The activation and deactivation addresses differ, and the chosen one is also formatted into
    // the instruction text below.
    String url = mIsActivate
        ? "https://license.example/nitroxActivate.do" //$NON-NLS-1$
        : "https://license.example/nitroxDeActivate.do"; //$NON-NLS-1$
    Text urlText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
    urlText.setText(url);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.widthHint = 250;
    urlText.setLayoutData(gd);
    description = new Label(composite, SWT.NONE);
    String request = mIsActivate
        ?
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O97") //$NON-NLS-1$
        :
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O99"); //$NON-NLS-1$
    description = new Label(composite, SWT.NONE);
    description.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O94", new Object[] {request, url})); //$NON-NLS-1$
    gd = new GridData();
    description.setLayoutData(gd);
    label = new Label(composite, SWT.NONE);
    label.setText(request + ":"); //$NON-NLS-1$
    gd = new GridData();
    label.setLayoutData(gd);
    urlText = new Text(composite,
                       SWT.BORDER | SWT.WRAP |
                       SWT.READ_ONLY | SWT.MULTI);
    // mRequest must be non-null: both setText and the length() call below depend on it.
    urlText.setText(mRequest);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.widthHint = 250;
    urlText.setLayoutData(gd);
    // Preselects the whole request so the user can copy it in one step.
    urlText.setSelection(0, mRequest.length());
    description = new Label(composite, SWT.NONE);
    String text = mIsActivate
        ?
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O98") //$NON-NLS-1$
        :
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                    "O100"); //$NON-NLS-1$
    description = new Label(composite, SWT.NONE);
    description.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O95", new Object[] {text})); //$NON-NLS-1$
    gd = new GridData();
    description.setLayoutData(gd);
    label = new Label(composite, SWT.NONE);
    label.setText(text + ":"); //$NON-NLS-1$
    gd = new GridData();
    label.setLayoutData(gd);
    // mText is the only editable field. isValid, activate, deactivate and the verify listener all
    // work on it.
    mText = new Text(composite,
                     SWT.BORDER | SWT.WRAP | SWT.MULTI);
    gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
    gd.widthHint = 250;
    gd.heightHint = 60;
    mText.setLayoutData(gd);
    // Checks only the text being inserted, such as one typed character or a whole paste. A
    // rejected insertion leaves the field unchanged and puts an error in the title area, and that
    // error stays until modifyText sees non-empty content.
    mText.addVerifyListener(new VerifyListener() {
      public void verifyText(VerifyEvent e) {
        if (!isValidText(e.text)) {
          e.doit = false;
          String text = mIsActivate
              ?
              NitroxResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName2(), "O98") //$NON-NLS-1$
              :
              NitroxResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName2(), "O100"); //$NON-NLS-1$
          setErrorMessage(NitroxResourceUtil.getInstance().getMessage(
              ResourceKeys.baseName2(), "O101", new Object[] {text})); //$NON-NLS-1$
        }
      }
    });
    mText.addModifyListener(this);
    return composite;
  }

  /**
   * The OK button exists only after super.createContents has built the button bar, so its first
   * enable state is set here. An empty field therefore opens with OK disabled.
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
   * Returning without super.okPressed keeps the dialog open after activate or deactivate has shown
   * its error, so the user can correct the response.
   */
  protected void okPressed() {
    boolean ok;
    if (mIsActivate)
      ok = activate();
    else
      ok = deactivate();
    if (!ok)
      return;
    super.okPressed();
  }

  /**
   * Checks only that the field is non-empty. The format is checked per insertion by isValidText
   * and in full by activate or deactivate.
   */
  private boolean isValid() {
    String text = mText.getText();
    return text.length() > 0;
  }

  private boolean isValidText(String text) {
    if (mIsActivate)
      return Master.isValidActivateText(text);
    else
      return Master.isValidDeactivateText(text);
  }

  /**
   * The OK button must already exist, which is why callers run only from createContents onward.
   */
  private void setDialogComplete(boolean valid) {
    Button ok = getButton(IDialogConstants.OK_ID);
    ok.setEnabled(valid);
  }

  // activate license.
  private boolean activate() {
    // Rechecks the complete text, since the verify listener saw only individual insertions.
    boolean isValid = Master.isValidActivateText(mText.getText());
    if (!isValid) {
      String text = mIsActivate
          ?
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O98") //$NON-NLS-1$
          :
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O100"); //$NON-NLS-1$
      LicenseUIManager.showLicenseError(
          getShell(),
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O101", new Object[] {text})); //$NON-NLS-1$
      return false;
    }
    try {
      Master.activateLicense(mText.getText());
      // An order id of "trial" applies the response but skips saving preferences and changing
      // install properties.
      boolean isTrial = "trial".equals(mOrderId); //$NON-NLS-1$
      if (!isTrial) {
        // For a non-trial order, saves the order id and serial number as preferences, then clears
        // the trial flag in the install properties.
        PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
        mgr.setString("NitroX.o.id", mOrderId); //$NON-NLS-1$
        mgr.setString("NitroX.s.nu", mSerialNumber); //$NON-NLS-1$
        mgr.savePreferences();
        Properties props = Master.getInstallProperties();
        Master.setTrial(props, false);
      }
    } catch (LicenseException e) {
      LicenseUIManager.showLicenseError(getShell(), e);
      return false;
    }
    // Runs after any successful activation, trial or not. Any LicenseException has already
    // returned false above.
    LicenseUIManager.updateTrialLicenseExpireDate();
    return true;
  }

  // deactivate license.
  private boolean deactivate() {
    // Same full-text recheck as activate, but using the deactivation rule.
    boolean isValid = Master.isValidDeactivateText(mText.getText());
    if (!isValid) {
      String text = mIsActivate
          ?
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O98") //$NON-NLS-1$
          :
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O100"); //$NON-NLS-1$
      LicenseUIManager.showLicenseError(
          getShell(),
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O101", new Object[] {text})); //$NON-NLS-1$
      return false;
    }
    try {
      // mLicense is the License passed to the deactivation constructor.
      Master.deActivateLicense(mLicense, mText.getText());
    } catch (LicenseException e) {
      LicenseUIManager.showLicenseError(getShell(), e);
      return false;
    }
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
  private String mOrderId;
  private String mSerialNumber;
  private String mRequest;
  private License mLicense;
  /**
   * Selects every mode-dependent string, address, validation rule and OK action in this dialog.
   */
  private boolean mIsActivate;
}
