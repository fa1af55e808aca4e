// Stand-in for the JBind XML-schema binding library: the kinds of schema components.
package org.jbind.xml.base;

public interface ISymbolspaces {
	int ELEMENT = 2;
}
