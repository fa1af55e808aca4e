package com.m7.wide.eclipse.jstudio;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;

public class WideWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * The id must match an installed perspective for the first window to open in it.
	 */
	@Override
	public String getInitialWindowPerspectiveId() {

		return "org.eclipse.jst.j2ee.J2EEPerspective";
	}

	/**
	 * The workspace's resources get the IDE's adapters, which the navigator and the resource labels need.
	 */
	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		IDE.registerAdapters();
	}

	/**
	 * The pages show the workspace: Project Explorer lists its projects.
	 */
	@Override
	public IAdaptable getDefaultPageInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
}
