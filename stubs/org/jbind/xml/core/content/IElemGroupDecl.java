// Stand-in for the JBind XML-schema binding library: a nested model group.
package org.jbind.xml.core.content;

public interface IElemGroupDecl extends IElemGroupDesc {
}
