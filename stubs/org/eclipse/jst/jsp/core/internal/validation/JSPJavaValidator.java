// Stand-in for WTP's JSP Java validator (org.eclipse.jst.jsp.core); named only, it checks JSP elements as its base does.
package org.eclipse.jst.jsp.core.internal.validation;

public class JSPJavaValidator extends JSPValidator {
}
