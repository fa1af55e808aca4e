// Stand-in for the JBind XML-schema binding library: an element declaration or reference.
package org.jbind.xml.core.content;

import org.jbind.xml.core.cmp.IComponent;

public interface IElemRefOrDecl extends IDataDesc, IComponent {
}
