// Stand-in for the JBind XML-schema binding library: a simple or complex type.
package org.jbind.xml.core.type;

import org.jbind.xml.core.cmp.IAttributesModel;
import org.jbind.xml.core.cmp.IContentModel;
import org.jbind.xml.core.constraint.IConstraints;

public interface IAnyType {
	/** The name, or null for an anonymous type. */
	String getName();

	/** The type it derives from, or null at the top of the hierarchy. */
	IAnyType getBaseType();

	IContentModel getContentModel();

	IAttributesModel getAttributesModel();

	/** The facets of a simple type (or of the text of a complex type with simple content), or null. */
	IConstraints getConstraints();
}
