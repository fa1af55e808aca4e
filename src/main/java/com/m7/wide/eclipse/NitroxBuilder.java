/*
 * An Eclipse project builder that keeps a WebProject's derived artifacts in step with workspace
 * changes. A full build, or an incremental or auto build with no recorded delta, rebuilds all
 * artifacts. Otherwise the resource delta is walked by an EclipseDeltaVisitor between start and
 * end builder events on the host project manager. When the monitor ends up cancelled, the
 * WebProject is flagged and an informational dialog may be posted to the Swing event thread. The
 * dialog's "do not show again" choice is kept in the preference manager.
 */
package com.m7.wide.eclipse;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;

public class NitroxBuilder extends IncrementalProjectBuilder {

	IProject currentProject;
    public final static String NITROX_BUILDER_ID = "com.m7.nitrox.nitroxbuilder";
    private final static String DONOT_SHOW_AGAIN_KEY = "com.m7.nitrox.builder.donotshowAgainKey";

	protected void startupOnInitialize() {
	}

	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
			throws CoreException {
		// An inaccessible project ends the build with no dependent projects, and build kinds other
		// than full, incremental and auto fall through without work.
		currentProject = this.getProject();
		if (currentProject == null  || !currentProject.isAccessible ())
			return new IProject[0];
		if (kind == FULL_BUILD) {
			fullBuild(monitor);
		} else if (kind == INCREMENTAL_BUILD || kind == AUTO_BUILD) {
			IResourceDelta delta = getDelta(getProject());
			if (delta == null) {
				fullBuild(monitor);
			} else {
				incrementalBuild(delta, monitor);
			}
		}
		return null;
	}

	protected void clean(IProgressMonitor monitor) {
	}

	protected void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor)
			throws CoreException {
		// The Eclipse project is mapped to its WebProject by filesystem location. An unknown
		// (null) project still gets its delta visited, but a known project that is not listening
		// skips the increment.
		final File root = getProject().getLocation().toFile();
		final WebProject project = ProjectManager
		        .getProjectManager().getProject(root);

		if (project != null && !project.isListening()) {
			return;
		}

		EclipseHostProjectMgr host = (EclipseHostProjectMgr) WideEnv
		        .getEnv().getHostProjectMgr();
		EclipseProgress progress = new EclipseProgress(monitor);

		try {
			// The start event is paired with endBuilderEvent in finally, so the host sees the end
			// even if the visitor throws. Throwables are logged and not rethrown, so this step
			// never fails the build.
			host.startBuilderEvent(progress);
			delta.accept(new EclipseDeltaVisitor(monitor, Util
			        .countDelta(delta)));
		}
		catch (Throwable t) {
			LogMgr.getUnhandledExceptionLogger().error("incrementalBuild failed", t);
		}
		finally {
		    // Cancellation is read from the wrapping progress. Only a known project is flagged,
		    // but the warning is raised either way.
		    if (project != null && progress.isCanceled()) {
		    	project.setAppXRayCancelled(true);
		    }
		    host.endBuilderEvent(progress);
		    
		    if(progress.isCanceled()) {
		        warn();
		    }
		}

	}

	protected void fullBuild(IProgressMonitor monitor) throws CoreException {
		final WebProject project = ProjectManager
				.getProjectManager().getProject(
						getProject().getLocation().toFile());

		// With no WebProject, or one already building, the method returns at once. A rebuild then
		// runs only for a project that is listening or whose database needs rebuilding.
		if (project == null || project.isBuilding()) {
			return;
		}

		if (project.isListening() || project.needDbRebuild()) {
			try {
			    project.rebuildAllArtifacts(new EclipseProgress(monitor));
			}
			catch (Throwable e) {
				LogMgr.getUnhandledExceptionLogger().error(e);
			}
			
			//check for build cancellation
			if(monitor.isCanceled()) {
				project.setAppXRayCancelled(true);
			    warn();
			}
			else {
				// A completed rebuild clears the cancelled flag that an earlier cancelled build
				// may have left set.
				project.setAppXRayCancelled(false);
			}
		}
	}
	
	// Tell the user that appXray was cancelled, unless they asked
	// not to be shown this again
	private void warn() {
		// The preference defaults to false, so the warning keeps appearing until the user ticks
		// the checkbox once.
		boolean doNotShowAgain = WideEnv
				.getEnv()
				.getPreferenceManager()
				.getBoolean(
						DONOT_SHOW_AGAIN_KEY,
						false);
		if (!doNotShowAgain) {
			// The dialog is built and shown on the Swing event thread through invokeLater rather
			// than on the builder's thread. The preference is read now but is written from the
			// Swing thread after interact returns.
			Runnable runnable = new Runnable() {
				public void run() {
				    String msg = NitroxResourceUtil.getInstance()
				            .getMessage(
				                    ResourceKeys.baseName(),
				                    "appxray.canceled",
				                    getProject()
				                            .getName());
					MessageDialog dialog = new MessageDialog(
							JOptionPane.INFORMATION_MESSAGE,
							JOptionPane.INFORMATION_MESSAGE,
							msg);
					dialog.addCheckbox(NitroxResourceUtil.getInstance().getMessage(
                            ResourceKeys.baseName(),
                            "appxray.donotshowagain"));
					dialog.interact();
					boolean donotShowAgain = dialog
							.getCheckboxValue();
					if (donotShowAgain) {
						WideEnv
								.getEnv()
								.getPreferenceManager()
								.setBoolean(
										DONOT_SHOW_AGAIN_KEY,
										true);
					}
				}
			};
			SwingUtilities.invokeLater(runnable);
		}

	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		super.setInitializationData(config, propertyName, data);
		if (data instanceof Hashtable) {
		}
	}
}
