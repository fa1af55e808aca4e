/*
 * Abstract wizard page for one form of the document being converted; subclasses decide whether the
 * form tag is converted and supply its value reference and converted attributes. If the form is
 * converted the next page is this form's fields page, otherwise the page of the next form.
 */
package com.m7.wide.jstudio.converter;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.ValueReference;

import java.util.Map;

public abstract class ConvertFormPage extends WizardPage
{
    private TagElem mFormTag;
    private ConvertController mController;
    private int mIndex;

    public ConvertFormPage(TagElem formTag, ConvertController controller,
        int index)
    {
        super("ConvertFormPage"); //$NON-NLS-1$
        mFormTag = formTag;
        mController = controller;
        mIndex = index;
    }

    public TagElem getFormTag()
    {
        return mFormTag;
    }

    public ConvertController getConvertController()
    {
        return mController;
    }

    public abstract ValueReference getValueReference();

    public abstract boolean convertTag(String tagName);

    public abstract Map getConvertedAttributes(DocumentElement elem);

    public WizardPage getNextPage()
    {
        if (convertTag("form")) //$NON-NLS-1$
        {
            return mController.getFormFieldsPage(mIndex);
        }
        else
        {
            return mController.getFormPage(mIndex + 1);
        }
    }
}
