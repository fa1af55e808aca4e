package com.m7.wide.webapp;

import java.util.List;

/**
 * Implemented by a plugin (or a nested class of it) that introspects data types.
 */
 
public interface DataTypeIntrospector
{
    /**
     * Returns a new DataType with given name and optional type parameters.
     */
    DataType introspect(String type, List typeParams);

    /**
     * Introspectors must implement this method to specify how the fields of the
     * given DataType should be populated. This method is used with 
     * {@link com.m7.wide.webapp.DataType#setLoaded DataType.setLoaded()} to provide lazy loading.
     */
    void load(DataType dataType, boolean inherit, boolean propAccess);
}
