/*
 * Runs a wizard page where the user names a new library and picks its source: a version to
 * download, or, when the config allows it, an existing directory on disk. Each widget change
 * writes its value into the shared WsLibraryConfig and reruns validateInput. validateInput checks
 * the name, then either refreshes the download details or checks the chosen directory. Both paths
 * may leave a suggested unique name in mSuggestedName, which setUniqueName copies into the name
 * field. setMessage then shows any error and marks the page complete only when there is none.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.ObjectUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.webapp.jarlib.JarLibInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WsLibrarySourcePage extends WizardPage
  {
    // reference to data model
    protected WsLibraryConfig mConfig;
    /**
     * When not null, this pins the page to one version: the combo lists only that version, and an
     * existing directory of another version is rejected.
     */
    protected String mVersion;
    
    // model list of library names
    private List mNames;

    // library name widgets
    protected Text mNameText;

    // download library widgets
    protected Button mDownloadButton;
    protected Combo mDownloadVersion;
    protected Label mDownloadLabel;
    
    // existing library widgets
    protected Button mExistingButton;
    protected Text mExistingFile;
    protected Button mExistingBrowseButton;

    // error message for page
    protected String mMessage;
    /**
     * Holds WizardPage.NONE or WizardPage.ERROR; only ERROR blocks completion in setMessage.
     */
    protected int mMessageType;

    // suggested unique name (will be set by validate input)
    protected String mSuggestedName;

    /**
     * The title uses the plain library label, while the description appends mVersion when the page
     * is pinned, e.g. "Lib 2.0". The list of taken names is read once here, so every uniqueness
     * check compares against this snapshot.
     */
    public WsLibrarySourcePage(WsLibraryConfig config, String version)
      {
        super("com.m7.wide.eclipse.library.WsLibrarySourcePage");
        mConfig = config;
        mVersion = version;
        
        String longLabel =
          (mVersion == null) ? mConfig.getLibraryLabel() : (mConfig.getLibraryLabel() + " " + mVersion);

        setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
            "library.new.title", mConfig.getLibraryLabel()));
        setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
          "library.new.desc", longLabel));

        mNames = mConfig.getWsLibraryManager().getAllWsLibraryNames();
      }

    /**
     * The download controls must be built before radioSelected and getUniqueVersionName run,
     * because both read mDownloadVersion. The existing-directory controls are built only when the
     * config allows them, so later code null-checks those widgets.
     */
    public void createControl(Composite parent)
      {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        composite.setLayout(layout);

        // library name
        Label nameLabel = new Label(composite, SWT.NULL);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        nameLabel.setLayoutData(gd);
        nameLabel.setText(
          NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "library.new.name"));
        mNameText = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        mNameText.setLayoutData(gd);
        // Every edit of the name, including the programmatic setText calls below and in
        // setUniqueName, stores the name in the config and revalidates.
        mNameText.addModifyListener(new ModifyListener()
          {
            public void modifyText(ModifyEvent e)
              {
                mConfig.setLibraryName(mNameText.getText());
                validateInput();
              }
          });


        // download library
        createDownloadControl(composite);

        // existing directory
        if (mConfig.allowExistingLib())
            createExistingControl(composite);
         
        // default selection
        mDownloadButton.setSelection(true);
        // Passing false only syncs widget enablement and the download flag; validation happens
        // through the next line, whose setText fires the modify listener.
        radioSelected(false);
        mNameText.setText(getUniqueVersionName(null));

        setControl(composite);
      }

    /**
     * The radio text names the download site of the first JarLibInfo, with a fixed fallback when
     * the list is empty. The version combo is filled in list order, so select(0) picks the first
     * listed version (the pinned one when mVersion is set). That select must precede
     * initDownloadLabel, which reads the combo text.
     */
    protected void createDownloadControl(Composite composite)
      {
        List list = mConfig.getJarLibInfoList();

        mDownloadButton = new Button(composite, SWT.RADIO);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.verticalIndent = 15;
        mDownloadButton.setLayoutData(gd);
        String downloadSiteName = (!list.isEmpty()) ? ((JarLibInfo)list.get(0)).getDownloadSiteName() : "BEA";
        String text = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
          "library.new.download", mConfig.getLibraryLabel(), downloadSiteName);
        mDownloadButton.setText(text);
        mDownloadButton.addSelectionListener(new SelectionListener()
          {
            public void widgetSelected(SelectionEvent e)
              {
                radioSelected(true);
              }
            public void widgetDefaultSelected(SelectionEvent e)
              {}
          });

        // version
        Label downloadVersion = new Label(composite, SWT.NULL);
        gd = new GridData();
        gd.horizontalIndent = 20;
        downloadVersion.setLayoutData(gd);
        downloadVersion.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
          "library.new.version"));
          
        mDownloadVersion = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
        gd = new GridData(GridData.GRAB_HORIZONTAL);
        gd.horizontalSpan = 2;
        mDownloadVersion.setLayoutData(gd);
        Iterator iter = list.iterator();
        while (iter.hasNext())
          {
            JarLibInfo info = (JarLibInfo)iter.next();
            if (mVersion == null || mVersion.equals(info.getVersion()))
                mDownloadVersion.add(info.getVersion());
          }
        mDownloadVersion.addSelectionListener(new SelectionListener()
          {
            public void widgetDefaultSelected(SelectionEvent e)
              {}
            public void widgetSelected(SelectionEvent e)
              {
                // validateInput refreshes mSuggestedName for the new version through
                // initDownloadLabel, and setUniqueName then puts it in the name field.
                validateInput();
                setUniqueName();
              }
          });
        
        mDownloadVersion.select(0);

        mDownloadLabel = new Label(composite, SWT.NULL);
        gd = new GridData();
        gd.horizontalSpan = 3;
        gd.horizontalIndent = 20;
        mDownloadLabel.setLayoutData(gd);

        initDownloadLabel();
      }

    protected void createExistingControl(Composite composite)
      {
        mExistingButton = new Button(composite, SWT.RADIO);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.verticalIndent = 10;
        mExistingButton.setLayoutData(gd);
        mExistingButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
          "library.new.existing", mConfig.getLibraryLabel()));
        mExistingButton.addSelectionListener(new SelectionListener()
          {
            public void widgetSelected(SelectionEvent e)
              {
                radioSelected(true);
              }
            public void widgetDefaultSelected(SelectionEvent e)
              {}
          });
        // Read-only, so its text changes only through the Browse button below.
        mExistingFile = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalIndent = 20;
        gd.horizontalSpan = 2;
        mExistingFile.setLayoutData(gd);

        mExistingBrowseButton = new Button(composite, SWT.PUSH);
        mExistingBrowseButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
          "browse"));
        mExistingBrowseButton.addSelectionListener(new SelectionListener()
          {
            public void widgetSelected(SelectionEvent e)
              {
                String file = selectInstalled(getShell(), mExistingFile.getText());
                // A null path means the dialog was cancelled, and nothing changes.
                if (file != null)
                  {
                    mExistingFile.setText(file);
                    mConfig.setLibraryLocation(new File(file));
                    validateInput();
                    setUniqueName();
                  }
              }
            public void widgetDefaultSelected(SelectionEvent e)
              {}
          });
      }

    /**
     * Builds "label - version", e.g. "Lib - 1.2", then makes it unique. With a null argument the
     * version comes from the URL version of the JarLibInfo for the combo's current text.
     */
    protected String getUniqueVersionName(String exactVersion)
      {
        StringBuffer buf = new StringBuffer(mConfig.getLibraryLabel());
        if (exactVersion == null)
          {
            String version = mDownloadVersion.getText();
            JarLibInfo info = mConfig.getJarLibInfo(version);

            exactVersion = info.getBeaUrlVersion();
          }
        buf.append(" - ");
        buf.append(exactVersion);
        
        String name = buf.toString();
        return getUniqueName(name);
      }

    /**
     * Skipping the set when the text already matches keeps the modify listener from looping.
     * validateInput sets the same suggestion again, so a second pass finds equal text and stops. A
     * null suggestion, left after an empty or duplicate name, changes nothing.
     */
    protected void setUniqueName()
      {
        if (mSuggestedName != null && !ObjectUtil.equalObjects(mSuggestedName, mNameText.getText()))
            mNameText.setText(mSuggestedName);
      }

    /**
     * Tries the name, then "name (1)" up to "name (18)" against the snapshot. The first free
     * candidate is returned. For example, if "Lib - 1.2" is taken but "Lib - 1.2 (1)" is not, the
     * result is "Lib - 1.2 (1)". If all of those are taken, the base name comes back, and
     * validateInput then reports it as a duplicate.
     */
    protected String getUniqueName(String name)
      {
        String uniqueName = name;
        int n = 20;
        for (int i=1; i<n; i++)
          {
            if (!mNames.contains(uniqueName))
                return uniqueName;

            StringBuffer buf = new StringBuffer(name);
            buf.append(" (");
            buf.append(i);
            buf.append(")");
            uniqueName = buf.toString();
          }
        return name;
      }
    
    protected void radioSelected(boolean validate)
      {
        // The existing button may be absent, in which case the download source is always in
        // effect.
        boolean isExisting = (mExistingButton != null && mExistingButton.getSelection());
        if (mExistingFile != null && mExistingBrowseButton != null)
          {
            mExistingFile.setEnabled(isExisting);
            mExistingBrowseButton.setEnabled(isExisting);
          }
        mDownloadVersion.setEnabled(!isExisting);
        // The config's download flag mirrors the download radio, so it is false whenever the
        // existing-directory radio is chosen.
        mConfig.setDownloadFromBea(mDownloadButton.getSelection());
        if (validate)
          {
            validateInput();
            setUniqueName();
          }
      }

    /**
     * Returns the chosen directory path, or null on cancel. The current field text is used as the
     * starting folder.
     */
    protected String selectInstalled(Shell shell, String initFile)
      {
        DirectoryDialog dialog = new DirectoryDialog(shell);
        dialog.setMessage(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.facetBaseName(), "library.new.select.existing", mConfig.getLibraryLabel()));
        dialog.setFilterPath(initFile);
        return dialog.open();
      }

    /**
     * Shows one message if this version was already downloaded to the scratch location, and
     * another naming the download site otherwise. It then records the combo version and the URL
     * version in the config and suggests a unique name built from the URL version.
     */
    protected void initDownloadLabel()
      {
        String version = mDownloadVersion.getText();
        JarLibInfo info = mConfig.getJarLibInfo(version);
        if (hasDownloaded(info))
            mDownloadLabel.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
              "library.new.download.previous", mConfig.getLibraryLabel(), info.getBeaUrlVersion()));
        else
            mDownloadLabel.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
              "library.new.download.site", mConfig.getLibraryLabel(), info.getBeaUrlVersion(), info.getDownloadSiteName()));

        mConfig.setLibraryVersion(version);
        mConfig.setLibraryExactVersion(info.getBeaUrlVersion());
        mSuggestedName = getUniqueVersionName(info.getBeaUrlVersion());
      }
    
    /**
     * Clears the message, type and suggestion on every run, so stale errors vanish once input is
     * fixed. The empty and duplicate name checks return early, which skips the download or
     * directory step, so the config version and the suggestion stay unchanged in those cases.
     */
    protected void validateInput()
      {
        mMessageType = WizardPage.NONE;
        mMessage = null;
        mSuggestedName = null;

        // name must be filled in
        String name = mNameText.getText();
        // getText is not null for an SWT Text, so in practice only the length test matters here.
        if (name == null || name.length() <= 0)
          {            
            mMessage = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
              "library.error.name.empty");
            mMessageType = WizardPage.ERROR;
            setMessage();
            return;
          }

        // name must be unique
        if (mNames.contains(name))
          {
            mMessage = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
              "library.error.name.duplicate", name);
            mMessageType = WizardPage.ERROR;
            setMessage();
            return;
          }

        // Only the existing radio selects the directory check; with no existing controls, the
        // download path always runs.
        if (mExistingButton != null && mExistingButton.getSelection())
            validateExistingFile();
        else
            initDownloadLabel();

        // Publishes whatever the branch left in mMessage and mMessageType; a null message with
        // type NONE clears the page message.
        setMessage();
      }

    /**
     * Sets at most one error, in order: empty path, missing or non-directory path, no matching
     * JarLibInfo, a missing required jar, then a version other than the pinned one.
     */
    protected void validateExistingFile()
      {
        // existing file, if select, must be filled in
        if (mExistingFile.getText().length() <= 0)
          {
            mMessage = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
              "library.error.existing.empty", mConfig.getLibraryLabel());
            mMessageType = WizardPage.ERROR;
          }
         else
          {
            // if directory does not exist, error
            File file = new File(mExistingFile.getText());
            // Looked up before the existence check so that the config update below runs whenever a
            // JarLibInfo matches, even when an error was found.
            JarLibInfo info = getExistingJarLibInfo(file);

            if (!file.exists() || !file.isDirectory())
              {
                mMessage = NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.facetBaseName(), "library.error.existing.directory");
                mMessageType = WizardPage.ERROR;
              }
            else if (info == null)
              {
                // not a known library
                mMessage = NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.facetBaseName(), "library.error.existing.valid", mConfig.getLibraryLabel());
                mMessageType = WizardPage.ERROR;
              }
            else
              {
                // check all required files exist
                String err;
                // The message parameters are the label, the matched version, the missing-jar text
                // and the URL version.
                if ((err = getIsValidLibrary(info, file)) != null)
                  {
                    Object [] params = new Object [] {mConfig.getLibraryLabel(), info.getVersion(), err,
                        info.getBeaUrlVersion()};
                    mMessage = NitroxResourceUtil.getInstance().getMessage(
                            ResourceKeys.facetBaseName(), "library.error.existing.valid.msg", params);
                    mMessageType = WizardPage.ERROR;
                  }
                else if ((err = getIsValidVersion(info)) != null)
                  {
                    mMessage = err;
                    mMessageType = WizardPage.ERROR;
                  }
              }

            if (info != null)
              {
                // always set library version 
                mConfig.setLibraryVersion(info.getVersion());
                
                // get exact version from manifest
                String exactVersion = info.getManifestVersion(file);
                // The exact version falls back to the matched library version when the manifest
                // gives null or an empty string.
                mConfig.setLibraryExactVersion((exactVersion == null || exactVersion.length() == 0) ?
                    info.getVersion() : exactVersion);
                // A suggestion is made only when the manifest returned a non-null value; otherwise
                // mSuggestedName stays null from validateInput and the name is left alone.
                if (exactVersion != null)
                    mSuggestedName = getUniqueVersionName(exactVersion);
              }
          }        
      }

    /**
     * The version counts as downloaded when a file or directory named after its URL version exists
     * in the config's scratch location.
     */
    protected boolean hasDownloaded(JarLibInfo info)
      {
        File scratch = mConfig.getDownloadScratchLocation();
        File versionFile = new File(scratch, info.getBeaUrlVersion());
        return versionFile.exists();
      }

    /**
     * Returns the first JarLibInfo, in the config's list order, whose isValidVersion accepts the
     * directory, or null when none does.
     */
    protected JarLibInfo getExistingJarLibInfo(File file)
      {
        List list = mConfig.getJarLibInfoList();
        Iterator iter = list.iterator();
        while (iter.hasNext())
          {
            JarLibInfo info = (JarLibInfo)iter.next();
            if (info.isValidVersion(file))
                return info;
          }
        return null;
      }

    /**
     * Each required jar is resolved relative to the chosen directory, under its jar lib subfolder
     * when one is set, e.g. "lib/x.jar". The first missing jar yields an error naming its absolute
     * path. A null result means all are present, which includes an empty list.
     */
    protected String getIsValidLibrary(JarLibInfo jarlib, File file)
      {
        List requiredJars = jarlib.getAllRequiredJars();
        int n = requiredJars.size();
        for (int i=0; i<n; i++)
          {
            JarLibInfo.LibraryJar requiredJar = (JarLibInfo.LibraryJar)requiredJars.get(i);
            String path;
            if (requiredJar.getJarLib() != null)
                path = requiredJar.getJarLib() + "/" + requiredJar.getJarName();
            else
                path = requiredJar.getJarName();

            File jarFile = new File(file, path);
            if (!jarFile.exists())
                return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
                  "library.error.required", jarFile.getAbsolutePath());
          }

        return null;
      }

    protected String getIsValidVersion(JarLibInfo jarlib)
      {
        // An unpinned page accepts any matched version.
        if (mVersion != null && !mVersion.equals(jarlib.getVersion()))
          {
            return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
              "library.error.version", mConfig.getLibraryLabel(), mVersion);
          }

        return null;    
      }

    protected void setMessage()
      {
        // Warnings or info messages would still let the page finish; only ERROR blocks it.
        boolean canFinish = (mMessageType != WizardPage.ERROR);
        setMessage(mMessage, mMessageType);
        setPageComplete(canFinish);
      }
  }
