/*
 * Opens the marker of a data type, or of one of its named fields. A field name that the type does
 * not have brings up an error dialog instead.
 */
package com.m7.wide.doceditor.marker;

import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.webapp.DataType;

public class MarkerUtil
{

    public MarkerUtil()
    {
    }

    public static void openFieldMarker(DataType dt, String fieldName)
    {
        if (fieldName == null) {
            dt.getMarker().open();
        } else {
            DataType.Field field = dt.getField(fieldName);
            if (field != null)
                field.getMarker(dt).open();
            else
                MessageDialog.showError((new StringBuilder()).append("The class \"").append(dt.getName()).append(
                    "\" does not have a property named \"").append(fieldName).append("\".").toString());
        }
    }
}
