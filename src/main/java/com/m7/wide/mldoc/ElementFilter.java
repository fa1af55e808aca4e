package com.m7.wide.mldoc;

/**
 * Provides an interface to allow custom modification of the structure or
 * behavior of a markup Document. The DocumentBuilder calls an ElementFilter
 * when it processes an opening tag to determine the disposition of the tag's
 * allowed / disallowed nested elements.
 * 
 */

public interface ElementFilter
{
    /**
     * Accept an element into the document. When tags with non-fragment content
     * are encountered, the ElementFilter is given a chance to add symbols to
     * the tag's symbol table, change the acceptability of child elements, etc.
     * 
     * @param elem Parsed element from the document - any parsed element can be
     *            matched when a tag is encountered.
     * 
     * @return ElementFilter.ACCEPT to have the element added to the parent.
     *         ElementFilter.SKIP to skip the element and not add it to the
     *         parent. ElementFilter.REJECT to reject the element.
     */

    int acceptElement(DocumentElement elem);

    /*
     * filter return types
     */

    int ACCEPT =        0x01;
    /**
     * The three results have distinct values, so implementations must return one of these
     * constants exactly.
     */
    int SKIP =          0x02;
    /**
     * REJECT is distinct from SKIP. Callers must compare against these constants, not test bits.
     */
    int REJECT =        0x03;
}
