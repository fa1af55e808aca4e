// Stand-in for WTP's HTML model handler (org.eclipse.wst.html.core): XML models whose documents are partitioned as HTML.
package org.eclipse.wst.html.core.internal.modelhandler;

import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.wst.html.core.internal.text.StructuredTextPartitionerForHTML;
import org.eclipse.wst.sse.core.internal.document.IDocumentLoader;
import org.eclipse.wst.xml.core.internal.encoding.XMLDocumentLoader;
import org.eclipse.wst.xml.core.internal.modelhandler.ModelHandlerForXML;

/**
 * Model handler of the HTML (and, through its base type, JSP) content type.
 */
public class ModelHandlerForHTML extends ModelHandlerForXML {
	public ModelHandlerForHTML() {
		setId("org.eclipse.wst.html.core.internal.modelhandler");
		setAssociatedContentTypeId("org.eclipse.wst.html.core.htmlsource");
	}

	/**
	 * Models still come from the inherited XML model loader, whereas WTP's handler loads them with
	 * an HTML model loader of its own.
	 */
	public IDocumentLoader getDocumentLoader() {
		return new HTMLDocumentLoader();
	}

	/** Loads structured documents with the HTML partitioner. */
	public static class HTMLDocumentLoader extends XMLDocumentLoader {
		public IDocumentPartitioner getDefaultDocumentPartitioner() {
			return new StructuredTextPartitionerForHTML();
		}

		public IDocumentLoader newInstance() {
			return new HTMLDocumentLoader();
		}
	}
}
