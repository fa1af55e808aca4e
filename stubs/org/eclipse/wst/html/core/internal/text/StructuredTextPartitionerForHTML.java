// Stand-in for WTP's HTML partitioner (org.eclipse.wst.html.core): the XML partitioning with markup typed as HTML.
package org.eclipse.wst.html.core.internal.text;

import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.text.rules.IStructuredTypedRegion;
import org.eclipse.wst.xml.core.internal.text.rules.StructuredTextPartitionerForXML;

/**
 * Partitions markup as XML does, but reports the markup partitions as
 * {@link #HTML_DEFAULT}, the type HTML and JSP source configurations serve.
 */
public class StructuredTextPartitionerForHTML extends StructuredTextPartitionerForXML {
	public static final String HTML_DEFAULT = "org.eclipse.wst.html.HTML_DEFAULT";
	private static final String XML_DEFAULT = "org.eclipse.wst.xml.XML_DEFAULT";

	/**
	 * Only the XML markup type is renamed, so script and style content get no partitions of their
	 * own, whereas WTP's HTML partitioner gives them their own partition types.
	 */
	private static String toHtml(String type) {
		return XML_DEFAULT.equals(type) ? HTML_DEFAULT : type;
	}

	protected void initLegalContentTypes() {
		String[] types = StructuredTextPartitionerForXML.getConfiguredContentTypes();
		fSupportedTypes = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			fSupportedTypes[i] = toHtml(types[i]);
		}
	}

	public String getDefaultPartitionType() {
		return HTML_DEFAULT;
	}

	public String getPartitionType(ITextRegion region, int offset) {
		return toHtml(super.getPartitionType(region, offset));
	}

	public String getPartitionTypeBetween(IStructuredDocumentRegion previous, IStructuredDocumentRegion next) {
		return toHtml(super.getPartitionTypeBetween(previous, next));
	}

	protected void setInternalPartition(int offset, int length, String type) {
		super.setInternalPartition(offset, length, toHtml(type));
	}

	public IStructuredTypedRegion createPartition(int offset, int length, String type) {
		return super.createPartition(offset, length, toHtml(type));
	}

	public IDocumentPartitioner newInstance() {
		return new StructuredTextPartitionerForHTML();
	}
}
