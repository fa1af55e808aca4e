/*
 * Name and type page for the iteration variable of an enumeration. Given the collection reference,
 * it fills in the type from the collection's component type and locks it when that type is
 * primitive. The reference can come at construction or later through setValRef. If the page's
 * components already exist, the change is applied at once; otherwise createContents applies it.
 * getIterVar combines the entered name and type into a nested-scope variable.
 */
package com.m7.wide.jstudio.bind.wizards;

import com.m7.util.TypeUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

/**
 * A page that specifies the iteration-variable name and type for
 * the <code>ValueReference</code> that enumerates over a collection.
 */
class IterVarNameTypePage extends VarNameTypePage
{
    private ValueReference mValRef;
    
    public IterVarNameTypePage(Document document, ValueReference valRef)
    {
        super(document);
        setValRef(valRef);
        setTitle(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "iterVarPage.title"));
    }

    /**
     * A null reference is stored but leaves the description and type unchanged.
     */
    public void setValRef(ValueReference valRef)
    {
        mValRef = valRef;
        
        if (valRef != null)
        {
            setDescription(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "iterVarPage.desc",
                valRef.toString()));
            
            // in case the page has already been created
            if (getComponentCount() != 0)
                valRefChanged();
        }
    }
    
    /**
     * Requires a complete page; the type is looked up by name in the web app.
     */
    public Variable getIterVar()
    {
        assert (isPageComplete());
        
        DataType dt = getDocument().getWebApp().getDataType(
            getVarType(), null);
        return new Variable(getVarName(), dt, Variable.NESTED_SCOPE);
    }
    
    private void valRefChanged()
    {
        // A null component type leaves the current type in place.
        DataType iterType = mValRef.getType().getComponentType();
        
        if (iterType != null)
        {
            setVarType(iterType.getName());
            // A primitive element type cannot be swapped for another, so the type control is
            // locked.
            if (TypeUtil.isPrimitive(iterType.getName()))
                allowTypeChange(false);
        }
    }
    
    protected void createContents()
    {
        super.createContents();
        setBorder(FieldsWizardPages.getPageMargins());
        
        if (mValRef != null)
            valRefChanged();
    }
    
    /**
     * Blocks moving forward when the chosen type has no display fields, because the following
     * field pages list that variable's fields.
     */
    public boolean canFlipToNextPage()
    {
        boolean canFlip = super.canFlipToNextPage();
        
        if (!canFlip)
            return false;
        
        return !(getIterVar().getType().getDisplayFields().isEmpty());
    }
}
