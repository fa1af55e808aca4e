/*
 * Edits an iterate element whose iteration variable may have no declared type, and keeps a
 * separate type field in step with that variable. The constructor and setElement record an
 * exception when the element is of another class, and initFields and fieldChanged rethrow it
 * before casting. initFields blanks the variable name on new elements and then fills the type
 * field. A change to the enumerable attribute re-derives the variable type and refreshes the
 * field, while a change to the type field rebuilds the variable with the chosen type.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.util.TypeUtil;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.elemkit.UntypedIterateElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

public class UntypedIterateTagEditor extends DefaultTagEditor
{
	public UntypedIterateTagEditor(DocumentElement elem, TagEditInfo editInfo)
	{
		super(elem, editInfo);
        
        if (elem != null && !(elem instanceof UntypedIterateElem))
            setterException = new IllegalArgumentException("Element is not an instance of UntypedIterateElem: " + elem.getClass().getName());
        else
            setterException = null;
	}
    
    /**
     * Copies the iteration variable's type name into the type field, leaving the field empty when
     * there is no variable or its type is unspecified.
     */
    private void syncIterTypeField()
    {
        DocumentElement docElem = getElement();
        if (docElem != null && !(docElem instanceof UntypedIterateElem))
        {
            // The exception recorded by the setter becomes the cause, so its stack trace shows
            // where the wrong element was supplied.
            if (setterException != null)
                throw new IllegalArgumentException(setterException);
            throw new IllegalArgumentException("Element was not instanceof UntypedIterateElem: " + docElem.getClass().getName());
        }
        UntypedIterateElem elem = (UntypedIterateElem)docElem;
        
        String typeName = null;
        Variable iterVar = elem.getIterVar();
        if (iterVar != null)
        {
            DataType dt = iterVar.getType();
            if (!dt.isUnspecified())
                typeName = dt.getName();
        }
        AttrEditor attrEditor = getAttrEditor(ITER_TYPE_FIELD);
        attrEditor.setValue(typeName != null ? new AttributeValue(typeName) : null);
        DataType implicitType = elem.getImplicitIterVarType();
        // The field is disabled only when an implicit type exists and is primitive; with no
        // implicit type it stays editable.
        attrEditor.setEnabled(implicitType == null || !TypeUtil.isPrimitive(implicitType.getName()));
    }
    
    /**
     * Only the type field gets the "type" subtype before the inherited factory builds its editor;
     * every other attribute passes through unchanged.
     */
    protected AttrEditor createFieldEditor(TagAttribute ta)
    {
        if (ta.getName().equals(ITER_TYPE_FIELD))
            ta.setSubType("type");
        return super.createFieldEditor(ta);
    }
    
    protected void initFields()
	{
		super.initFields();
        
        DocumentElement docElem = getElement();
        if (docElem != null && !(docElem instanceof UntypedIterateElem))
        {
            if (setterException != null)
                throw new IllegalArgumentException(setterException);
            throw new IllegalArgumentException("Element was not instanceof UntypedIterateElem: " + docElem.getClass().getName());
        }
        UntypedIterateElem elem = (UntypedIterateElem)docElem;
        
        if (!elem.isAdopted())
        {
            // New elements start with an empty iteration variable name attribute.
            elem.setAttributeValue(elem.getIterVarNameAttr(), new AttributeValue(""));
        }
        
        // Runs last, after the name reset, so the field reflects the element's current variable.
        syncIterTypeField();
	}
	
	protected void fieldChanged(AttrEditor attrEditor)
	{
        super.fieldChanged(attrEditor);
        
        DocumentElement docElem = getElement();
        if (docElem != null && !(docElem instanceof UntypedIterateElem))
        {
            if (setterException != null)
                throw new IllegalArgumentException(setterException);
            throw new IllegalArgumentException("Element was not instanceof UntypedIterateElem: " + docElem.getClass().getName());
        }
        UntypedIterateElem elem = (UntypedIterateElem)docElem;
        
        String name = attrEditor.getAttribute().getName();
        // Only the enumerable attribute and the type field get extra handling; other fields get
        // just the inherited behaviour.
        if (name.equals(elem.getEnumerableNameAttr()))
        {
            elem.syncIterVarType();
            syncIterTypeField();
        }
        else if (name.equals(ITER_TYPE_FIELD))
        {
            AttributeValue av = getAttrEditor(ITER_TYPE_FIELD).getValue();
            String typeName = av != null ? av.getString() : null;
            DataType dt;
            // A cleared field maps to the unspecified type instead of a lookup by a null name.
            if (typeName != null)
                dt = elem.getDocument().getWebApp().getDataType(typeName, null);
            else
                dt = DataType.getUnspecifiedType();
            Variable iterVar = elem.getIterVar();
            // The existing variable name is kept; with no variable, the rebuilt one gets an empty
            // name.
            String varName = iterVar != null ? iterVar.getName() : "";
            Variable newIterVar = new Variable(varName, dt, Variable.NESTED_SCOPE);
            elem.setIterVar(newIterVar);
        }
	}
    
    public void setElement(DocumentElement element)
    {
        super.setElement(element);
        
        if (element != null && !(element instanceof UntypedIterateElem))
            setterException = new IllegalArgumentException("Element is not an instance of UntypedIterateElem: " + element.getClass().getName());
        else
            setterException = null;
    }
    
    /**
     * Null whenever the element is null or an UntypedIterateElem.
     */
    private IllegalArgumentException setterException = null;
    
    /**
     * Editor name under which the iteration variable's type is edited.
     */
    private static final String ITER_TYPE_FIELD = "_varType";
}
