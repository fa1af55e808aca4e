// Stand-in for the JBind XML-schema binding library: how often an attribute may occur.
package org.jbind.xml.base;

public final class AttributeOccurence {
	public static final AttributeOccurence OPTIONAL = new AttributeOccurence("optional");
	public static final AttributeOccurence REQUIRED = new AttributeOccurence("required");
	public static final AttributeOccurence PROHIBITED = new AttributeOccurence("prohibited");

	private final String mName;

	private AttributeOccurence(String name) {
		mName = name;
	}

	public String toString() {
		return mName;
	}
}
