// Stand-in for the JBind XML-schema binding library: a facet of a simple type.
package org.jbind.xml.core.constraint;

public interface IConstraint {
}
