/*
 * Builds an HTML table fragment that lists an enumeration through the iterate element passed in.
 * getFragment creates a bordered table and points the iterate element at the insertion offset, the
 * enumeration and the iteration variable from the base generator. It then appends the iterate
 * element inside the table, with one data row of bound cells; a header row of field labels goes
 * before it when there are several fields.
 */
package com.m7.wide.mldoc.html;

import com.m7.util.BeanUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.IterateElem;
import com.m7.wide.mldoc.generator.EnumVarGenerator;
import com.m7.wide.webapp.ValueReference;

/**
 * Display tool for enumeration fields for HTML documents.
 *
 */
public class HtmlEnumVarGenerator extends EnumVarGenerator
{
    /**
     * Shared across calls: each getFragment call reconfigures this element and appends it into a
     * new table.
     */
    private IterateElem mIterateElem;
    
    
    /**
     * Creates an enumeration display with content within
     * the given iterate element.
     * @param document document displayed
     * @param iterateElem for each element that iterates on the table rows. 
     * @param displayName display name for the enumeration generator.
     */
    public HtmlEnumVarGenerator(Document document, IterateElem iterateElem, String displayName)
    {
        super(document, displayName);
        mIterateElem= iterateElem;
    }

    
    @Override
    public DocFragmentElem getFragment()
    {
        DocFragmentElem fragment= new DocFragmentElem(getDocument());
        HtmlTableElem table= createTable();
        ElementUtil.appendEndedTag(fragment, table);
        
        // These settings are taken from the base generator's state when the fragment is built, so
        // later changes there are not seen by this element.
        mIterateElem.setModelOffset(getInsertionOffset());
        mIterateElem.setEnumValRef(getEnumeration());
        mIterateElem.setIterVar(getIterationVariable());

        ValueReference[] fields= getFields();
        // Example: with no chosen fields and a type that has no display fields, one reference with
        // a null field name is used, giving a single cell bound to the iteration variable itself.
        if (fields.length == 0 && getIterationVariable().getType().getDisplayFields().isEmpty())
            fields= new ValueReference[]{new ValueReference(getIterationVariable(), null)};

        // After the substitution above, this branch is reached only when no fields were chosen but
        // the type does have display fields.
        if (fields.length == 0)
        {
            // With no columns to size it, the table gets a fixed width so the placeholder row
            // stays visible.
            table.setAttributeValue("width", new AttributeValue("300"));
            ElementUtil.appendEndedTag(table, mIterateElem);
            appendEmptyRow(mIterateElem);
        }
        else
        {
            // A single field gets no header row, so two fields give one labels row plus one data
            // row per item.
            if (fields.length > 1)
                appendLabelsRow(table, fields);
            ElementUtil.appendEndedTag(table, mIterateElem);
            appendFieldsRow(mIterateElem, fields);
        }

        return fragment;
    }


    private HtmlTableElem createTable()
    {
        HtmlTableElem table= (HtmlTableElem) getDocument().createTagElement(3, null, "table");
        table.setAttributeValue("border", new AttributeValue("1"));
        return table;
    }


    private void appendLabelsRow(HtmlTableElem table, ValueReference[] fields)
    {
        HtmlRowElem row= table.appendRow();
        row.appendHeaders(fields.length);
        CellIterator cellIter= row.cellIterator();
        for (int i= 0; i < fields.length; i++)
        {
            ValueReference valRef= fields[i];
            String fieldName= valRef.getFieldName();
            assert fieldName != null;
            // Each label is the display name derived from the field's property name.
            DocumentElement labelElem= DocumentUtil.createTextElem(getDocument(), BeanUtil.getBeanPropDisplayName(fieldName));
            cellIter.nextCell().appendChild(labelElem);
        }
    }


    private void appendFieldsRow(IterateElem iterElem, ValueReference[] fields)
    {
        HtmlRowElem row= (HtmlRowElem) getDocument().createTagElement(3, null, "tr");
        // The row is placed inside the iterate element so it is repeated once per enumeration
        // item.
        ElementUtil.appendEndedTag(iterElem, row);
        row.appendCells(fields.length);
        CellIterator cellIter= row.cellIterator();
        for (int i= 0; i < fields.length; i++)
        {
            ValueReference valRef= fields[i];
            DocumentElement valRefElem= BindingUtil.createValRefElem(valRef, getDocument(), null);
            assert valRefElem != null;
            if (valRefElem != null)
                cellIter.nextCell().appendChild(valRefElem);
        }
    }


    private void appendEmptyRow(IterateElem iterElem)
    {
        HtmlRowElem row= (HtmlRowElem) getDocument().createTagElement(3, null, "tr");
        ElementUtil.appendEndedTag(iterElem, row);
        row.appendCells(1);
    }
}
