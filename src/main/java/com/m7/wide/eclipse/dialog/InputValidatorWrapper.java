package com.m7.wide.eclipse.dialog;

import com.m7.wide.dialog.InputStringValidator;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Adapts InputStringValidator to JFace. A null validator accepts any non-empty text.
 */
class InputValidatorWrapper implements IInputValidator
{
    // If non-null then checks non-empty input strings with its isValid method
    private InputStringValidator mValidator;
    
    public InputValidatorWrapper(InputStringValidator validator)
    {
        mValidator = validator;
    }
    
    public String isValid(String newText)
    {
        if (newText.length() == 0)
        {
            // An empty message rejects the input without showing any text
            return "";
        }
        if (mValidator != null)
        {
            return mValidator.isValid(newText);
        }
        return null; // No error
    }
}
