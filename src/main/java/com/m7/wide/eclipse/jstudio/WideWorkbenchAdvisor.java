package com.m7.wide.eclipse.jstudio;

import org.eclipse.ui.application.WorkbenchAdvisor;

public class WideWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * The id must match an installed perspective for the first window to open in it.
	 */
	@Override
	public String getInitialWindowPerspectiveId() {

		return "org.eclipse.jst.j2ee.J2EEPerspective";
	}
}
