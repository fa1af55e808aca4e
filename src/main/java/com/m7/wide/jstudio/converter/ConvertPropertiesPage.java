package com.m7.wide.jstudio.converter;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.mldoc.DocumentElement;

import java.util.Map;

/**
 * Abstract wizard page for document-wide conversion properties; the page after it is always form
 * page 0 of the enclosing ConvertWizard.
 */
public abstract class ConvertPropertiesPage extends WizardPage
{
    protected ConvertController mController;

    public ConvertPropertiesPage(ConvertController controller)
    {
        super("ConvertProperties"); //$NON-NLS-1$
        mController = controller;
    }

    public abstract boolean convertTag(String name);

    public abstract Map getConvertedAttributes(DocumentElement elem);

    public WizardPage getNextPage()
    {
        // Works only when the page's wizard is a ConvertWizard, because of the cast.
        return ((ConvertWizard)getWizard()).getFormPage(0);
    }
}
