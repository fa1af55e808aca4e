// Stand-in for the JBind XML-schema binding library: a model group (sequence, choice, all).
package org.jbind.xml.core.content;

import java.util.Iterator;

public interface IElemGroupDesc {
	/** The particles of the group: IElemDecl, IElemGroupDecl (nested group) or IElemGroupRef. */
	Iterator iterContent();
}
