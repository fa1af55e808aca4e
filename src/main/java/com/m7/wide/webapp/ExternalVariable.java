package com.m7.wide.webapp;

import com.m7.wide.Marker;

import java.net.URL;

/**
 * Virtual variables identified from external sources and associated to the document.
 * These variables are not scriptable.
 */

public class ExternalVariable extends Variable {

    /**
     * External virtual variables are defined on the document and can only be defined
     * with one of the scopes 1 to 4.
     */
    public ExternalVariable(String name, DataType type, int scope)
    {
        // The scope is checked only when assertions are enabled; otherwise any value is stored.
        super(name, type, scope);
        
        // check and enforce the valid levels
        assert(scope == 1 ||
               scope == 2 ||
               scope == 3 ||
               scope == 4);

        // Always marked not scriptable, whatever the superclass sets by default.
        setScriptable(false);
    }

    // these methods return null or false by default
    public String getTitle() { return null; }
    public String getGroupLabel() { return null; }
    public Marker[] getDefinitionMarkers() { return null; }
    public boolean areDefinitionMarkersImplicit() { return false; }

    public boolean checkTypeChange(URL url)
    {
        return false;
    }
}
