// Stand-in for WTP's new-JSP wizard (org.eclipse.jst.jsp.ui): the workbench's new-file wizard.
package org.eclipse.jst.jsp.ui.internal.wizard;

import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;

public class NewJSPWizard extends BasicNewFileResourceWizard {
}
