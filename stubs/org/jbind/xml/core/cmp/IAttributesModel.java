// Stand-in for the JBind XML-schema binding library: the attributes of a type.
package org.jbind.xml.core.cmp;

import java.util.Iterator;

public interface IAttributesModel {
	/** The attribute declarations (IAttrRefOrDecl) of the type, inherited ones included. */
	Iterator iterAttributes();
}
