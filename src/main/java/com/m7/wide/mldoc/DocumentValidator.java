package com.m7.wide.mldoc;

import com.m7.wide.FileMessage;

import java.util.List;

/**
 * Interface that defines modular tests that are run on a markup Document that
 * was recently parsed or recently modified.
 * 
 */

public interface DocumentValidator
{
    /**
     * provides the validator implementation with a chance to do any initial
     * setup / initialization.
     */

    void startValidation(Document doc);

    /**
     * provides implementation with a chance to validate beneath an element.
     * The implementation can choose how deep to recurse for validation itself.
     *
     * @param elem Document invalidation occurred under an element (could be text element)
     * @param errors List to add FileMessages to.
     */
    void validateElem(DocumentElement elem, List<FileMessage> errors);

    /**
     * provides implementation with a chance to update validation state for
     * the whole Document.
     *
     * @param doc Document being validated
     * @param errors List to add FileMessages to.
     */
    void validateDocument(Document doc, List errors);
}
