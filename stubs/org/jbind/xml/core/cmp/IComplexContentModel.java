// Stand-in for the JBind XML-schema binding library: a content model of child elements.
package org.jbind.xml.core.cmp;

import org.jbind.xml.core.content.IElemGroupDesc;

public interface IComplexContentModel extends IContentModel {
	/** The model group of the content, or null. */
	IElemGroupDesc getGroup();
}
