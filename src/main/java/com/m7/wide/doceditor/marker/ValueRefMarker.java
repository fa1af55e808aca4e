package com.m7.wide.doceditor.marker;

import com.m7.wide.Location;
import com.m7.wide.Marker;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.ValueReference;

/**
 * Marks a reference to a value.
 */
public class ValueRefMarker extends Marker
{

    /**
     * A value without a field name delegates to the declaration of its variable. Otherwise it uses
     * the field's marker, and if that is null the base marker is used.
     */
    public ValueRefMarker(ValueReference valRef, DocumentElement elem)
    {
        if (valRef.getFieldName() == null) {
            mDelegateMarker = new VarDeclMarker(valRef.getVariable().getName(), elem);
        } else {
            mDelegateMarker = valRef.getFieldMarker();
        }
    }

    public Location getLocation()
    {
        if (mDelegateMarker != null)
            return mDelegateMarker.getLocation();
        else
            return super.getLocation();
    }

    public void open()
    {
        if (mDelegateMarker != null)
            mDelegateMarker.open();
        else
            super.open();
    }

    private Marker mDelegateMarker;
}
