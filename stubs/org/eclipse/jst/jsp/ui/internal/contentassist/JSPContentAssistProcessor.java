// Stand-in for WTP's JSP content-assist processor (org.eclipse.jst.jsp.ui): the HTML processor over the page markup.
package org.eclipse.jst.jsp.ui.internal.contentassist;

import org.eclipse.wst.html.ui.internal.contentassist.HTMLContentAssistProcessor;

/**
 * Content assist for the markup of JSP pages.
 */
public class JSPContentAssistProcessor extends HTMLContentAssistProcessor {
}
