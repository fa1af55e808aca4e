/*
 * Turns a document element, or a range inside it, into a Location in the source text that holds
 * it. For an element that comes from an included file, the location uses the include's URL and a
 * shifted offset. For any other element, the document range is mapped to a source range. open
 * sends included elements to DocEditorUtil.openIncluded and leaves every other case to the base
 * marker.
 */
package com.m7.wide.doceditor.marker;

import com.m7.wide.Location;
import com.m7.wide.Marker;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.net.URL;

/**
 * Marks a location in a Document Element.
 */
public class ElemMarker extends Marker
{

    public ElemMarker(DocumentElement elem)
    {
        // Offsets of -1 mark the whole element.
        this(elem, -1, -1);
    }

    public ElemMarker(DocumentElement elem, int offset, int len)
    {
        super(null, elem.getDocument().getWebApp());
        mElement = elem;
        mOffset = offset;
        mLen = len;
        Document doc = elem.getDocument();
        URL loc = doc.getDocumentUrl();
        Range range = getLocationDocRange();
        if (elem.isExternal()) {
            IncludeElem inclElem = DocumentUtil.getIncludingElem(elem);
            if (inclElem != null) {
                loc = inclElem.getIncludeUrl();
                // Example: an include at model offset 100 with total length 20 moves a range at
                // offset 150 to 30.
                range.mOffset -= inclElem.getModelOffset() + ElementUtil.getTotalElemLen(inclElem);
            }
        } else {
            // The same Range is passed as input and output, so the conversion happens in place on
            // this fresh copy.
            DocumentUtil.docToSourceRange(doc, range, range);
        }
        setLocation(new Location(loc, range.mOffset, range.mLength));
    }

    private Range getLocationDocRange()
    {
        Range range = new Range(mElement.getModelOffset(), mElement.getModelLength());
        // Both values must be non-negative to narrow the range. Example: an element at 40 with
        // offset 5 and length 3 gives offset 45, length 3.
        if (mOffset >= 0 && mLen >= 0) {
            range.mOffset += mOffset;
            range.mLength = mLen;
        }
        return range;
    }

    public void open()
    {
        if (mElement.isExternal()) {
            IncludeElem inclElem = DocumentUtil.getIncludingElem(mElement);
            if (inclElem != null) {
                DocEditorUtil.openIncluded(inclElem, getLocationDocRange());
                return;
            }
        }
        super.open();
    }

    private DocumentElement mElement;
    private int mOffset;
    private int mLen;
}
