// Stand-in for WTP's JSP EL validator (org.eclipse.jst.jsp.core, not packaged by Debian): reports unterminated EL expressions.
package org.eclipse.jst.jsp.core.internal.validation;

import org.eclipse.core.resources.IFile;
import org.eclipse.wst.validation.internal.provisional.core.IReporter;

/**
 * Reports an expression-language expression ("${" or "#{") that has no
 * closing brace.
 */
public class JSPELValidator extends JSPValidator {

	protected void validateFile(IFile file, String text, IReporter reporter) {
		for (int i = 0; i + 1 < text.length(); i++) {
			char c = text.charAt(i);
			if ((c == '$' || c == '#') && text.charAt(i + 1) == '{' && (i == 0 || text.charAt(i - 1) != '\\')) {
				int end = text.indexOf('}', i + 2);
				if (end < 0) {
					report(reporter, file, text, i, "EL expression is not closed");
					return;
				}
				i = end;
			}
		}
	}
}
