// Stand-in for WTP's HTML content-assist processor (org.eclipse.wst.html.ui): the XML processor over the page's DOM model.
package org.eclipse.wst.html.ui.internal.contentassist;

import org.eclipse.wst.xml.ui.internal.contentassist.XMLContentAssistProcessor;

/**
 * Content assist for HTML markup: element, attribute and end-tag proposals of
 * the XML processor, from the content model the page declares.
 */
public class HTMLContentAssistProcessor extends XMLContentAssistProcessor {
}
