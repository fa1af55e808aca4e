package com.m7.wide;

/**
 * Java Locator interface.  JavaLocator defines all the attributes that can be 
 * used in a marker for a Java file.
 *
 */
public interface JavaLocator extends Locator {
    /**
     * The name of the Java locator.
     */
	String JAVA_LOCATOR_NAME = "java";

    /**
     * The attribute name for the FQCN of the Java class that has a marked location.
     */
	String CLASS_ATTR = "java.class";

    /**
     * The attribute name for the (optional) field name in the Java class that has a marked location.
     */
	String FIELD_ATTR = "java.field";

    /**
     * The attribute name for the (optional) method name in the Java class that has a marked location.
     */
	String METHOD_ATTR = "java.method";
}
