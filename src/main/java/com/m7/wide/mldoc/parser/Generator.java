package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

/**
 * Walks a document element tree and produces output for it. generateTag emits a single tag,
 * optionally with its end tag.
 */
public interface Generator
{
    /**
     * Process the given element and its descendants.
     *
     * @param elem the element to be processed
     * @param isFragment true if representing a fragment of doc, otherwise false
     */
    public void generate(DocumentElement elem, boolean isFragment);

    /**
     * Generates a tag.
     *
     * @param elem the element to be processed
     * @param endTag true if endTag should also be generated
     */
    public void generateTag(TagElem elem, boolean endTag);

}
