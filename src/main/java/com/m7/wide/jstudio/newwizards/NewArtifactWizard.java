/*
 * Base wizard that makes artifacts for one web app and picks its pages when it is built. The
 * constructor resolves the target app and falls back to the IDE selection via getSelectedWebApp,
 * which maps the selected URL to a file, a project and an app in turn. A busy task then tests the
 * subclass's plugin: with no app, a disabled plugin, or a non-null getAvailabilityError, the
 * wizard shows a single ErrorPage. Otherwise it calls the subclass's addPages. Subclasses supply
 * getPluginType and addPages, and may override getAvailabilityError.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;

/**
 * Creates new artifacts for the current web-app.
 */
public abstract class NewArtifactWizard extends Wizard {

   private WebApp mWebApp;
   
   public NewArtifactWizard() {
      this(null);
   }
   
   public NewArtifactWizard(WebApp webApp) {
      if (webApp == null) {
         // A null argument falls back to the current selection, which can itself yield null; the
         // busy task below handles that case.
         webApp = getSelectedWebApp();
      }
      mWebApp = webApp;
      setDefaultPageImageUrl(ResourceKeys.baseClass().getResource("new-wizard.gif"));

      WideEnv env = WideEnv.getEnv();
      // The page choice runs inside runBusy. addPages is called only when no error was found, and
      // otherwise the error alone is shown.
      env.runBusy(new Runnable() {
         public void run() {
            String error = null;
            if (mWebApp != null) {
               WebAppPlugin plugin = getPlugin();
               if (plugin.isEnabled()) {
                  error = getAvailabilityError();
               } else {
                  error = getDisabledPluginError();
               }
            } else {
               String baseName = ResourceKeys.actionsBaseName();
               error = NitroxResourceUtil.getInstance().getMessage(baseName, "newwizards.noWebApp");
            }
            
            if (error == null) {
               addPages();
            } else {
               addPage(new ErrorPage(error));
            }
         }
      });
   }
   
   /**
    * Sets the pages that the new wizard should show.
    */
   public abstract void addPages();
   
   public WebApp getWebApp() {
      return mWebApp;
   }
   
   public WebAppPlugin getPlugin() {
      WebApp webApp = getWebApp();
      if (webApp == null) {
         return null;
      }
      return webApp.getPlugin(getPluginType());
   }
   
   /**
    * A null result means the wizard is available; subclasses override this to give a reason it is
    * not.
    */
   public String getAvailabilityError() {
      return null;
   }
   
   /**
    * Called only when the plugin exists but is disabled, so getPlugin() is non-null here. The
    * message takes the project name and the plugin's display name.
    */
   protected String getDisabledPluginError() {
      String baseName = ResourceKeys.actionsBaseName();
      return NitroxResourceUtil.getInstance().getMessage(baseName, "newwizards.noPlugin",
            mWebApp.getProject().getProjectName(), getPlugin().getMetaData().getDisplayName());
   }

   /**
    * Returns the plugin type that uses this new wizard.
    */
   public abstract String getPluginType();
   
   public static WebApp getSelectedWebApp() {
      URL selUrl = WideEnv.getEnv().getSelectedUrl();
      if (selUrl == null) {
         return null;
      }
      File selFile = UrlUtil.getUrlFile(selUrl);
      if (selFile == null) {
         return null;
      }

      WebProject project = ProjectManager.getProjectManager().getProjectForFile(selFile, false);
      if (project == null) {
         return null;
      }

      WebApp webApp = project.getWebAppForFile(selFile);
      // If the file is in no web app of its project, the project's first web app is used; a
      // project with no web apps gives null.
      if (webApp == null && project.getCountWebApps() != 0) {
         webApp = project.getWebApp(0);
      }
      return webApp;
   }
   
   public Dimension getPreferredPageDimension() {
      return new Dimension(430, 260);
   }
   
   private class ErrorPage extends WizardPage {
      public ErrorPage(String error) {
         setTitle("New Artifact");
         setError(error);
         // The page is never complete, so the wizard cannot finish from it.
         setPageComplete(false);
      }

      protected void createContents() {
         setLayout(new BorderLayout());
      }
   }
}
