// Stand-in for the JBind XML-schema binding library: the content allowed in an element.
package org.jbind.xml.core.cmp;

import java.util.Iterator;

public interface IContentModel {
	boolean canContainText();

	boolean isEmpty();

	/** The element declarations (IElemRefOrDecl) allowed as children, at any depth of the model groups. */
	Iterator iterElements();
}
