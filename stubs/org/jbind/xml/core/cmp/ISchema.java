// Stand-in for the JBind XML-schema binding library: a read schema.
package org.jbind.xml.core.cmp;

import java.util.Iterator;

public interface ISchema {
	/** The top-level components of the schema (and of the schemas it includes or imports); symbolspace null for all. */
	Iterator iterComponents(Object symbolspace);
}
