// Stand-in for WTP's HTML validator (org.eclipse.wst.html.core, not packaged by Debian): reports unterminated tags and comments.
package org.eclipse.wst.html.internal.validation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.validation.internal.core.Message;
import org.eclipse.wst.validation.internal.operations.LocalizedMessage;
import org.eclipse.wst.validation.internal.provisional.core.IMessage;
import org.eclipse.wst.validation.internal.provisional.core.IReporter;
import org.eclipse.wst.validation.internal.provisional.core.IValidationContext;
import org.eclipse.wst.validation.internal.provisional.core.IValidator;

/**
 * Checks each file of the validation context (workspace paths) for a tag
 * that is not ended by '&gt;' and a comment that is not ended by '--&gt;'.
 */
public class HTMLValidator implements IValidator {

	public void validate(IValidationContext helper, IReporter reporter) {
		String[] uris = helper.getURIs();
		for (int i = 0; uris != null && i < uris.length; i++) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uris[i]));
			if (!file.isAccessible()) {
				continue;
			}
			reporter.removeAllMessages(this, file);
			try {
				String text = read(file);
				for (int offset = 0; offset < text.length(); offset++) {
					if (text.startsWith("<!--", offset)) {
						int end = text.indexOf("-->", offset + 4);
						if (end < 0) {
							report(reporter, file, text, offset, "Comment is not closed");
							break;
						}
						offset = end + 2;
					} else if (text.charAt(offset) == '<' && offset + 1 < text.length()
							&& (Character.isLetter(text.charAt(offset + 1)) || text.charAt(offset + 1) == '/')) {
						int end = tagEnd(text, offset + 1);
						if (end < 0) {
							report(reporter, file, text, offset, "Tag is not closed");
						} else {
							offset = end;
						}
					}
				}
			} catch (Exception e) {
				report(reporter, file, "", 0, "Cannot read the file: " + e);
			}
		}
	}

	/** Index of the '&gt;' that ends the tag starting before from, or -1 when another tag or the end comes first. */
	private static int tagEnd(String text, int from) {
		char quote = 0;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				quote = (c == quote) ? 0 : quote;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i;
			} else if (c == '<') {
				return -1;
			}
		}
		return -1;
	}

	public static String read(IFile file) throws Exception {
		InputStream in = file.getContents(true);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString(file.getCharset());
		} finally {
			in.close();
		}
	}

	private void report(IReporter reporter, IFile file, String text, int offset, String msg) {
		report(this, reporter, file, text, offset, 1, msg);
	}

	/** Reports msg at offset of text (the file's), as a high-severity message of validator. */
	public static void report(IValidator validator, IReporter reporter, IFile file, String text, int offset,
			int length, String msg) {
		// Every problem is reported as an error here, whereas WTP's HTML validator takes each
		// problem's severity from its validation preferences.
		Message m = new LocalizedMessage(IMessage.HIGH_SEVERITY, msg, file);
		int line = 1;
		for (int i = 0; i < offset; i++) {
			line += (text.charAt(i) == '\n') ? 1 : 0;
		}
		m.setLineNo(line);
		m.setOffset(offset);
		m.setLength(length);
		reporter.addMessage(validator, m);
	}

	public void cleanup(IReporter reporter) {
	}
}
