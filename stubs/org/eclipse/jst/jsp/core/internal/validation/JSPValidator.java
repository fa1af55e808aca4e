// Stand-in for WTP's JSP validator (org.eclipse.jst.jsp.core, not packaged by Debian): reports unterminated JSP elements.
package org.eclipse.jst.jsp.core.internal.validation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.html.internal.validation.HTMLValidator;
import org.eclipse.wst.validation.internal.core.ValidationException;
import org.eclipse.wst.validation.internal.provisional.core.IReporter;
import org.eclipse.wst.validation.internal.provisional.core.IValidationContext;
import org.eclipse.wst.validation.internal.provisional.core.IValidator;

/**
 * Base of the JSP validators: checks each file of the validation context
 * (workspace paths). This one reports a scriptlet, expression, declaration,
 * directive or JSP comment that is not closed.
 */
public class JSPValidator implements IValidator {

	public void validate(IValidationContext helper, IReporter reporter) throws ValidationException {
		String[] uris = helper.getURIs();
		for (int i = 0; uris != null && i < uris.length; i++) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uris[i]));
			if (!file.isAccessible()) {
				continue;
			}
			reporter.removeAllMessages(this, file);
			String text;
			try {
				text = HTMLValidator.read(file);
			} catch (Exception e) {
				report(reporter, file, "", 0, "Cannot read the file: " + e);
				continue;
			}
			validateFile(file, text, reporter);
		}
	}

	protected void validateFile(IFile file, String text, IReporter reporter) {
		for (int start = text.indexOf("<%"); start >= 0; start = text.indexOf("<%", start + 2)) {
			boolean comment = text.startsWith("<%--", start);
			int end = text.indexOf(comment ? "--%>" : "%>", start + 2);
			if (end < 0) {
				report(reporter, file, text, start, comment ? "JSP comment is not closed" : "JSP element is not closed");
				return;
			}
			start = end;
		}
	}

	protected void report(IReporter reporter, IFile file, String text, int offset, String msg) {
		HTMLValidator.report(this, reporter, file, text, offset, 2, msg);
	}

	public void cleanup(IReporter reporter) {
	}
}
