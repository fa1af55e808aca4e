/*
 * Creates a web project from either an existing source folder or an example, which may first be
 * downloaded over HTTP into a scratch cache once the user accepts its license. One of
 * initForExample or initForExistingSource must be called first; each records the creation kind and
 * adds the pages. What has been created so far is tracked in a ProjectResourcesState.
 * ensureProject, reached both on entering the mappings page and on finish, reuses that work while
 * the location choices are unchanged, or undoes it and starts over when they differ. Cancel and
 * dispose undo whatever is still tracked, while a successful finish keeps it by dropping the
 * state.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.wizard.Wizard;
import com.m7.util.ExceptionUtil;
import com.m7.util.FileUtil;
import com.m7.util.MutableObjectRef;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LogMgr;
import com.m7.wide.RunnableWithProgress;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.project.FolderMappingsPage;
import com.m7.wide.jstudio.project.FolderMappingsPanel;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.project.WebAppCopier;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class NewProjectWizard extends Wizard {
  public static final int EXISTING_SOURCE	= 2;
  public static final int EXAMPLE	= 3;

  private NewProjectController mController;
  private NewProjectLocationPage mLocationPage;
  private FolderMappingsPage mMappingsPage;
  /**
   * Work done so far for the current location choices; null before the first ensureProject and
   * after cleanup or a successful finish.
   */
  private ProjectResourcesState mCurrState;
  /**
   * The project exposed by getWebProject; cleanupOld does not reset it.
   */
  private WebProject mWebProject;
  /**
   * Stays 0 until one of the init methods sets it.
   */
  private int mProjectCreationKind;
  private URL mExampleUrl;
  private URL mExampleLicenseUrl;
  private String mExampleDisplayName;
  private String mExampleDefaultProjName;
  private String mCompilerCompliance;

  public NewProjectWizard(NewProjectController controller) {
    mController = controller;
    setWindowTitle(NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.actionsBaseName(), "newProject.wizard.title"));
    setDefaultPageImageUrl(ResourceKeys.baseClass().getResource("new-project.gif"));
  }

  /**
   * Kind and example details are set before commonInit, because the pages and the later project
   * state read them.
   */
  public void initForExample(URL exUrl, URL licenseUrl, String exDisplayName,
      String exDefaultProjName) {
    mProjectCreationKind = EXAMPLE;
    mExampleUrl = exUrl;
    mExampleLicenseUrl = licenseUrl;
    mExampleDisplayName = exDisplayName;
    mExampleDefaultProjName = exDefaultProjName;
    commonInit();
  }

  public void initForExistingSource() {
    mProjectCreationKind = EXISTING_SOURCE;
    commonInit();
  }

  /**
   * Builds the pages under runBusy; only the existing-source kind gets a mappings page after the
   * location page.
   */
  private void commonInit() {
    WideEnv.getEnv().runBusy(new Runnable() {
      public void run() {
        mLocationPage = new NewProjectLocationPage();
        addPage(mLocationPage);
        if (mProjectCreationKind == EXISTING_SOURCE) {
          mMappingsPage = new FolderMappingsPage() {
            // The project must exist before mappings are shown, so entering creates it from the
            // location page's directory and name.
            public void entering() {
              ensureProject();
              setInitialMappingsInfo(
                  mLocationPage.getProjectDirectory(), mLocationPage.getProjectName());
              super.entering();
            }

            public void exited() {
              super.exited();
              // mWebProject is still null when ensureProject failed on entering, so there is
              // nothing to save the mappings into.
              if (mWebProject == null) return;
              try {
                mWebProject.setFolderMappings(getMappings());
              } catch (IOException e) {
                MessageDialog.showError(e);
              }
            }
          };
          addPage(mMappingsPage);
        }
      }
    });
  }

  public int getProjectCreationKind() {
    return mProjectCreationKind;
  }

  public URL getExampleUrl() {
    if (getProjectCreationKind() != EXAMPLE) return null;
    return mExampleUrl;
  }

  public URL getExampleLicenseUrl() {
    if (getProjectCreationKind() != EXAMPLE) return null;
    return mExampleLicenseUrl;
  }

  public String getExampleDefaultProjectName() {
    if (getProjectCreationKind() != EXAMPLE) return null;
    return mExampleDefaultProjName;
  }

  public String getExampleDisplayName() {
    return mExampleDisplayName;
  }

  /**
   * Example projects use the value given by setCompilerCompliance; the other kinds read it from
   * the location page.
   */
  public String getCompilerCompliance() {
    if (getProjectCreationKind() == EXAMPLE)
      return mCompilerCompliance;
    else
      return mLocationPage.getCompilerComliance();
  }

  public void setCompilerCompliance(String compliance) {
    mCompilerCompliance = compliance;
  }

  public NewProjectController getController() {
    return mController;
  }

  public WebProject getWebProject() {
    return mWebProject;
  }

  public String getContextRoot() {
    return mLocationPage.getContextRoot();
  }

  /**
   * The result of mkdirs is ignored; the directory is returned whether it was just made or already
   * existed.
   */
  private File ensureProjectDirectory() {
    File projectDir = mLocationPage.getProjectDirectory();
    projectDir.mkdirs();
    return projectDir;
  }

  /**
   * Returns false when copying the example or creating the project fails. The state is kept in
   * that case, so a later call or cancel can still clean up what was done.
   */
  public boolean ensureProject() {
    // See if we've already done the work. If we haven't done any, then make sure all old stuff
    // is cleaned up.
    cleanupOld(false);

    if (mCurrState == null) {
      mCurrState = new ProjectResourcesState();
    }

    // Copy the example?
    if (getProjectCreationKind() == EXAMPLE && !mCurrState.mCopiedExampleProj) {
      if (!copyExampleProject()) return false;
      mCurrState.mCopiedExampleProj = true;
    }

    // Do we need to create a project?
    if (mCurrState.mWebProject == null) return createProject();

    return true;
  }

  /**
   * isCancel forces cleanup even when the choices are unchanged. For example, existing source at
   * one folder, then a switch to another: the first project is deleted but its files are kept, and
   * the state is reset so ensureProject builds a new one.
   */
  private void cleanupOld(boolean isCancel) {
    if (mCurrState == null) return;
    // Nothing was created yet, so there is nothing to undo.
    if (mCurrState.mWebProject == null && mCurrState.mProjectDir == null) return;
    if (!isCancel && isSameProject()) return;

    RunnableWithProgress runnable = new RunnableWithProgress() {
      public void run(ITaskProgress progress) {
        progress.start(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(), "newProject.cleaningUp"), -1);
        // Only directories this wizard filled are deleted; existing source content belongs to the
        // user.
        boolean deleteContent = (mCurrState.mProjectCreationKind != EXISTING_SOURCE);
        if (mCurrState.mWebProject != null) {
          mController.deleteProject(mCurrState.mWebProject, deleteContent);
        } else if (deleteContent && mCurrState.mProjectDir != null) {
          try {
            if (mCurrState.mProjectDir.exists())
              FileUtil.deleteFolder(mCurrState.mProjectDir);
          } catch (IOException ex) {
            LogMgr.getUnhandledExceptionLogger().error("NewProjectWizard.cleanupOld", ex);
          }
        }
      }
    };
    getWizardDialog().progress(runnable, true);
    // Reset after the progress run, so the next ensureProject records the current choices afresh.
    mCurrState = null;
  }

  /**
   * Compares the recorded state with the current page values. Parts that were never created (null
   * in the state) are not compared.
   */
  private boolean isSameProject() {
    assert mCurrState != null;
    if (getProjectCreationKind() != mCurrState.mProjectCreationKind) return false;
    if (mCurrState.mProjectDir != null &&
        !mCurrState.mProjectDir.equals(mLocationPage.getProjectDirectory())) {
      return false;
    }
    if (mCurrState.mWebProject != null &&
        !mCurrState.mWebProject.getProjectName().equals(mLocationPage.getProjectName())) {
      return false;
    }
    if (getProjectCreationKind() == EXAMPLE &&
        !mCurrState.mExampleUrl.equals(getExampleUrl())) {
      return false;
    }
    return true;
  }

  /**
   * Downloads if needed, then copies the example into the project directory. The IOException is
   * caught inside the runnable and passed out through objRef, so it is reported after the progress
   * dialog returns.
   */
  private boolean copyExampleProject() {
    assert getProjectCreationKind() == EXAMPLE;

    File projectDir = ensureProjectDirectory();
    URL url = downloadExample(getExampleUrl());
    if (url == null) return false;
    final File exampleUrl = UrlUtil.getUrlFile(url);
    final MutableObjectRef objRef = new MutableObjectRef();
    RunnableWithProgress runnable = new RunnableWithProgress() {
      public void run(ITaskProgress progress) {
        progress.start(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(), "newProject.copyingSample"), -1);
        try {
          WebAppCopier copier = new WebAppCopier(exampleUrl, projectDir);
          copier.copy();
        } catch (IOException ex) {
          objRef.setObject(ex);
        }
      }
    };

    getWizardDialog().progress(runnable, true);
    if (objRef.getObject() != null) {
      MessageDialog.showError((Exception) objRef.getObject());
      LogMgr.getUnhandledExceptionLogger().error("NewProjectWizard.copyExampleProject",
          (Exception) objRef.getObject());
      return false;
    }

    return true;
  }

  // Returns null if it can't get the example
  private URL downloadExample(URL url) {
    if (UrlUtil.isHttpUrl(url)) {
      // See if we've already downloaded this one
      String filename = UrlUtil.getUrlFileName(url);
      final File example = new File(WideEnv.getEnv().getScratchFolder(), ".examples/" + filename);
      example.getParentFile().mkdirs();
      // The license dialog and the download both happen only when the cached file is absent.
      if (!example.exists()) {

        // Does the user have to accept a license agreement? If so show them the dialog
        URL licenseUrl = getExampleLicenseUrl();
        if (licenseUrl != null) {
          String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
              "newProject.license.title");
          String description = NitroxResourceUtil.getInstance().getMessage(
              ResourceKeys.actionsBaseName(), "newProject.license.description", getExampleDisplayName());
          boolean accept = WideEnv.getEnv().getDialogManager().acceptLicense(title, description, licenseUrl.toExternalForm());
          if (!accept) {
            String message = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(), "newProject.license.decline", getExampleDisplayName());
            MessageDialog.showError(message);
            // A declined license makes copyExampleProject return false, so no project is created.
            return null;
          }
        }

        final MutableObjectRef objRef = new MutableObjectRef();
        RunnableWithProgress runnable = new RunnableWithProgress() {
          public void run(ITaskProgress progress) {
            progress.start(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(), "newProject.downloadingSample"), -1);
            try {
              UrlReader reader = new UrlReader(url, false);
              reader.readContent(example);
            } catch (IOException ex) {
              objRef.setObject(ex);
            }
          }
        };
        getWizardDialog().progress(runnable, true);
        if (objRef.getObject() != null) {
          String message = NitroxResourceUtil.getInstance().getMessage(
              ResourceKeys.actionsBaseName(), "newProject.downloading.error",
              ExceptionUtil.getExceptionMessage((Exception) objRef.getObject()));
          MessageDialog.showError(message);
          LogMgr.getUnhandledExceptionLogger().error("NewProjectWizard.downloadExample",
              (Exception) objRef.getObject());
          return null;
        }
      }
      return FileUtil.getFileUrl(example);
    }
    return url;
  }

  /**
   * Runs under progress and records the new project in both the state and mWebProject.
   * MutableBoolean carries the outcome out of the runnable.
   */
  private boolean createProject() {
    assert mCurrState.mWebProject == null;

    final MutableBoolean success = new MutableBoolean(true);
    RunnableWithProgress runnable = new RunnableWithProgress() {
      public void run(ITaskProgress progress) {
        progress.start(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(), "newProject.creatingProject"), -1);
        String projectName = mLocationPage.getProjectName();
        File projectDir = ensureProjectDirectory();

        // Do we need a folder mapping?
        WebAppFolderMapper.MappingInfo[] mappings;
        File[] roots = FolderMappingsPanel.getWebAppRoots(projectDir);
        // Exactly one web-app root gives a single mapping of that root to "/". With none or
        // several roots, no mappings are made and the existing-source mappings page is left to
        // define them.
        if (roots.length == 1) {
          mappings = new WebAppFolderMapper.MappingInfo[] {
              new WebAppFolderMapper.MappingInfo(projectName, projectDir, roots[0], "/")
          };
        } else {
          assert getProjectCreationKind() != EXAMPLE; // WebAppCopier should have worked for this one
          mappings = new WebAppFolderMapper.MappingInfo[0];
        }

        mCurrState.mWebProject = mController.createProject(projectName, projectDir, mappings,
            getProjectCreationKind() == EXISTING_SOURCE);
        // A null result from the controller is treated as failure, leaving mWebProject untouched.
        if (mCurrState.mWebProject == null) {
          success.value = false;
        } else {
          mWebProject = mCurrState.mWebProject;
          mWebProject.setContextRoot(getContextRoot());
        }
      }
    };

    getWizardDialog().progress(runnable, true);
    return success.value;
  }

  public boolean performFinish() {
    boolean b = ensureProject();
    // Dropping the state on success means the later dispose's cleanupOld returns early and keeps
    // the new project.
    if (b) mCurrState = null;
    return b;
  }

  public boolean performCancel() {
    // Cancel never fails; it only undoes what is still tracked.
    cleanupOld(true);
    return true;
  }

  public void dispose() {
    cleanupOld(true);
    super.dispose();
  }

  public boolean needsProgress() {
    return true;
  }

  public Dimension getPreferredPageDimension() {
    return new Dimension(460, 230);
  }

  /**
   * Snapshot of the choices that resources were built for, plus what has been built, so
   * isSameProject and cleanupOld can compare and undo.
   */
  private class ProjectResourcesState {
    int mProjectCreationKind;
    URL mExampleUrl;
    File mProjectDir;
    boolean mCopiedExampleProj;
    boolean mPluginsProjContentAdded;
    WebProject mWebProject;

    /**
     * Captures the kind, example URL and directory at the moment ensureProject first runs for
     * these choices.
     */
    ProjectResourcesState() {
      mProjectCreationKind = getProjectCreationKind();
      if (mProjectCreationKind == EXAMPLE) {
        mExampleUrl = getExampleUrl();
      }
      mProjectDir = mLocationPage.getProjectDirectory();
    }
  }

}
