// Stand-in for WTP's HTML source-viewer configuration (org.eclipse.wst.html.ui, not packaged by Debian).
package org.eclipse.wst.html.ui;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.html.ui.internal.contentassist.HTMLContentAssistProcessor;
import org.eclipse.wst.sse.ui.internal.provisional.style.LineStyleProvider;
import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;

/**
 * Source configuration for HTML pages: the XML configuration, extended to the
 * HTML markup partition (colouring and content assist).
 */
public class StructuredTextViewerConfigurationHTML extends StructuredTextViewerConfigurationXML {
	private static final String HTML_DEFAULT = "org.eclipse.wst.html.HTML_DEFAULT";
	private static final String XML_DEFAULT = "org.eclipse.wst.xml.XML_DEFAULT";

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		String[] xml = super.getConfiguredContentTypes(sourceViewer);
		String[] types = new String[xml.length + 1];
		System.arraycopy(xml, 0, types, 0, xml.length);
		types[xml.length] = HTML_DEFAULT;
		return types;
	}

	protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String partitionType) {
		if (HTML_DEFAULT.equals(partitionType)) {
			return new IContentAssistProcessor[] { new HTMLContentAssistProcessor() };
		}
		return super.getContentAssistProcessors(sourceViewer, partitionType);
	}

	public LineStyleProvider[] getLineStyleProviders(ISourceViewer sourceViewer, String partitionType) {
		// HTML markup is coloured by the inherited XML style provider here, whereas WTP's
		// configuration has an HTML style provider of its own.
		return super.getLineStyleProviders(sourceViewer, HTML_DEFAULT.equals(partitionType) ? XML_DEFAULT : partitionType);
	}
}
