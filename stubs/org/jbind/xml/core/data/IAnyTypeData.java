// Stand-in for the JBind XML-schema binding library: a value of a type; toString() gives its text.
package org.jbind.xml.core.data;

public interface IAnyTypeData {
}
