/*
 * Wraps a new-project wizard, set up for existing source and driven by
 * EclipseNewProjectController, as a workbench wizard through SwingWizardWrapper.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.eclipse.dialog.SwingWizardWrapper;
import com.m7.wide.jstudio.newwizards.NewProjectWizard;

/**
 * The new project wizard for a web application whose files already exist, as a workbench
 * new-project wizard (com.m7.nitrox.jsp.NewProjectFromExistingWizard).
 */
public class NewProjectFromExistingWizard extends SwingWizardWrapper
{
	public NewProjectFromExistingWizard()
	{
		super(createWizard());
	}

	/**
	 * Static because it runs inside the super(...) call, before any instance method may be called.
	 */
	private static NewProjectWizard createWizard()
	{
		NewProjectWizard wizard = new NewProjectWizard(new EclipseNewProjectController());
		wizard.initForExistingSource();
		return wizard;
	}
}
