// Stand-in for the JBind XML-schema binding library: its entry point, reading schemas with Eclipse's XSD model (org.eclipse.xsd).
package org.jbind.xml.facade;

import org.jbind.xml.schema.instantiation.ISchemaReader;

public class JBindFacade {
	public static ISchemaReader createSchemaReader() {
		return new XsdSchemaReader();
	}
}
