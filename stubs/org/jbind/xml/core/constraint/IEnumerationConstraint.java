// Stand-in for the JBind XML-schema binding library: an enumeration facet.
package org.jbind.xml.core.constraint;

import java.util.Iterator;

public interface IEnumerationConstraint extends IConstraint {
	/** Map.Entry objects whose keys (IAnyTypeData) are the allowed values. */
	Iterator iterOptions();
}
