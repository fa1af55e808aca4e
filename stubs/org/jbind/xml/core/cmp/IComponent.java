// Stand-in for the JBind XML-schema binding library: a top-level schema component.
package org.jbind.xml.core.cmp;

public interface IComponent {
	/** One of the ISymbolspaces constants. */
	int getSymbolspace();
}
