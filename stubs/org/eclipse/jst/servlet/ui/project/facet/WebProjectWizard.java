// Stand-in for WTP's dynamic web project wizard (org.eclipse.jst.servlet.ui): the workbench's new-project wizard.
package org.eclipse.jst.servlet.ui.project.facet;

import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class WebProjectWizard extends BasicNewProjectResourceWizard {
}
