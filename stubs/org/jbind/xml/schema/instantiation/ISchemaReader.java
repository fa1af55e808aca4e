// Stand-in for the JBind XML-schema binding library: reads schemas.
package org.jbind.xml.schema.instantiation;

import java.net.URL;

import org.jbind.xml.core.cmp.ISchema;
import org.jbind.xml.msg.XmlException;

public interface ISchemaReader {
	ISchema readSchema(URL url, boolean isTopLevel, Object namespace) throws XmlException;
}
