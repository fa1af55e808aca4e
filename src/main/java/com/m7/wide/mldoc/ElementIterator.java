/*
 * Declares an iterator over a document range whose elements are picked by a what-to-show bit mask
 * and an element filter; the mask constants are single bits that callers OR together.
 */
package com.m7.wide.mldoc;

import java.util.Iterator;

public interface ElementIterator extends Iterator {

    public final int SHOW_TAGS = 1;
    public final int SHOW_END_TAGS = 2;
    public final int SHOW_TEXT = 4;
    public final int SHOW_WHITES = 8;
    public final int SHOW_COMMENTS = 0x10;
    public final int SHOW_ENTITIES = 0x20;
    public final int SHOW_SERVER_SCRIPTS = 0x40;
    public final int SHOW_EXPRESSIONS = 0x80;
    public final int HIDE_PAGE_INCLUDED = 0x100;
    /**
     * Sets every bit except HIDE_PAGE_INCLUDED (0x100), so that hide bit stays off.
     */
    public final int SHOW_ALL = 0xfffffeff;
    public final int SHOW_VAR_DECL = SHOW_TAGS | SHOW_COMMENTS |
                                     SHOW_SERVER_SCRIPTS;
    public final int SHOW_VAR_REFS = SHOW_EXPRESSIONS | SHOW_TAGS;
    /**
     * Combined value is 0x1d1: tags, comments, server scripts and expressions, plus the hide bit.
     */
    public final int SHOW_DEP = SHOW_VAR_DECL | SHOW_VAR_REFS |
                                HIDE_PAGE_INCLUDED;


    public DocumentElement nextElement();
    public void skipChildren();//Call this when the children of the current element need not be iterated.

    public Document getDocument();
    public Range getRange();
    public int getWhatToShow();
    public ElementFilter getFilter();
}
