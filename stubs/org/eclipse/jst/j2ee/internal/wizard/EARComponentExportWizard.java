// Stand-in for WTP's EAR export wizard (org.eclipse.jst.j2ee.ui): exports the selected resources to an archive file.
package org.eclipse.jst.j2ee.internal.wizard;

import org.eclipse.ui.wizards.datatransfer.ZipFileExportWizard;

public class EARComponentExportWizard extends ZipFileExportWizard {
}
