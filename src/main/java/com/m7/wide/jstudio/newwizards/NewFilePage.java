/*
 * A wizard page that picks the name and folder of a new file in a web app and reports whether that
 * file can be created. The constructor chooses the starting folder: the selected folder, or the
 * parent of the selected file, when it is in the app. Otherwise it uses the app's first content
 * URL, then moves to the first restricted root if the folder lies under none of them. mLocationUrl
 * holds the folder, and syncLocationField shows it in a read-only field. Name edits, setFile and
 * browsing each end in checkPageComplete, which resolves getFile and sets the message and whether
 * the page is complete.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.SpringTableHelper;
import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewFilePage extends WizardPage {

   private WebApp mWebApp;
   /**
    * When non-empty, the starting folder must lie under one of these roots, and browsing is
    * limited to them.
    */
   private URL[] mRestrictedUrls;
   private String mDefaultExtension;
   /**
    * When true, the name's extension must equal mDefaultExtension exactly.
    */
   private boolean mIsStrictExtension;
   private JTextField mNameField;
   private JTextField mLocationField;
   /**
    * The folder the new file goes into; the location field only displays it.
    */
   private URL mLocationUrl;
   private JButton mBrowseButton;

   public NewFilePage(WebApp webApp, String defaultExt, boolean strictExtension, URL[] restrictedUrls) {
      super("NewFilePage"); //$NON-NLS-1$
      mWebApp = webApp;
      mDefaultExtension = defaultExt;
      mIsStrictExtension = strictExtension;
      mRestrictedUrls = restrictedUrls;

      URL urlLocation = null;
      // Try to set the initial location to the selected folder or the
      // containing folder of the selected item.
      URL selUrl = WideEnv.getEnv().getSelectedUrl();
      if (selUrl != null && webApp.getFolderMapper().isInWebApp(selUrl)) {
         File selFile = UrlUtil.getUrlFile(selUrl);
         if (selFile.isFile()) {
            selFile = selFile.getParentFile();
         }
         urlLocation = FileUtil.getFileUrl(selFile);
      }

      if (urlLocation == null) {
         // Otherwise set the default location to the web-app's folder.
         URL[] webAppUrls = webApp.getFolderMapper().getContentUrls(true);
         if (webAppUrls.length != 0) {
            urlLocation = webAppUrls[0];
         }
      }

      // Example: with roots A and B and a starting folder under neither, the folder becomes A.
      if (restrictedUrls != null && restrictedUrls.length != 0) {
         boolean allowed = false;
         for (int i = 0; i < restrictedUrls.length; i++) {
            if (UrlUtil.isParentUrl(restrictedUrls[i], urlLocation)) {
               allowed = true;
               break;
            }
         }
         if (!allowed) {
            urlLocation = restrictedUrls[0];
         }
      }

      mLocationUrl = urlLocation;
      setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.title")); //$NON-NLS-1$
      setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.desc")); //$NON-NLS-1$
      // The page starts incomplete until a valid name is entered.
      setPageComplete(false);
   }

   public WebApp getWebApp() {
      return mWebApp;
   }

   /**
    * Sets the page's controls so that they show the properties of the specified
    * file.
    * 
    * @param file either the contents file or the location of the destination
    *           artifact
    */
   public void setFile(File file) {
      if (file == null) {
         return;
      }

      String name = null;
      URL urlLocation = null;

      // A path that does not exist, or a regular file, is split into a name and its parent folder.
      // An existing directory changes only the folder. Example: ".../web/index.jsp" gives the name
      // "index.jsp" and the folder ".../web". The fields are used, so createContents must have
      // run.
      if (!file.exists() || file.isFile()) {
         name = file.getName();
         file = file.getParentFile();
      }

      urlLocation = FileUtil.getFileUrl(file);
      if (urlLocation != null) {
         mLocationUrl = urlLocation;
         syncLocationField();
      }

      if (name != null) {
         mNameField.setText(name);
      }
      checkPageComplete();
   }

   /**
    * Returns the filename of the page's destination artifact.
    */
   public File getFile() {
      String fileName = mNameField.getText();
      if (fileName == null || fileName.length() == 0) {
         return null;
      }

      // The default extension is added only when the name has none. Example: "page" with default
      // "jsp" becomes "page.jsp", while "page.txt" stays as it is. The name is then resolved
      // against the folder URL.
      if (mDefaultExtension != null) {
         String extension = FileUtil.getFileExtension(fileName);
         if (extension == null) {
            fileName = fileName + '.' + mDefaultExtension;
         }
      }

      return UrlUtil.getUrlFile(UrlUtil.resolveUri(mLocationUrl, fileName));
   }

   /**
    * Gets the current location where files are being added to.
    */
   public File getFileLocation() {
      return UrlUtil.getUrlFile(mLocationUrl);
   }

   /**
    * Sets the current location where files are being added to.
    */
   public void setFileLocation(File folderFile) {
      setFile(folderFile);
   }

   /**
    * Returns true if an existing file is allowed to be overwritten.
    */
   protected boolean isAllowExistingFile() {
      // Subclasses return true so that an existing file gives a warning instead of an error.
      return false;
   }

   private void checkPageComplete() {
      String error = null;
      boolean isWarning = false;

      File file = getFile();
      // The checks run in order and the first match wins. A missing name, or one made only of an
      // extension such as ".jsp", counts as empty. An existing file comes next, and the
      // strict-extension check applies only to files that do not exist yet.
      if (file == null || FileUtil.removeFileExtension(file.getName()).length() == 0) {
         error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.emptyName"); //$NON-NLS-1$
      } else if (file.exists()) {
         if (isAllowExistingFile()) {
            error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.overwritefile", file.getName()); //$NON-NLS-1$
            isWarning = true;
         } else {
            error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.fileExists", file.getName(),
                  mLocationField.getText());
         }
      } else if (mIsStrictExtension) {
         String extension = FileUtil.getFileExtension(file.getName());
         if (!mDefaultExtension.equals(extension)) {
            error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.invalidExtension", mDefaultExtension); //$NON-NLS-1$
         }
      }

      if (error != null) {
         // 2 = warning, 3 = error
         setMessage(error, isWarning ? 2 : 3);
         // A warning still lets the page complete; an error blocks it.
         setPageComplete(isWarning);
      } else {
         setError(null);
         // On success the message is the description plus the path that will be created, built
         // from the location field and the file name.
         StringBuffer msg = new StringBuffer();
         msg.append(getDescription());
         msg.append("\n(will create ").append(mLocationField.getText()).append('/').append(file.getName()).append(')'); //$NON-NLS-1$
         setMessage(msg.toString());
         setPageComplete(true);
      }
   }

   private void initControls() {
      syncLocationField();
      // The location field is read-only, so only browsing or setFile can change the folder.
      mLocationField.setEditable(false);

      addTextFieldListener(mNameField);
      mBrowseButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            browseLocation();
         }
      });
   }

   private void syncLocationField() {
      String location = mWebApp.getFolderMapper().makeAbsoluteUri(mLocationUrl);
      // When the folder maps to no URI in the web app, the project name is shown, plus the
      // relative path when the folder lies below the project folder. Example: project "P" with
      // folder P/docs shows "P/docs".
      if (location == null) {
         location = mWebApp.getProject().getProjectName();
         URL projectUrl = mWebApp.getProject().getProjectFolderUrl();
         if (!mLocationUrl.equals(projectUrl) && UrlUtil.isParentUrl(projectUrl, mLocationUrl)) {
            location = location + '/' + UrlUtil.makeRelative(projectUrl, mLocationUrl);
         }
      }
      mLocationField.setText(location);
   }

   private void addTextFieldListener(JTextField srcField) {
      DocumentListener docListener = new DocumentListener() {
         public void insertUpdate(DocumentEvent e) {
            checkPageComplete();
         }

         public void removeUpdate(DocumentEvent e) {
            checkPageComplete();
         }

         // Attribute changes do not alter the text, so they need no check.
         public void changedUpdate(DocumentEvent e) {
         }
      };
      srcField.getDocument().addDocumentListener(docListener);
   }

   private void browseLocation() {
      URL rootUrls[] = null;
      if (mRestrictedUrls != null) {
         rootUrls = mRestrictedUrls;
      } else {
         rootUrls = mWebApp.getFolderMapper().getContentUrls(true);
      }

      // The chooser opens at the current folder and is limited to the restricted roots or the
      // app's content roots. Cancelling returns null and leaves everything as it was.
      File chosenDir = WideEnv.getEnv().getDialogManager().chooseFolder(getFileLocation(), rootUrls, null);
      if (chosenDir == null) {
         return;
      }
      mLocationUrl = FileUtil.getFileUrl(chosenDir);
      syncLocationField();
      checkPageComplete();
   }

   protected void createContents() {
      setLayout(new BorderLayout());
      setBorder(EMPTY_BORDER);

      SpringLayout layout = new SpringLayout();
      JPanel panel = new JPanel(layout);
      SpringTableHelper tableHelper = new SpringTableHelper(panel);

      mNameField = new JTextField(25);
      panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.fileName"))); //$NON-NLS-1$
      panel.add(mNameField);
      tableHelper.addRow(2);

      mBrowseButton = new JButton(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "browseLabel")); //$NON-NLS-1$

      mLocationField = new JTextField(25);
      panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "newwizards.file.location"))); //$NON-NLS-1$
      panel.add(mLocationField);
      panel.add(mBrowseButton);
      tableHelper.addRow(3);
      tableHelper.layout(0, 0, 10, 10);

      // initControls runs only after the fields and button exist, because it fills the location
      // field and attaches the listeners.
      initControls();
      add(panel, BorderLayout.NORTH);
   }
}
