package com.m7.wide.eclipse.jstudio;

import com.m7.wide.LogMgr;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.IDEInternalWorkbenchImages;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class WideWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * The id must match an installed perspective for the first window to open in it.
	 */
	@Override
	public String getInitialWindowPerspectiveId() {

		return "org.eclipse.jst.j2ee.J2EEPerspective";
	}

	/**
	 * The workspace's resources get the IDE's adapters, which the navigator and the resource labels need,
	 * and the IDE's images of projects and problems, which the resource and problem views show.
	 */
	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		IDE.registerAdapters();
		String[][] images = { {IDE.SharedImages.IMG_OBJ_PROJECT, "prj_obj.png"},
			{IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED, "cprj_obj.png"},
			{IDEInternalWorkbenchImages.IMG_OBJS_ERROR_PATH, "error_tsk.png"},
			{IDEInternalWorkbenchImages.IMG_OBJS_WARNING_PATH, "warn_tsk.png"},
			{IDEInternalWorkbenchImages.IMG_OBJS_INFO_PATH, "info_tsk.png"} };
		for (String[] image : images)
			configurer.declareImage(image[0],
				AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui.ide", "icons/full/obj16/" + image[1]), true);
	}

	/**
	 * The workspace is saved at exit, so that the next start finds it as it was left.
	 */
	@Override
	public void postShutdown() {
		try {
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (CoreException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
	}

	/**
	 * The pages show the workspace: Project Explorer lists its projects.
	 */
	@Override
	public IAdaptable getDefaultPageInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
}
