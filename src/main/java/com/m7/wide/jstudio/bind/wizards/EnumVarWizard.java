/*
 * Collects what an enumeration generator needs to build a document fragment: the generator (asked
 * for only when several are offered), the collection to iterate (asked for only when none was
 * passed in), the iteration variable's name and type, and the chosen fields in order. initContents
 * adds the pages in that order. The shared FieldsWizardPages is given a value reference built from
 * the iteration variable, so its tree shows that variable's fields. The fragment is built only
 * when getFragment pulls the results off the pages and pushes them into the generator;
 * performFinish does nothing more.
 */
package com.m7.wide.jstudio.bind.wizards;

import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardPage;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.generator.EnumVarGenerator;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.awt.Dimension;
import java.util.List;

public class EnumVarWizard extends Wizard
{
    private List mEnumVarGenerators;
    private Document mDocument;
    private ValueReference mValRef;
    private ChooseGeneratorPage mChooseGeneratorPage;
    private EnumerablePage mEnumerablePage;
    private NameTypePage mNameTypePage;
    private FieldsWizardPages mFieldsWizardPages;
    /**
     * Document offset passed both to the collection-browse dialog and to the generator.
     */
    private int mInsertionOffset;
    
    public EnumVarWizard(List enumVarGenerators, Document document, 
                         ValueReference valRef, int insertionOffset)
    {
        this(enumVarGenerators, document, valRef, insertionOffset, true);
    }

    /**
     * Passing false skips page creation, so a subclass can call initContents itself later.
     */
    protected EnumVarWizard(List enumVarGenerators, Document document,
                            ValueReference valRef, int insertionOffset,
                            boolean initContents)
    {
        mEnumVarGenerators = enumVarGenerators;
        mDocument = document;
        mValRef = valRef;
        mInsertionOffset = insertionOffset;
        
        if (initContents)
            initContents();
    }
    
    protected void initContents()
    {
        setWindowTitle(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "enumWizard.title"));        
        
        // With a single generator no choice page is added, and getGenerator falls back to the
        // first entry.
        if (mEnumVarGenerators.size() > 1)
        {
            mChooseGeneratorPage = new ChooseGeneratorPage(
                mEnumVarGenerators, mDocument.getWebApp(), "enum");
            addPage(mChooseGeneratorPage);
        }
        
        // Created before the collection page because that page needs it as the target for the
        // chosen collection, but it is added after that page.
        mNameTypePage = new NameTypePage();
        
        // only use the Enumerable page if a code-ref was not provided
        if (mValRef == null)
        {
            mEnumerablePage = new EnumerablePage(mDocument, mInsertionOffset,
                                                 mNameTypePage);
            addPage(mEnumerablePage);
        }
        
        // Starts with no reference; it is set later from the iteration variable.
        mFieldsWizardPages = new FieldsWizardPages(mDocument, null);
        addPage(mNameTypePage);
        mFieldsWizardPages.addPages(this);
    }
    
    /**
     * The list must be non-empty. With several generators the result depends on the choice page
     * and can be null.
     */
    protected EnumVarGenerator getGenerator()
    {
        if (mEnumVarGenerators.size() > 1)
            return (EnumVarGenerator)mChooseGeneratorPage.getGenerator();
        
        return (EnumVarGenerator)mEnumVarGenerators.get(0);
    }
    
    /**
     * Returns an empty array when the field pages report no list.
     */
    protected ValueReference[] getFields()
    {
        ValueReference[] result;
        List fields = mFieldsWizardPages.getFields();
        
        result = new ValueReference[0];
        return (fields == null) ? result :
            (ValueReference[])fields.toArray(result);
    }
    
    public DocFragmentElem getFragment()
    {
        // account for whether the code-ref came from a wizard-page
        // or was passed into the constructor
        if (mEnumerablePage != null)
            mValRef = mEnumerablePage.getEnumerableValRef();
        
        // getIterVar asserts that the name/type page is complete.
        Variable iterVar = mNameTypePage.getIterVar();
        // Sets the reference again from the final iteration variable before the fields are read.
        mFieldsWizardPages.setValRef(new ValueReference(iterVar, null));
        
        ValueReference[] fields = getFields();
        EnumVarGenerator generator = getGenerator();
        // All four setters run before getFragment, so the generator sees the current offset,
        // collection, variable and fields.
        generator.setInsertionOffset(mInsertionOffset);
        generator.setEnumeration(mValRef);
        generator.setIterationVariable(iterVar);
        generator.setFields(fields);
        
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
    
    /**
     * Built while mValRef may still be null; in that case the collection page supplies the
     * reference later through setValRef.
     */
    private class NameTypePage extends IterVarNameTypePage
    {
        public NameTypePage()
        {
            super(mDocument, mValRef);
        }
        
        /**
         * Hands the iteration variable to the field pages before moving on, so the tree page shows
         * its fields when it is entered.
         */
        public WizardPage getNextPage()
        {
            mFieldsWizardPages.setValRef(new ValueReference(getIterVar(), null));
            return super.getNextPage();
        }
    }
}
