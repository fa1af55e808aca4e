// Stand-in for the JBind XML-schema binding library: the facets of a simple type.
package org.jbind.xml.core.constraint;

import java.util.Iterator;

public interface IConstraints {
	Iterator iterConstraints();
}
