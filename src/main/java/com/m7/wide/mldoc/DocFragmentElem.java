package com.m7.wide.mldoc;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.parser.Generator;
import com.m7.wide.mldoc.parser.MlEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a document fragment. A document fragment is a group of related elements,
 * usually a single top-level tag and all of its children. This class is useful for representing
 * a contiguous range of elements that has some meaning in the document context.
 */
public class DocFragmentElem extends DefaultElem {

    /**
     * Creates an empty fragment. Children are added afterwards through the append methods.
     */
    public DocFragmentElem( Document doc ) {
        super( DocumentElement.DOC_FRAGMENT_ELEMENT, doc );
    }

    /**
     * Create a new fragment, and initially attach the specified child
     */
    public DocFragmentElem( DocumentElement elem ) {
        this( elem.getDocument() );

        // Fragments are never nested. The passed element becomes a direct child of the new
        // fragment.
        assert !(elem instanceof DocFragmentElem);

        // Tags go through appendTag so their end tag is added as a following sibling when one is
        // needed.
        if( elem instanceof TagElem ) {
            appendTag( (TagElem) elem );
        }
        else {
            appendChild( elem );
        }
    }

    public DocFragmentElem( String text, Document doc ) {
        this( doc );
        // For non-HTML documents, text that needs encoding becomes one CDATA comment child, and
        // none of the splitting below happens.
        if( appendCData( text ) ) {
            return;
        }

        // offset is the start of the text not yet emitted as a child; everything before it has
        // already been appended.
        int offset = 0;
        int len = text.length();
        // Plain text documents skip splitting, so the whole string becomes a single text element
        // below.
        if( !doc.getMetaData().isPlainText() ) {
            // Split the text on line breaks and entities; text inside cdata sections is
            // not entity encoded.
            int i = 0;
            boolean isInCData = false;
            while( i < len ) {
                DocumentElement elem = null;
                // Number of source characters the generated element stands for. It is 2 only for a
                // "\r\n" pair, so the pair yields a single line break.
                int elemCharCount = 1;
                if( isInCData ) {
                    // The CDATA markers are not removed. Skipping "]]>" leaves offset unchanged,
                    // so the marker stays in the pending text. Inside CDATA only entity
                    // substitution is turned off; line breaks still split the text.
                    if( text.startsWith( "]]>", i ) ) {
                        i += "]]>".length();
                        isInCData = false;
                        continue;
                    }
                }
                else {
                    isInCData = text.startsWith( "<![CDATA[", i );
                }

                char c = text.charAt( i );

                // Do literal substitutions
                String entityStr = isInCData ? null : MlEntities.getEntityStr( c );
                if( entityStr != null ) {
                    elem = doc.createElement( DocumentElement.ENTITY_ELEMENT );
                    elem.setText( entityStr );
                }
                else if( c == '\r' || c == '\n' ) {
                    // The bounds check comes before charAt. For "a\r\nb" the children are text
                    // "a", one break element, then text "b".
                    if( c == '\r' && i + 1 != len && text.charAt( i + 1 ) == '\n' ) {
                        elemCharCount = 2;
                    }

                    // The original break characters are not kept. HTML gets a br tag; other
                    // documents get a whitespace element holding the document's line separator.
                    if( doc.getMetaData().isHtml() ) {
                        elem = doc.createTagElement( DocumentElement.TAG_ELEMENT, null, "br" );
                    }
                    else {
                        // Create a whitespace element for line breaks
                        elem = doc.createElement( DocumentElement.WHITE_ELEMENT );
                        elem.setText( DocumentUtil.getLineSeparator( doc ) );
                    }
                }

                if( elem != null ) {
                    // Pending text is flushed first so the children keep source order.
                    if( offset != i ) {
                        // Generate a text elem from any preceding text
                        DocumentElement textElem =
                                DocumentUtil.createTextElem( doc, text.substring( offset, i ) );
                        appendChild( textElem );
                    }

                    // Now add the child for the generated element (whitespace, entity, br)
                    appendChild( elem );

                    i += elemCharCount;
                    offset = i;
                    continue;
                }
                i++;
            }
        }

        // Ensure that we have all of the text up to the end
        if( offset < len ) {
            DocumentElement textElem = doc.createElement( DocumentElement.TEXT_ELEMENT );
            textElem.setText( text.substring( offset ) );
            appendChild( textElem );
        }
    }

