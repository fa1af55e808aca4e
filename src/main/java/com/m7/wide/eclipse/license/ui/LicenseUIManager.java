package com.m7.wide.eclipse.license.ui;

import com.m7.swing.resources.ResourceKeys;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.license.html.HtmlTitleAreaDialog;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.license.ActivatedStatus;
import com.m7.wide.license.License;
import com.m7.wide.license.LicenseException;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.NoneStatus;
import com.m7.wide.license.SubscriptionEndStatus;
import com.m7.wide.license.TrialExpiredStatus;
import com.m7.wide.license.TrialStatus;
import com.m7.wide.license.WrongLicenseStatus;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LicenseUIManager {

  /**
   * These values are passed as message arguments in the status text. Changing one changes the
   * rendered HTML.
   */
  public static final String REGISTER_TRIAL = "RegisterTrial";

  public static final String TRIAL_KEY_ONLY_REGISTER =
      "TrialKeyOnlyRegister";

  public static final String TRIAL_KEY_EXTEND = "TrialKeyExtend";

  public static final String TRIAL_KEY_ONLY_EXTEND =
      "TrialKeyOnlyExtend";


  /**
   * The class only has static members and is never instantiated.
   */
  private LicenseUIManager() {
  }




  /**
   * Returns the current license status for this Nitrox prod id.
   * @return LicenseStatus
   */
  public static LicenseStatus getCurrentLicenseStatus() {
    return LicenseMgr.getCurrentLicenseStatus();
  }




  /**
   * Returns the prod id in the install props file
   * @return String
   */
  public static String getProdId() {
    Properties props = Master.getInstallProperties();

    return Master.getProdId(props);
  }




  /**
   * Returns the key in the install props file
   * @return String
   */
  private static String getKey() {
    Properties props = Master.getInstallProperties();

    return Master.getKey(props);
  }




  /**
   * Returns whether the product is a Trial
   * @return boolean
   */
  private static boolean isTrial() {
    Properties props = Master.getInstallProperties();

    return Master.isTrial(props);
  }




  /**
   * Returns whether the product is a Trial that was not registered anonymously
   *
   * @return boolean
   */
  private static boolean isEvaluation() {
    Properties props = Master.getInstallProperties();

    if(props != null) {
      String email = Master.getTrialEmail(props);
      // The marker is matched case-insensitively and counts only past the first character, so an
      // email that starts with it is not treated as anonymous. A null email or null install
      // properties make this method return false.
      boolean isAnonymous = (email != null) &&
                            (email.toLowerCase().indexOf("_anonymoustrial_") > 0);

      if(Master.isTrial(props) && !isAnonymous) {
        return true;
      }
    }

    return false;
  }




  /**
   * Update the expire date for trial license
   */
  static void updateTrialLicenseExpireDate() {
    LicenseMgr.updateTrialLicenseExpireDate(getCurrentLicenseStatus());
  }




  /**
   * This method will check if the product is trial.  If so, but the
   * prod id is not the free product, the product was purchased and we can
   * reset the Trial setting
   */
  public static void convertTrialStatus() {
    Properties props = Master.getInstallProperties();
    String prodId = Master.getProdId(props);

    if(Master.isTrial(props) && !"0000".equals(prodId)) {
      LicenseStatus status = LicenseMgr.getCurrentLicenseStatus(prodId);

      if(status instanceof ActivatedStatus) {
        // The trial flag is cleared only for a non-free prod id whose license is already
        // activated.
        Master.setTrial(props, false);
      }
    }
  }




  /**
   * @return boolean
   */
  public static boolean verifyLicense() {
    // The status is read before and after the dialog flow. Comparing the two detects a change from
    // invalid to valid made during this call.
    LicenseStatus status = LicenseUIManager.getCurrentLicenseStatus();
    boolean hasValidLicense = (status instanceof ActivatedStatus) ||
                              (status instanceof TrialStatus);
    boolean licenseShown = verifyLicense(status);
    status = LicenseUIManager.getCurrentLicenseStatus();

    boolean hasNewValidLicense = (status instanceof ActivatedStatus) ||
                                 (status instanceof TrialStatus);

    // Restarts only on the change from invalid to valid. A license that was already valid never
    // prompts a restart here.
    if(hasNewValidLicense && !hasValidLicense) {
        restartEclipse(getShell(), true);
    }

    // Latest status is invalid, check to see if web is loaded.
    if(!hasNewValidLicense) {
      IExtension extension = ExtensionPointUtil.finExtensionById("org.eclipse.ui.editors",
                                                                  "com.m7.nitrox.com.m7.wide.eclipse.editors");
      IExtension dynamicProjectExtension = ExtensionPointUtil.findExtension(
                                                                  "org.eclipse.ui.newWizards", null,
                                                                  "wizard", "class",
                                                                  WebProjectWizard.class.getName());

      // The restart prompt for an invalid license appears when the editors extension is registered
      // or the web project wizard extension is missing. With activate false, restartEclipse shows
      // the message and writes the marker but does not restart.
      if(extension != null || dynamicProjectExtension == null) {
        restartEclipse(getShell(), false);
      }
    }

    return licenseShown;
  }




  /**
   * This method verifies current license status.
   * If the license is not activated,
   * it will pop up license window
   * @return boolean if window was popped up
   */
  private static boolean verifyLicense(LicenseStatus status) {
    // See if trial needs to be activated.
    if(shouldActivateTrial(status)) {
      // Activating the trial may change the license, so the status is read again before deciding
      // anything else.
      activateTrialLicense(getShell());
      status = getCurrentLicenseStatus();

      if((status instanceof ActivatedStatus) ||
         (status instanceof TrialStatus)) {
        // If trial has been activated,
        // reset the activate trial setting in install properties
        resetActivateTrial();
      }
    }

    boolean isReminder = false;

    //update trial license expire status
    LicenseMgr.updateTrialLicenseExpireDate(status);

    if(status instanceof ActivatedStatus) {
      // Valid license we have.
      return false;
    }

    if(status instanceof TrialStatus) {
      // Is trial still valid?
      long days = getDays(((TrialStatus)status).getExpirationDate());

      // A trial with 16 or fewer whole days left falls through and gets the reminder dialog.
      // getDays truncates, so 16 days and 23 hours counts as 16 and already triggers the reminder.
      if(days > 16) {
        // yes
        return false;
      }
      isReminder = true;
    }

    // See if some information exists in the install properties.
    if(shouldAutoActivate()) {
      // Activation failures inside autoActivate are swallowed, so success is judged only by
      // reading the status again.
      autoActivate();
      status = getCurrentLicenseStatus();
      if(status instanceof ActivatedStatus) {
        return false;
      }
    }

    LicenseStatusDialog dialog = new LicenseStatusDialog(getShell(), status);
    dialog.setIsReminder(isReminder);
    int code = dialog.open();

    // 0 is the JFace OK return code. Any other code skips the follow-up dialogs but still reaches
    // the final status check below.
    if(code == 0) {
      LicenseException exception = dialog.getLicenseException();

      if(exception != null) {
        // A connection failure offers the manual activation dialog with the prepared request. Any
        // other failure shows the error.
        if(exception.isConnectionException()) {
          showActivateLicenseDailog(getShell(), dialog.getOrderId(),
                                    dialog.getSerialNumber(),
                                    dialog.getRequest(),
                                    dialog.getLicense(),
                                    dialog.isActivate());
        }
        else {
          showLicenseError(getShell(), exception);
        }
      }
      else {

        showActivatedMessage(getShell(), dialog.isActivate());
      }
    }

    status = getCurrentLicenseStatus();

    // Checked again after all dialogs. If the license is still neither activated nor a trial, an
    // error is shown, and the method returns true either way because a dialog was shown.
    if(!((status instanceof ActivatedStatus) ||
         (status instanceof TrialStatus))) {
      String title;
      String detail;
      String message;

      title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O9");
      detail = (isEvaluation()) ? NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                                         "O40a") :
                                       NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                                         "O40");
      // The extra text is appended only when a bundle with this id is installed.
      if(Platform.getBundle("com.bea.workshop.product.wl") != null) {
        detail = detail +
                 NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                   "O39a");
      }

      message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                  "O39", detail);


      MessageDialog.openError(getShell(), title, message);
    }

    // True means the license window was shown, not that the license is now valid.
    return true;
  }




  /**
   * Returns the workbench window shell
   * @return Shell
   */
  private static Shell getShell() {
    // Prefers the first workbench window's shell and uses the active window only when no first
    // window with a shell exists.
    IWorkbench workbench = Plugin.getDefault().getWorkbench();

    if(workbench != null) {
      IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();

      if((workbenchWindows != null) &&
         (workbenchWindows.length > 0)) {
        Shell shell = workbenchWindows[0].getShell();

        if(shell != null) {
          return shell;
        }
      }
    }

    return Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getShell();
  }




  /**
   * Returns whether shell should automatically activate trial
   *
   * @param status LicenseStatus
   * @return boolean
   */
  private static boolean shouldActivateTrial(LicenseStatus status) {
    // A trial is never activated over a status that is already activated or trial.
    if((status instanceof ActivatedStatus) ||
       (status instanceof TrialStatus)) {
      return false;
    }

    Properties props = Master.getInstallProperties();

    if((props != null) &&
       Master.getActivate(props) && Master.isTrial(props)) {
      return true;
    }

    return false;
  }




  /**
     * Returns whether shell should automatically activate Nirtox with data
     * entered at time of activation.
     *
     * @return boolean
     */
    private static boolean shouldAutoActivate() {
      Properties props = Master.getInstallProperties();

      // Auto activation applies only to non-trial installs.
      if(Master.isTrial(props)) {
        return false;
      }

      // See if order id and serial number are present.
      String orderId = Master.getOrderId(props);
      String serialNumber = Master.getSerialNumber(props);

      if(((orderId != null) && (orderId.length() > 0)) &&
         ((serialNumber != null) && (serialNumber.length() > 0))) {

        String prodId = Master.getProdId(props);

        // The serial number must end with the installed prod id. For example, a serial ending in
        // "0002" matches only prod id "0002".
        if(serialNumber.endsWith(prodId)) {
          return true;
        }
      }

      return false;
    }




    /**
     * Auto activate Nitrox with data entered at time of activation.
     */
    private static void autoActivate() {
      Properties props = Master.getInstallProperties();
      String orderId = Master.getOrderId(props);
      String serialNumber = Master.getSerialNumber(props);

      String prodId = Master.getProdId();
      String[] info = LicenseMgr.getProdInfo(prodId);

      // Without product info, nothing is attempted and the preferences below are not written.
      if(info == null) {
        return;
      }
      // Try to activate license.
      try {
        // info is indexed 0 to 2, so getProdInfo must return at least three entries.
        String url = Master.getActivationUrl(info[0], info[1], info[2],
                                             orderId, serialNumber);

        Master.activateLicense(url, null, null);
      } catch(LicenseException e) {
        // Look later
        ;
      }

      // Save the data so later the data is not expected to be there.
      // It removes the auto activate condition.
      PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();

      // These are written whether or not the activation above succeeded.
      mgr.setString("NitroX.o.id", orderId);
      mgr.setString("NitroX.s.nu", serialNumber);
      mgr.savePreferences();
    }




  /**
   * Sets the activate trial flag in the install properties file
   * to false. This method should be called after trial has been
   * activated
   */
  private static void resetActivateTrial() {
    Properties props = Master.getInstallProperties();

    if(props != null) {
      Master.setActivate(props, false);
    }
  }




  /**
   * Activate the trial license
   *
   * @param shell Shell
   */
  private static void activateTrialLicense(Shell shell) {
    String prodId = getProdId();
    String key = getKey();
    String orderId = "trial";

    // buildActivationRequest expects the length of serial number to be
    // greater than 4 because the prod id is parsed from this number
    String serialNumber = key + prodId;
    String url;

    try {
      String[] info = LicenseMgr.getProdInfo(prodId);

      // The URL uses the prod id directly, while buildActivationRequest takes the prod id from the
      // last four characters of the serial number. Both come from the same value here.
      url = Master.getActivationUrl(prodId, info[1], info[2], orderId,
                                    serialNumber);
    } catch(LicenseException exception) {
      showLicenseError(shell, exception);

      return;
    }

    String request;
    try {
      // The request is built before the online attempt so the manual activation dialog can use it
      // if the connection fails.
      request = buildActivationRequest(orderId, serialNumber);
    } catch(LicenseException e) {
      showLicenseError(shell, e);

      return;
    }
    try {
      Master.activateLicense(url, null, null);
    } catch(LicenseException exception) {
      if(exception.isConnectionException()) {
        // request activation
      ActivateLicenseDialog d = new ActivateLicenseDialog(shell,
          orderId, serialNumber,
          request);
        d.open();
      }
      else {
        showLicenseError(shell, exception);
      }
    }
  }




  /**
   * Returns the dialog's title
   * @param status LicenseStatus
   * @return String
   */
  public static String getStatusTitle(LicenseStatus status) {
    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O10",
                                                 getProductName(status.getProdId()));
  }




  /**
   * Returns the status message depending on the license type
   * @param status LicenseStatus
   * @return String
   */
  public static String getStatusMessage(LicenseStatus status) {
    String product = getProductName(status.getProdId());

    // The instanceof checks run in this order. Any status type not listed gets the O16 text.
    if(status instanceof ActivatedStatus) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O11",
                                                   product);
    }
    else if(status instanceof TrialStatus) {
      if(isFreeProd(status.getProdId())) {
        return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O18");
      }

      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O12",
                                                   product);
    }
    else if(status instanceof TrialExpiredStatus) {
      if(isFreeProd(status.getProdId())) {
        return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O19");
      }

      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O13",
                                                   product);
    }
    else if(status instanceof WrongLicenseStatus) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O14");
    }
    else if(status instanceof NoneStatus) {
        // NoneStatus names the product from the install properties, not from the status.
        return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O15",
                                                     getProductName(getProdId()));
    }
    else if(status instanceof SubscriptionEndStatus) {
          return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O17");
    }

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O16");
  }




  /**
   * Returns the license's status adequately formatted for HTML output
   *
   * @param status LicenseStatus
   * @return String
   */
  public static String getStatusText(LicenseStatus status) {
    String prodId = status.getProdId();

    // Each args array is in the order of the placeholders in its message. Reordering them changes
    // the rendered HTML.
    if(status instanceof ActivatedStatus) {
      // The auto-licence path activates without a license, so it knows neither date.
      License license = ((ActivatedStatus)status).getLicense();
      String unknown = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O49");
      String activationDate = license == null ? unknown : formatDate(license.getActivationDate());
      String subscriptionDate = license == null ? unknown : formatDate(license.getEndSubscriptionDate());

      Object[] args = {activationDate, subscriptionDate,
                      getActivatedText(prodId),
                      getDeactivateText(prodId)
      };
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O50", args);
    }
    else if(status instanceof TrialStatus) {
      // getTrialDays casts to TrialStatus, so it must only be reached from this branch.
      Object[] args = {getTrialDays(status),
                      getBuyText(prodId),
                      getTrialText(prodId, status),
                      getRegisterText(prodId)
      };
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O51",
                                                   args);
    }
    else if(status instanceof TrialExpiredStatus) {
      Object[] args = {getTrialExpiredDate(status),
                      getExtendText(), getBuyText(prodId),
          getTrialText(prodId, status)
      };
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O52",
                                                   args);
    }
    else if(status instanceof WrongLicenseStatus) {
      Object[] args = {getBuyText(prodId),
                      getRegisterText(prodId)};
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O53",
          args);

    }
    else if(status instanceof NoneStatus) {
      String instruction;
      // Evaluation installs get instructions built from the trial register constants. Other
      // installs get a product-specific instruction.
      if(isEvaluation()) {
        instruction = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
            "O64", REGISTER_TRIAL,
            TRIAL_KEY_ONLY_REGISTER);
        instruction += NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                    "O67");
      }
      else {
          instruction = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
              "O66", getProductName(prodId));
      }

      Object[] args = {instruction,
                      getBuyText(prodId),
                      getRegisterText(prodId)
      };
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O54", args);
    }
    else if(status instanceof SubscriptionEndStatus) {
      String endDate = formatDate(((SubscriptionEndStatus)status).getLicense().
          getEndSubscriptionDate());
      Object[] args = {endDate, getRenewText(prodId)};

      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O55", args);
    }

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O16");
  }




  /**
   * Returns the product name for the given prod id
   * @param prodId String
   * @return String
   */
  private static String getProductName(String prodId) {
    // "0000" is checked first through isFreeProd. Any prod id not listed gets the O4 name.
    if(isFreeProd(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O3");
    }
    else if("0002".equals(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O2");
    }
    else if("0001".equals(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O1");
    }
    else if("0003".equals(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O5");
    }
    else if("0004".equals(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O6");
    }
    else if("0005".equals(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O7");
    }

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O4");
  }




  /**
   * Returns the number of days remaining until the given date
   * @param date Date
   * @return long
   */
  public static long getDays(Date date) {
    Date now = new Date();
    // Dividing by 86400000 ms (one day) truncates toward zero. A date 36 hours ahead gives 1, one
    // 12 hours ahead gives 0, and one 36 hours in the past gives -1.
    long days = (date.getTime() - now.getTime()) / 86400000L;

    return days;
  }




  /**
   * Returns the body text if they wish to buy the license, otherwise, returns
   * an empty string
   *
   * @param prodId String
   * @return String
   */
  private static String getBuyText(String prodId) {
    // The free product always gets O69. Other products get O60 only on a trial install and an
    // empty string otherwise, so the placeholder can render empty.
    if(isFreeProd(prodId)) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O69");
    }

    if(isTrial()) {
          return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O60");
    }

    return "";
  }




  /**
   * Returns the body text if they wish to renew the license
   *
   * @param prodId String
   * @return String
   */
  private static String getRenewText(String prodId) {
    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O61");
  }




  /**
   * Returns the body text if they wish to register trial
   * @param prodId String
   * @return String
   */
  private static String getRegisterText(String prodId) {
    if(isFreeProd(prodId)) {
      // The text is wrapped in a paragraph because it goes straight into HTML status text.
      // Non-free products get an empty string.
      StringBuffer buf = new StringBuffer("<P>");

      buf.append(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O62"));
      buf.append("</P>");

      return buf.toString();
    }


    return "";
  }




  /**
   * Returns the body text to deactivate
   *
   * @return String
   */
  private static String getDeactivateText(String prodId) {
    Object[] args = {"deactivate"};

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O63", args);
  }




  /**
   * Returns the body text if they are activated
   * @param prodId String
   * @return String
   */
  private static String getActivatedText(String prodId) {
    // Only the free product with a current or expired trial gets text. All other cases return an
    // empty string.
    if(isFreeProd(prodId)) {
      LicenseStatus trialStatus = LicenseMgr.getCurrentTrialLicenseStatus(prodId);

      if(!(trialStatus instanceof TrialStatus) &&
         !(trialStatus instanceof TrialExpiredStatus)) {
        return "";
      }

      String important;

      if(trialStatus instanceof TrialStatus) {
        long days = getDays(((TrialStatus)trialStatus).getExpirationDate());
        Object[] args = {Long.toString(days)};
        important =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O46",
                                                  args);
      }
      else {
        important =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                             "O47");
      }

      String freeFeatures =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                              "O42");

      // The order is the day count or expiry notice, then the free feature list, then the buy
      // text.
      return important + freeFeatures + getBuyText(prodId) ;
    }

    return "";
  }




  /**
   * Returns the body text if they are still under trial
   *
   * @return String
   */
  private static String getTrialText(String prodId,
                                    LicenseStatus trialStatus) {
    // For the free product, a status that is not TrialStatus is treated as expired and offered the
    // register text. Non-free products always get O67.
    if(isFreeProd(prodId)) {
      String important;

      if(trialStatus instanceof TrialStatus) {
        long days = getDays(((TrialStatus)trialStatus).
                                      getExpirationDate());
        Object[] args = {Long.toString(days)};
        important =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                             "O46",
                                                             args);
      }
      else {
        String register =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                             "O62");

        important =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                             "O48",
                                                             register);
      }

      String freeFeatures =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                              "O42");

      return important + freeFeatures;
    }

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
          "O67");
  }





  /**
   * Returns the body text if they want to extend their trial
   * @return String
   */
  private static String getExtendText() {
    // Only evaluation installs, meaning trials not registered anonymously, are offered an
    // extension.
    if(isEvaluation()) {
      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
          "O65", TRIAL_KEY_EXTEND,
          TRIAL_KEY_ONLY_EXTEND);

    }

    return "";
  }




  /**
   * Returns the body text for number of days left on the trial
   * @return String
   */
  private static String getTrialDays(LicenseStatus status) {
    // The free product shows no day count. Otherwise the status must be a TrialStatus or the cast
    // fails.
    if(isFreeProd(status.getProdId())) {
      return "";
    }

    long days = getDays(((TrialStatus)status).getExpirationDate());

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                                "O56",
                                                                Long.toString(days));
  }




  /**
   * Returns the body text for the expiration date for the trial
   * @return String
   */
  private static String getTrialExpiredDate(LicenseStatus status) {
    if(isFreeProd(status.getProdId())) {
      return "";
    }

    Date date = ((TrialExpiredStatus)status).getTrialExpireDate();

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                           "O57",
                                                           formatDate(date));
  }




  /**
   * Returns the date as a String
   * @param date Date
   * @return String
   */
  private static String formatDate(Date date) {
    // The LONG style uses the default locale, so the text varies by installation.
    return DateFormat.getDateInstance(DateFormat.LONG).format(date);
  }




  /**
   * Returns whether the product is the free product
   * @return boolean
   */
  private static boolean isFreeProd(String prodId) {
    // "0000" is the only prod id treated as the free product throughout this class.
    return "0000".equals(prodId);
  }




  /**
   * Returns the error message if the exception is HTML-formatted
   * @param e LicenseException
   * @return String
   */
  public static String getHtmlText(LicenseException e) {
    if(e.isHtml()) {
      String msg = e.getMessage();
      int index = msg.indexOf("<body>");

      // The text is kept from the <body> tag onward, with "<html>" put in front. A <body> at index
      // 0, a missing one, or a non-HTML exception all fall back to the plain message wrapped in
      // O43.
      if(index > 0) {
        return "<html>" + msg.substring(index);
      }
    }

    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O43",
                                                 e.getMessage());
  }




  /**
   * Retrieves the wizard image next to the resource base class
   * @return the URL of the image to be displayed in the banner
   */
  static URL getWizardImageUrl() {
    return ResourceKeys.baseClass().getResource("lw.gif");
  }




  /**
   * Retrieves the prod id from the serial number
   * Returns null if the serial number is not valid
   *
   * @param serialNumber String
   * @return String
   */
  public static String getProdIdFromSerialNumber(String serialNumber) {
    // Needs more than four characters. A serial of exactly four characters returns null rather
    // than the whole string, and "XY0002" gives "0002".
    if((serialNumber != null) && (serialNumber.length() > 4)) {
      return serialNumber.substring(serialNumber.length() - 4);
    }

    return null;
  }




  /**
   * Shows the dialog prompting the user for order info
   *
   * @param parentShell Shell
   * @param orderId String
   * @param serialNumber String
   * @param request String
   * @param license License
   * @param isActivate boolean
   */
  public static void showActivateLicenseDailog(Shell parentShell,
                                               String orderId,
                                               String serialNumber,
                                               String request,
                                               License license,
                                               boolean isActivate) {
    ActivateLicenseDialog dlg = new ActivateLicenseDialog(parentShell, orderId,
        serialNumber,
        request, license,
        isActivate);

    int code = dlg.open();

    if(code == 0) {
      showActivatedMessage(parentShell, isActivate);
    }
  }




  /**
   * Prints a message if the request to activate or deactivate was successful
   *
   * @param shell Shell
   * @param isActivated boolean
   */
  public static void showActivatedMessage(Shell shell, boolean isActivated) {
    // See if trial needs to be displayed.
    if(isActivated) {
      LicenseStatus status = getCurrentLicenseStatus();

      // On activation, a dialog appears only if the status is now activated. Otherwise nothing is
      // shown.
      if(status instanceof ActivatedStatus) {
        // Check free prod.
        String statusText = null;
        String prodId = status.getProdId();

        // The free product with a current or expired trial gets the detailed O41 text. Every other
        // activated case gets O44.
        if(isFreeProd(prodId)) {
          LicenseStatus trialStatus =
              LicenseMgr.getCurrentTrialLicenseStatus(prodId);

          if((trialStatus instanceof TrialStatus) ||
             (trialStatus instanceof TrialExpiredStatus)) {
            String important;

            if(trialStatus instanceof TrialStatus) {
              long days =
                  getDays(((TrialStatus)trialStatus).getExpirationDate());
              Object[] args = {Long.toString(days)};

              important =
                  NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                "O46",
                args);
            }
            else {
              important =
                  NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                  "O47");
            }

            String freeFeatures =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
            "O42");
            // The arguments follow the O41 placeholder order: notice, free features, buy text.
            Object[] args = {important, freeFeatures, getBuyText(prodId)};

            statusText = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                "O41", args);
          }
        }

        if(statusText == null) {
          statusText =
              NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                  "O44");
        }

        String title =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                "O8");
        String message =
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                        "O37");
        Image image = ImageDescriptor.createFromURL(getWizardImageUrl()).
                      createImage();
        HtmlTitleAreaDialog d = new HtmlTitleAreaDialog(shell,
            title, message,
            image, statusText);
        d.open();
      }
    }
    else {
      // Reached when isActivated is false, which is the deactivation message.
      String title =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O8");
      String message =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                             "O38");
      String statusText =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                             "O45");
      Image image =
          ImageDescriptor.createFromURL(getWizardImageUrl()).createImage();
      HtmlTitleAreaDialog d = new HtmlTitleAreaDialog(shell, title, message,
                                                      image, statusText);
      d.open();
    }
  }




  /**
   * Show html errors to user using a dialog.
   *
   * @param shell Shell
   * @param exception Exception
   */
  public static void showLicenseError(Shell shell, Exception exception) {
    // Only HTML-flagged license exceptions get the HTML dialog. All other exceptions have their
    // message wrapped in O32 and shown in a plain error box.
    if((exception instanceof LicenseException) &&
       ((LicenseException)exception).isHtml()) {
      String title =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                           "O8");
      String message =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                          "O36");
      Image image =
          ImageDescriptor.createFromURL(getWizardImageUrl()).createImage();
      HtmlTitleAreaDialog d = new HtmlTitleAreaDialog(shell, title, message,
                                                      image,
                                                      getHtmlText((LicenseException)
        exception));

      d.open();
    }
    else {
      Object[] args = {exception.getMessage()};
      String message =
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                           "O32", args);
      showLicenseError(shell, message);
    }
  }




  /**
   * Shows the error message
   *
   * @param shell Shell
   * @param message String
   */
  public static void showLicenseError(Shell shell, String message) {
    String title =
        NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O9");

    MessageDialog.openError(shell, title, message);
  }




  /**
   * Builds the request string
   *
   * @param orderId String
   * @param serialNumber String
   * @return String
   * @throws LicenseException if the product is not found or if the serial
   *   number can't be parsed for the prod id
   */
  public static String buildActivationRequest(String orderId,
                                              String serialNumber)
      throws LicenseException {
    // The prod id is parsed from the end of the serial number, so its
    // length has to be greater than 4
    String prodId = getProdIdFromSerialNumber(serialNumber);

    // Short or null serial numbers fail here with an exception, not later inside Master.
    if(prodId == null) {
      throw new LicenseException(
                       NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
          "O30"));
    }

    String[] info = LicenseMgr.getProdInfo(prodId);

    // An unknown prod id fails here, before any request is built.
    if(info == null) {
      throw new LicenseException(
                       NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
          "O31"));
    }

    return Master.getActivationRequest(info[0], info[1], info[2], orderId,
                                       serialNumber);
  }




  /**
   * Builds the request url
   *
   * @param license License
   * @return String
   * @throws LicenseException
   */
  public static String buildDeactivationRequest(License license)
      throws LicenseException {
    return Master.getDeActivationRequest(license);
  }




  /**
   * Force restart of eclipse
   *
   * @param shell Shell
   */
  public static void restartEclipse(Shell shell, boolean activate) {
    String prod = getProductName(getProdId());
    String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                     "O40b",
                                                     prod);
    String id = activate ? "O40c" : "O40d";
    String message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), id,
                                               prod);

    // The message is shown before any restart so the user sees it first.
    MessageDialog.openError(shell, title, message);

    // Write a ".clean" marker file into the install location.
    try {
      Location location = Platform.getInstallLocation();
      java.net.URL url = location.getURL();
      File file = UrlUtil.getUrlFile(url);

      // An empty ".clean" file is written in the install location directory. An IOException is
      // only logged, and the restart below still happens.
      file = new File(file, ".clean");

      FileUtil.writeTextFile(file, "");
    } catch(IOException e) {
      LogMgr.getUnhandledExceptionLogger().error("LicenseUIManager.verifyLicense",
                                                 e);
    }

    if(activate) {
      // Restart happens only for activation. For the other case the user is told but the workbench
      // keeps running.
      PlatformUI.getWorkbench().restart();
    }
  }

}
