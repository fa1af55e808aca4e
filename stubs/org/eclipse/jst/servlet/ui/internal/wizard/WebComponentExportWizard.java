// Stand-in for WTP's WAR export wizard (org.eclipse.jst.servlet.ui): exports the selected resources to an archive file.
package org.eclipse.jst.servlet.ui.internal.wizard;

import org.eclipse.ui.wizards.datatransfer.ZipFileExportWizard;

public class WebComponentExportWizard extends ZipFileExportWizard {
}
