/*
 * Lets the user choose and order fields under a given value reference, then turns them into a
 * document fragment through a fields generator. A generator choice page appears only when more
 * than one generator is offered; otherwise the first one is used. The field pages come from
 * FieldsWizardPages, which receives the reference passed in. The fragment is built only when
 * getFragment is called.
 */
package com.m7.wide.jstudio.bind.wizards;

import com.m7.swing.wizard.Wizard;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.generator.FieldsGenerator;
import com.m7.wide.webapp.ValueReference;

import java.awt.Dimension;
import java.util.List;

public class FieldsWizard extends Wizard
{
    private List mFieldsGenerators;
    private Document mDocument;
    private ValueReference mValRef;
    private ChooseGeneratorPage mChooseGeneratorPage;
    private FieldsWizardPages mFieldsWizardPages;

    public FieldsWizard(List fieldsGenerators, Document document, ValueReference valRef,
                        int insertionOffset)
    {
        mFieldsGenerators = fieldsGenerators;
        mDocument = document;
        mValRef = valRef;
        init();
    }

    protected void init()
    {
        setWindowTitle(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "fieldsWizard.title"));
        
        if (mFieldsGenerators.size() > 1)
        {
            mChooseGeneratorPage = new ChooseGeneratorPage(
                mFieldsGenerators, mDocument.getWebApp(), "fields");
            addPage(mChooseGeneratorPage);
        }
        
        mFieldsWizardPages = new FieldsWizardPages(mDocument, mValRef);
        mFieldsWizardPages.addPages(this);
    }
    
    /**
     * The generator list must be non-empty. When the choice page exists, the result can be null if
     * nothing is selected.
     */
    private FieldsGenerator getGenerator()
    {
        return (mChooseGeneratorPage != null) ? 
            (FieldsGenerator)mChooseGeneratorPage.getGenerator() :
            (FieldsGenerator)mFieldsGenerators.get(0);
    }
    
    public DocFragmentElem getFragment()
    {
        // Holds the ordered list once the dialog has reached the order page, and the tree's
        // checked fields otherwise.
        List fields = mFieldsWizardPages.getFields();
        FieldsGenerator generator = getGenerator();
        generator.setFields((ValueReference[])fields.toArray(new ValueReference[0]));
        return generator.getFragment();
    }
    
    public boolean performFinish()
    {
        return true;
    }
    
    public Dimension getPreferredPageDimension()
    {
        return new Dimension(380, 200);
    }
}
