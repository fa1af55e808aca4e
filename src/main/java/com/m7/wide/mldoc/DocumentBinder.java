package com.m7.wide.mldoc;

import com.m7.wide.webapp.ValueReference;

/**
 * A binder connects a plugin's bindable data to document elements.
 */
public interface DocumentBinder
{
	///////////////////////////////////// PLUGIN SUPPORT ///////////////////////////////

	/**
	 * Returns the type of the plugin that registered this binder
	 *
	 * @return the type of the plugin
	 */
	String getPluginType();


    /////////////////////////////// BINDING METHODS /////////////////////////////////

    /**
     * Returns if the binder can bind the given element to the data of the value reference.
     */
    boolean canBindToValRef( DocumentElement elem, ValueReference valRef );

    /**
     * Returns if the binder can bind the given element to a resource.
     */
    boolean canBindToRsrc( DocumentElement elem );

    /**
     * Creates a document element for the given value reference, relative to the reference
     * element.
     */
    DocumentElement createValRefElem( ValueReference valRef, Document doc, DocumentElement refElem );

    /**
     * Creates a document element for the given resource name and type, relative to the
     * reference element.
     */
    DocumentElement createResourceElem( String resName, String resType,
    		Document doc, DocumentElement refElem );
}
