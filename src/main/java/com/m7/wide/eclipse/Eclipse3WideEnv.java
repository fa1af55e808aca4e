package com.m7.wide.eclipse;

import com.bea.workshop.common.ui.palette.core.PalettePlugin;
import com.bea.workshop.common.ui.palette.model.PaletteItem;
import com.m7.util.CollectionUtil;
import com.m7.util.StringUtil;
import com.m7.wide.HostProjectMgr;
import com.m7.wide.LogMgr;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.javasrc.Eclipse3JavaSrcManager;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.jstudio.appexplorer.search.ArtifactReferenceQuery;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.javasrc.JavaSrcManager;
import com.m7.wide.project.artifact.IArtifact;

import java.net.URL;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IHelpResource;

/**
 * WIDE Host Environment for Eclipse 3.
 */
public class Eclipse3WideEnv extends EclipseWideEnv
{
  public Eclipse3WideEnv(URL nitroxInstallUrl)
  {
    super(nitroxInstallUrl);
  }

  /** Show help for the given ID, or an info message if none is available */
  public void showHelp(String helpID)
  {
    if (helpID != null)
    {
      Plugin plugin = com.m7.wide.eclipse.jstudio.Plugin.getDefault();
      // Context IDs are the plugin's unique identifier, a dot, then helpID.
      IContext context = HelpSystem.getContext(plugin.getBundle().getSymbolicName() + '.' + helpID);
      if(context != null)
      {
        IHelpResource[] related = context.getRelatedTopics();
        if ( related != null && related.length > 0 )
        {
          // Only the last related topic is opened.
          int len = related.length;
          final String topicHref = related[len - 1].getHref();
          runBusy(new Runnable()
          {
            public void run()
            {
              org.eclipse.ui.PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(topicHref);
            }
          });
          // Returning here skips the info message, which is shown for a null ID, an unknown
          // context or a context with no related topics.
          return;
        }
      }
    }

    // no help topic found
    MessageDialog.showInfo(NitroxResourceUtil.getInstance().
                            getMessage(ResourceKeys.baseName(), "help.unavailable"));
  }

  /**
   * Runs the given <code>IWorkspaceRunnable</code> in a Nitrox workspace environment.
   *
   * @param workspaceRunnable the runnable to be run
   * @param progressMonitor The progress monitor to be used (may be null)
   * @param resource The resource that needs to be synchronized in order to do the operation.  May be null,
   *                 in which case the operation will be unsynchronized.
   * @see IWorkspaceRunnable
   */
  public void runInWorkspace(IWorkspaceRunnable workspaceRunnable, IProgressMonitor progressMonitor, int flags, IResource resource)
  {
    try
    {
      // With a resource, only its marker rule is claimed; with none, the rule stays null and the
      // run is unsynchronized.
      ISchedulingRule rule = null;
      if (resource != null)
        rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(resource);
      // AVOID_UPDATE asks the workspace to hold back resource change notifications while the
      // runnable runs.
      ResourcesPlugin.getWorkspace().run(workspaceRunnable, rule, IWorkspace.AVOID_UPDATE, progressMonitor);
    }
    catch (CoreException e)
    {
      // Only CoreException is caught and logged; unchecked exceptions still reach the caller.
      LogMgr.getUnhandledExceptionLogger().error("runInWorkspace", e);
    }
  }

  /** Does nothing. */
  public void forceWorkspaceRefresh()
  {
  }

  // ==============================================
  // Factory methods
  // ==============================================

  protected HostProjectMgr createHostProjectMgr()
  {
    return new Eclipse3HostProjectMgr();
  }

  public JavaSrcManager createJavaSrcManager()
  {
    return new Eclipse3JavaSrcManager();
  }

  // ==============================================
  // methods that can be used to track resources, e.g. why a particular class is included
  // ==============================================

  /** Return true if showArtifactReferences is implemented */
  public boolean canShowArtifactReferences()
  {
    PluginVersionIdentifier version = Eclipse3HostProjectMgr.getEclipseVersion();
    // True only on Eclipse 3.0; 3.1 and later versions return false.
    return (version.getMajorComponent() == 3 && version.getMinorComponent() == 0);
  }

  /**
   * Show search dialog displaying references between artifacts.
   * @param src the source artifact
   * @param dest the destination artifact for which references will be found
   * @param srcToDest whether to show references from src to dest, or the reverse
   */
  public void showArtifactReferences(IArtifact src, IArtifact dest, boolean srcToDest)
  {
    ArtifactReferenceQuery.showReferences(src, dest, srcToDest);
  }

  /** Get the ID of  WIDE editor applicable on the given extension (e.g. "jpd") */
  protected String getWideEditorId(String extension)
  {
    // A null extension has no editor.
    if (extension == null) return null;

    try
    {
      IExtension ext = null;

      // Look the editors extension up in the whole registry first, since the
      // plugin declaring it may not be visible from here; fall back to the
      // jStudio plugin's own descriptor.
      IExtensionPoint[] allPoints = Platform.getExtensionRegistry().getExtensionPoints();
      // Scans every extension point and stops at the first extension with this identifier.
      for (int i = 0; i < allPoints.length; i++)
      {
        IExtension[] allExts = allPoints[i].getExtensions();
        for (int j = 0; j < allExts.length; j++)
        {
          // check uniqueid
          if (allExts[j] != null && allExts[j].getUniqueIdentifier() != null
              && allExts[j].getUniqueIdentifier().equals("com.m7.nitrox.com.m7.wide.eclipse.editors"))
          {
            ext = allExts[j];
            break;
          }
        }
        if (ext != null) break;
      }
      if (ext == null)
        ext =  Platform.getExtensionRegistry().getExtension("com.m7.nitrox.com.m7.wide.eclipse.editors");

      IConfigurationElement[] elements = ext.getConfigurationElements();
      for (int i = 0; i < elements.length; i++)
      {
        IConfigurationElement element = elements[i];
        if (element.getName().equals("editor"))
        {
          String extensions = element.getAttribute("extensions");
          // The extensions attribute is a comma-separated list matched ignoring case, so "JPD"
          // finds an editor declared for "jpd"; the first matching editor element wins.
          List exts = StringUtil.strToList(extensions, ',', true);
          if (CollectionUtil.findStrIgnoreCase(extension, exts) != null)
            return element.getAttribute("id");
        }
      }
    }
    catch (Throwable t)
    {
      // Any lookup failure is logged and reported as no editor.
      LogMgr.getUnhandledExceptionLogger().error(t);
    }
    return null;
  }

  /** True if the active palette item has Swing transferable data */
  public boolean hasPaletteSwingTransferable()
  {
    PaletteItem activeItem = PalettePlugin.getDefault().getActivePaletteItem();
    if (activeItem != null)
    {
      return activeItem.hasSwingTransferableData();
    }
    return false;
  }

  /** Returns a WIDE-compatible java.awt.datatransfer.Transferable */
  public Object getPaletteSwingTransferable()
  {
    PaletteItem activeItem = PalettePlugin.getDefault().getActivePaletteItem();
    // Null when there is no active item or it carries no Swing data.
    if (activeItem != null && activeItem.hasSwingTransferableData())
    {
      return activeItem.getSwingTransferableData();
    }
    return null;
  }
}
