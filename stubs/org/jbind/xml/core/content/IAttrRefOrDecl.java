// Stand-in for the JBind XML-schema binding library: an attribute declaration or use.
package org.jbind.xml.core.content;

import org.jbind.xml.base.AttributeOccurence;

public interface IAttrRefOrDecl extends IDataDesc {
	AttributeOccurence getOccurence();

	/** The default or fixed value, or null. */
	String getDefaultTextContent();
}
