// Stand-in for the JBind XML-schema binding library: a schema could not be read.
package org.jbind.xml.msg;

public class XmlException extends Exception {
	public XmlException(String message) {
		super(message);
	}

	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
