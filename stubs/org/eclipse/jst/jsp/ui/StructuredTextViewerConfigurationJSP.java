// Stand-in for WTP's JSP source-viewer configuration (org.eclipse.jst.jsp.ui, not packaged by Debian).
package org.eclipse.jst.jsp.ui;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jst.jsp.ui.internal.contentassist.JSPContentAssistProcessor;
import org.eclipse.wst.html.ui.StructuredTextViewerConfigurationHTML;

/**
 * Source configuration for JSP pages: the HTML configuration, with the JSP
 * processor on the markup partition.
 */
public class StructuredTextViewerConfigurationJSP extends StructuredTextViewerConfigurationHTML {

	protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String partitionType) {
		if ("org.eclipse.wst.html.HTML_DEFAULT".equals(partitionType)) {
			return new IContentAssistProcessor[] { new JSPContentAssistProcessor() };
		}
		return super.getContentAssistProcessors(sourceViewer, partitionType);
	}
}
