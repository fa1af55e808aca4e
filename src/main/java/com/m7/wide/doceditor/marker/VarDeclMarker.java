/*
 * Finds the declaration of a named variable visible at a document element and delegates location
 * and opening to a marker for it. A variable declared in the document gets an ElemMarker. An
 * external variable uses its first definition marker, or else a "java" marker naming its type's
 * class. When no target is found, the base marker is used.
 */
package com.m7.wide.doceditor.marker;

import com.m7.wide.Location;
import com.m7.wide.Marker;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.VariableIterator;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.Variable;

/**
 * Marks the location where a variable is declared.
 */
public class VarDeclMarker extends Marker
{

    public VarDeclMarker(String varName, DocumentElement elem)
    {
        super(null, elem.getDocument().getWebApp());
        computeVar(elem, varName);
        // No variable of that name was found, so no delegate is set.
        if (mVar == null)
            return;
        if (mDeclaringElem != null) {
            if (mVar instanceof ScriptingVariable) {
                ScriptingVariable sVar = (ScriptingVariable)mVar;
                // Scripting variables narrow the marker to their own offset and length inside the
                // declaring element.
                mDelegateMarker = new ElemMarker(mDeclaringElem, sVar.getOffset(), sVar.getLength());
            } else {
                mDelegateMarker = new ElemMarker(mDeclaringElem);
            }
        } else {
            // Without a declaring element the variable is expected to be external.
            assert mVar instanceof ExternalVariable;
            Marker declMarks[] = ((ExternalVariable)mVar).getDefinitionMarkers();
            if (declMarks != null && declMarks.length != 0) {
                mDelegateMarker = declMarks[0];
                return;
            }
            DataType dt = mVar.getType();
            // Synthetic types get no Java class marker, so the base marker is used.
            if (dt != null && !dt.isSynthetic()) {
                mDelegateMarker = new Marker("java", elem.getDocument().getWebApp());
                mDelegateMarker.setAttributeValue("java.class", dt.getName());
            }
        }
    }

    private void computeVar(DocumentElement elem, String varName)
    {
        VariableIterator varIter = new VariableIterator(elem.getDocument());
        // The scan starts at the element's model offset, and the first variable with a matching
        // name wins.
        for (varIter.setOffset(elem.getModelOffset()); varIter.hasNext();) {
            Variable var = varIter.nextVar();
            if (var.getName().equals(varName)) {
                mVar = var;
                mDeclaringElem = varIter.getElem();
                break;
            }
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

    private Variable mVar;
    private DocumentElement mDeclaringElem;
    private Marker mDelegateMarker;
}
