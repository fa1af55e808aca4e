package com.m7.wide.mldoc;

import com.m7.wide.FileMessage;

/**
 * An extension of FileMessage class with a cleaner constructor for document element
 *
 */
public class ElementMessage extends FileMessage {

    private DocumentElement mElem;

    /*
     * The error range within the element the message is associated with
     */
    int mElementErrorOffset = -1; /* Offset of the error, -1 if not set */
    int mElementErrorLen = 0; /* Length of the error */

    /**
     * Constructs the element message
     *
     * @param   elem  the element the message is associated with
     * @param   text  the message text
     * @param   type  the message type
     */
    public ElementMessage(DocumentElement elem, String text, int type) {
        super(text, type);
        mElem = elem;
        
        // elem must not be null, since it is dereferenced here before anything else.
        Document document = elem.getDocument();
        Range range = RangePool.borrow(mElem.getModelOffset(), mElem.getModelLength());
        // The same Range is both source and destination, so the model offsets are overwritten in
        // place with source offsets.
        DocumentUtil.docToSourceRange(document, range, range);
        setUrl(document.getDocumentUrl(), range.mOffset, range.mLength);
        // The range goes back to the pool only after setUrl has read its offset and length. It
        // must not be used after this line.
        RangePool.free(range);
    }

    /**
     * Constructs the element message with an element error range
     *
     * @param   elem  the element the message is associated with
     * @param   text  the message text
     * @param   type  the message type
     * @param   startOffset Start offset of error range
     * @param   length Length of error range
     */
    public ElementMessage(DocumentElement elem, String text, int type, int startOffset, int length) {
        this(elem, text, type);
        // This is set after this(...), so the message URL still covers the whole element. The
        // error range is kept separately.
        mElementErrorOffset = startOffset;
        mElementErrorLen = length;
    }

    public int getElementErrorOffset() {
        return mElementErrorOffset;
    }
    public void setElementErrorOffset(int startOffset) {
        mElementErrorOffset = startOffset;
    }

    public int getElementErrorLen() {
        return mElementErrorLen;
    }
    public void setElementErrorLen(int length) {
        mElementErrorLen = length;
    }

    public DocumentElement getElement() {
        return mElem;
    }

}
