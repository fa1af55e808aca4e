// Stand-in for the JBind XML-schema binding library: a declaration that has a type.
package org.jbind.xml.core.content;

import org.jbind.xml.core.type.IAnyType;

public interface IDataDesc {
	String getName();

	IAnyType getType();
}
