// Stand-in for the JBind XML-schema binding library: the kinds of schema components.
package org.jbind.xml.base;

public interface ISymbolspaces {
	int TYPE = 1;
	int ELEMENT = 2;
	int ATTRIBUTE = 3;
	int ELEMENT_GROUP = 4;
	int ATTRIBUTE_GROUP = 5;
}