    /**
     * Returns true only when it appended the text. Existing CDATA markers are stripped first so
     * the wrapping never nests. The text is then trimmed and padded with single spaces, so T is
     * held as "<![CDATA[ T ]]>" and its leading and trailing whitespace is lost.
     */
    private boolean appendCData( String text ) {
        // For non-html documents, text that needs encoding is wrapped in a cdata block
        // (held in a comment element) instead of being split into entities.
        Document doc = getDocument();
        if( doc.getMetaData().isHtml() ) {
            return false;
        }

        text = StringUtil.strReplaceAll( text, "<![CDATA[", null );
        text = StringUtil.strReplaceAll( text, "]]>", null );
        if( !MlEntities.needsEncoding( text ) ) {
            return false;
        }

        text = text.trim();
        text = "<![CDATA[ " + text + " ]]>";

        appendChild( DocumentUtil.createCommentElem( doc, text ) );

        return true;
    }

    /**
     * The end tag is appended after the start tag as a sibling in this fragment, not inside the
     * tag. Self-ended tags never get one. A childless tag gets one only if its definition is
     * neither default self-ended nor empty.
     */
    public void appendTag( TagElem tag ) {
        appendChild( tag );

        if( !tag.isSelfEnded() ) {
            boolean appendEndTag = false;
            if( tag.getChildrenCount() != 0 ) {
                // If there are children, definitely need to add the end tag
                appendEndTag = true;
            }
            else {
                // Not all tags are necessarily terminated.
                TagDefinition td = tag.getTagDefinition();
                if( !td.isDefaultSelfEnded() && !td.isEmpty() ) {
                    appendEndTag = true;
                }
            }

            if( appendEndTag ) {
                appendChild( DocumentUtil.createEndTagElem( tag ) );
            }
        }
    }

    /**
     * Gets the range in this fragment where insertions should occur
     */
    public Range getMarkerRange() {
        return mMarkerRange;
    }

    /**
     * Set the marker range for this document fragment
     */
    public void setMarkerRange( Range range ) {
        mMarkerRange = range;
    }

    /**
     * Set the marker range for this doc fragment to the position right after the specified
     * element, given that there may be multiple elements in the fragment.
     */
    public void setMarkerRangeAfter( DocumentElement elem ) {
        // Sums the model lengths of the elements visited up to and including elem. Each element is
        // generated first so its length is current. With lengths 5 and 3 and elem second, the
        // marker is (8, 0). elem must be reached by this fragment's iterator.
        boolean found = false;
        int offset = 0;
        Generator generator = elem.getDocument().getGenerator();

        for( Iterator iter = iterator(); !found && iter.hasNext(); ) {
            DocumentElement curr = (DocumentElement) iter.next();
            generator.generate( curr, false );
            offset += curr.getModelLength();
            found = curr == elem;
        }
        assert found;

        mMarkerRange = new Range( offset, 0 );
    }

    /**
     * Offset the marker range by the model length of the specified element.
     */
    public void offsetMarkerRange( DocumentElement elem ) {
        // Ensure that we have computed the range of this fragment
        if( mMarkerRange == null ) {
            getDocument().getGenerator().generate( this, true );
            mMarkerRange = new Range( getTotalModelLength(), 0 );
        }

        // Generate the element so that its model lengths are set
        int len;
        // Tags advance the marker by their own model length only. Other elements advance it by
        // their total length, children included.
        if( elem instanceof TagElem ) {
            elem.getDocument().getGenerator().generateTag( (TagElem) elem, false );
            len = elem.getModelLength();
        }
        else {
            elem.getDocument().getGenerator().generate( elem, true );
            len = ElementUtil.getTotalElemLen( elem );
        }
        mMarkerRange.mOffset += len;
    }

