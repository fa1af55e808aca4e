// Stand-in for the JBind XML-schema binding library: an element declaration.
package org.jbind.xml.core.content;

public interface IElemDecl extends IElemRefOrDecl {
}
