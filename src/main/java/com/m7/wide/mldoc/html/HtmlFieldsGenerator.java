package com.m7.wide.mldoc.html;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.generator.FieldsGenerator;
import com.m7.wide.mldoc.resources.ResourceKeys;
import com.m7.wide.webapp.ValueReference;

/**
 * Generates a document fragment displaying fields for an entity.
 *
 */
public class HtmlFieldsGenerator extends FieldsGenerator
{
    /**
     * One formatter serves the whole generator, so each getFragment call adds the current fields
     * to the same instance.
     */
    private HtmlDataFormatter mFormatter;


    /**
     * Creates a generator to display a fields dialog.
     * 
     * @param document the document that will be modified with
     * inserted fragments.
     */
    public HtmlFieldsGenerator(Document document)
    {
        // The display name is read from the resource bundle.
        super(document, CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "defaultFieldsGen.displayName"));
        mFormatter= new HtmlDataFormatter(document);
    }
    
    
    @Override
    public DocFragmentElem getFragment()
    {
        ValueReference[] fields= getFields();

        for (int i= 0; i < fields.length; i++)
            mFormatter.addValRef(fields[i]);
        
        return mFormatter.getFragment();
    }
}
