// Plain stand-in for WTP's JSP EL content assist (org.eclipse.jst.jsp.ui): like its Java base, it proposes nothing.
package org.eclipse.jst.jsp.ui.internal.contentassist;

public class JSPELContentAssistProcessor extends JSPJavaContentAssistProcessor {
}
