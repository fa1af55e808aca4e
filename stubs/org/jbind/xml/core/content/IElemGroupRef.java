// Stand-in for the JBind XML-schema binding library: a reference to a named model group.
package org.jbind.xml.core.content;

public interface IElemGroupRef extends IElemGroupDesc {
}