    /**
     * Test whether the fragment is a clear fragment -- meaning that it has no children, or only
     * a single empty text element.
     */
    public boolean isClearFragment() {
        // A childless fragment is clear, and so is a fragment whose single child is a zero-length
        // text element.
        int count = getChildrenCount();

        if( count == 0 ) {
            return true;
        }
        else if( count == 1 ) {
            DocumentElement elem = getChild( 0 );
            if( elem.getType() == DocumentElement.TEXT_ELEMENT && elem.getModelLength() == 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wrap this doc fragment with the specified tag. The children of the fragment are moved into
     * the specified tag, and the fragment is adjusted to consist of only the tag (start and end).
     */
    public void wrap( TagElem tag ) {
        // The children move first and the tag is appended after, so the tag is not moved into
        // itself. moveElemChildren asserts that neither this fragment nor the tag is adopted.
        DocModifierUtil.moveElemChildren( this, tag, null );
        appendChild( tag );
        appendChild( DocumentUtil.createEndTagElem( tag ) );
    }

    /**
     * Extract the text for the fragment.
     */
    public StringBuffer getFragmentText() {
        StringBuffer text = new StringBuffer();

        ElementUtil.appendElemText( this, text );
        return text;
    }

    /**
     * Test whether the fragment is formatted
     */
    public boolean isFormatted() {
        return mIsFormatted;
    }

    /**
     * Set the formatted status for the fragment
     */
    public void setFormatted( boolean formatted ) {
        mIsFormatted = formatted;
    }

    /**
     * Get the top level tag for this fragment.
     */
    public TagElem getFragmentTag() {
        return ElementUtil.getChildTag( this );
    }

    /**
     * Remove whitespaces from this fragment.
     */
    public void removeWhites() {
        // Whitespace elements at any depth are collected before any removal, so removing them does
        // not shift indexes during the recursive walk.
        List whites = new ArrayList();
        addWhites( this, whites );
        int count = whites.size();
        for( int i = 0; i < count; i++ ) {
            DocumentElement elem = (DocumentElement) whites.get( i );
            elem.getParent().removeChild( elem );
        }
    }

    /**
     * Get a representation of the elements contained in this document fragment
     */
    public List toList() {
        // A snapshot of the direct children only; later changes to the fragment do not affect it.
        int count = getChildrenCount();
        List list = new ArrayList( count );

        for( int i = 0; i < count; i++ ) {
            list.add( getChild( i ) );
        }

        return list;
    }

    /**
     * Iterate over the elements of the fragment
     */
    public Iterator iterator() {
        return new DocFragmentIterator( this );
    }

	private void addWhites( DocumentElement elem, List whites ) {
		if( elem.getType() == DocumentElement.WHITE_ELEMENT ) {
			whites.add( elem );
		}
		int count = elem.getChildrenCount();
		for( int i = 0; i < count; i++ ) {
			addWhites( elem.getChild( i ), whites );
		}
	}

    /**
     * mIsFormatted starts false. mMarkerRange stays null until it is set or offsetMarkerRange
     * initializes it.
     */
    private boolean mIsFormatted;
    private Range mMarkerRange;

    /**
     * Iterator over the elements of a doc fragment, starting at its first child.
     */
    private static class DocFragmentIterator implements Iterator {

        public DocFragmentIterator( DocFragmentElem fragment ) {
            if( fragment.getChildrenCount() != 0 ) {
                mCurrent = fragment.getChild( 0 );
            }
        }

        public boolean hasNext() {
            return mCurrent != null;
        }

        /**
         * Advances with ElementUtil.getNextElement. hasNext turns false once that returns null.
         */
        public Object next() {
            DocumentElement elem = mCurrent;
            mCurrent = ElementUtil.getNextElement( mCurrent );
            return elem;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private DocumentElement mCurrent;
    }
}
