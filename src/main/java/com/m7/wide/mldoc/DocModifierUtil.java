package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.elemkit.TagLibElem;

import java.net.URL;

/**
 * Static helpers for structural edits. Many of them assert whether their arguments are adopted
 * into a document.
 */
public class DocModifierUtil {

    /**
     * Test if the specified element is contained in the specified range.
     *
     * @return true if it is contained, false otherwise
     */
    public static boolean isElemInRange( DocumentElement elem, Range range ) {
        // Containment is inclusive at both ends and uses only the element's own model length.
        // Range (10,5) contains an element at 12 with length 3, but not one with length 4.
        int offset = elem.getModelOffset();
        return offset >= range.mOffset && offset + elem.getModelLength() <=
                range.mOffset + range.mLength;
    }

    /**
     * Split the specified element in to (up to) 3 elements, where the data of the original
     * element is split at the specified range. That is, any preceding text not contained in the
     * range will constitute a new element, then the range portion, and then any trailing
     * range-excluded text.
     *
     * If the elem does not intersect the range, null is returned.
     *
     * The elements are only created, and no parent/child information is associated with the new
     * element set.
     *
     * @return an array of the newly created elements, if any. If an element was not created, the
     * 		index of that element will be null. The range portion of the elem is always at index 1.
     */
    public static DocumentElement[] splitElem( DocumentElement elem, Range range ) {
        // The element must be adopted, because its offsets are read and the pieces take their text
        // from the document. It must be a text or whitespace element.
        assert elem.isAdopted();
        int type = elem.getType();
        assert type == DocumentElement.TEXT_ELEMENT || type == DocumentElement.WHITE_ELEMENT;

        // Gain an understanding of the intersection
        Range elemRange = new Range( elem.getModelOffset(), elem.getModelLength() );
        Range xRange = new Range();
        if( !elemRange.intersection( range, xRange ) ) {
            // No intersection
            return null;
        }

        // The parts of the element range outside of the intersection
        Range[] diffRanges = elemRange.difference( xRange );
        // difference yields 0, 1 or 2 leftover ranges. An element at 10 with length 10 split by
        // range (13,4) gives pieces of 3, 4 and 3 characters at indexes 0, 1 and 2.
        int count = diffRanges.length;

        Document document = elem.getDocument();
        DocumentElement[] result = new DocumentElement[3];

        // In this case the text is copied from the element itself; every other case reads it from
        // the document.
        if( count == 0 ) {
            // The range covers the whole element; copy its text as the range portion
            DocumentElement splitElem = document.createElement( type );
            splitElem.setText( elem.getText() );
            result[1] = splitElem;
        }
        else if( count == 1 ) {
            // The intersection is either at the start or at the end of the element range
            if( elemRange.mOffset == xRange.mOffset ) {
                // Header situation
                DocumentElement splitElem = document.createElement( type );
                splitElem.setText( document.getText( xRange.mOffset, xRange.mLength ) );
                result[1] = splitElem;

                splitElem = document.createElement( type );
                splitElem.setText( document.getText( diffRanges[0].mOffset, diffRanges[0].mLength ) );
                result[2] = splitElem;
            }
            else {
                // Trailer situation
                DocumentElement splitElem = document.createElement( type );
                splitElem.setText( document.getText( diffRanges[0].mOffset, diffRanges[0].mLength ) );
                result[0] = splitElem;

                splitElem = document.createElement( type );
                splitElem.setText( document.getText( xRange.mOffset, xRange.mLength ) );
                result[1] = splitElem;
            }
        }
        else {
            // Intersection situation
            assert count == 2;

            DocumentElement splitElem = document.createElement( type );
            splitElem.setText( document.getText( diffRanges[0].mOffset, diffRanges[0].mLength ) );
            result[0] = splitElem;

            splitElem = document.createElement( type );
            splitElem.setText( document.getText( xRange.mOffset, xRange.mLength ) );
            result[1] = splitElem;

            splitElem = document.createElement( type );
            splitElem.setText( document.getText( diffRanges[1].mOffset, diffRanges[1].mLength ) );
            result[2] = splitElem;
        }

        return result;
    }

    /**
     * Move the children from the specified source to the specified destination. The children
     * are appended to the destination; the refElem argument is not used.
     *
     * NOTE: The source element must not be adopted.
     * NOTE: The destination element must not be adopted.
     * NOTE: The parent of the moved children will be the destination element.
     */
    public static void moveElemChildren( DocumentElement src, DocumentElement dest,
    		DocumentElement refElem ) {
        assert !src.isAdopted();
        assert !dest.isAdopted();

        // Move the children to the destination
        int i = src.getChildrenCount();
        // Always takes child 0, because each removal shifts the rest down. The count is read once,
        // and the children keep their order.
        while( --i >= 0 ) {
            DocumentElement child = src.getChild( 0 );
            src.removeChild( child );
            dest.appendChild( child );
        }
    }

    /**
     * Permanently remove all of the children of the specified element.
     */
    public static void removeAllChildren( DocumentElement elem ) {
        assert !elem.isAdopted();

        int i = elem.getChildrenCount();
        while( --i >= 0 ) {
            elem.removeChild( elem.getChild( 0 ) );
        }
    }

    /**
     * Delete the specified tag element entirely. If the element is adopted, its whole range is
     * removed through the document modifier; otherwise the tag and its end tag are removed from
     * the parent.
     */
    public static void deleteEntireTag( TagElem tagElem ) {

        // Adopted tags are removed as one document range covering the tag and everything counted
        // in its total length. Unadopted tags are detached, and their end tag is looked up while
        // the tag is still attached.
        if( tagElem.isAdopted() ) {
            int offset = tagElem.getModelOffset();
            int length = ElementUtil.getTotalElemLen( tagElem );
            Range range = new Range( offset, length );
            tagElem.getDocument().getModifier().replace( range, "" );
        }
        else {
            DocumentElement parent = tagElem.getParent();
            assert parent != null;
            if( parent != null ) {
                DocumentElement endTag = ElementUtil.getEndTag( tagElem );
                parent.removeChild( tagElem );
                if( endTag != null ) {
                    parent.removeChild( endTag );
                }
            }
        }
    }

    /**
     * Get the range covering the sibling elements that intersect the specified range, below the
     * common element of the range's first and last positions. If the common element is one of
     * those elements, its total range is returned. Returns null for an empty range.
     */
    public static Range getSiblingsRange( Document doc, Range range ) {
        if( range.isEmpty() ) {
            return null;
        }

        int end = range.mOffset + range.mLength;

        DocumentElement start = DocumentUtil.offsetToElement( doc, range.mOffset );
        // end - 1 is the last character inside the range. Range (10,5) looks up offsets 10 and 14.
        DocumentElement last = DocumentUtil.offsetToElement( doc, end - 1 );
        DocumentElement common = ElementUtil.getCommonElement( start, last );

        // If one endpoint's element is the common ancestor, the result is that element's whole
        // extent.
        if( common == start || common == last ) {
            return new Range( common.getModelOffset(), ElementUtil.getTotalElemLen( common ) );
        }

        int offset = -1, len = 0;
        Range elemRange = new Range();

        int countChildren = common.getChildrenCount();
        assert countChildren != 0;

        for( int i = 0; i < countChildren; i++ ) {
            DocumentElement child = common.getChild( i );

            // End tags are covered by the total length of their start tags
            if( child.getType() != DocumentElement.END_TAG_ELEMENT ) {
                elemRange.setRange( child.getModelOffset(), ElementUtil.getTotalElemLen( child ) );
                // Only intersecting children are summed, so the result runs from the first match
                // for the summed length. The loop stops at the first child that starts past the
                // range end.
                if( range.intersects( elemRange ) ) {
                    // Got a match
                    if( offset < 0 ) {
                        offset = elemRange.mOffset;
                    }
                    len += elemRange.mLength;
                }
                else if( elemRange.mOffset > range.mOffset + range.mLength ) {
                    // We've gone beyond the range that we're looking for
                    break;
                }
            }
        }

        assert offset >= 0 && len > 0;

        return new Range( offset, len );
    }

    /**
     * Find the tag in the specified document whose offset is AFTER the specified offset. If
     * found, the element is returned, otherwise null.
     */
    public static TagElem findTag( Document doc, int offset, TagElem tag ) {
        // Searches from offset to the document end and returns the first element matching tag by
        // isSameTag.
        ElementIterator iter =
                doc.getElementIterator( new Range( offset, doc.getLength() - offset ),
                		ElementIterator.SHOW_TAGS, null );
        while( iter.hasNext() ) {
            DocumentElement elem = iter.nextElement();
            if( ElementUtil.isSameTag( tag, elem ) ) {
                return (TagElem) elem;
            }
        }
        return null;
    }

    /**
     * Insert a taglib declaration into the given document, if appropriate. The taglib UID is used
     * to check if the specified taglib is already assigned to the document in question. If so,
     * the prefix is retrieved and returned. Otherwise, a new tag lib declaration is created and
     * inserted as appropriate.
     *
     * @param doc      doc to contain the tag lib declaration
     * @param prefix   the prefix to use for the new tag lib declaration, if
     *                 any. Specify null if the taglib is the default
     *                 tag lib.
     * @param tagLibUid the unique tag library id
     *
     * @return The prefix corresponding to the specified tag lib, in the given document
     * 		<code>doc</code>. This may or may not be <code>prefix</code>. If null is returned, the
     * 		taglib element was not inserted.
     */
    public static String insertTagLib( Document doc, String prefix, String tagLibUid ) {
        // An existing binding wins, so the returned prefix can differ from the one passed in.
        TagLibBinding tlb = DocumentUtil.getTagLibBindingByUniqueId( doc, tagLibUid );
        if( tlb != null ) {
            return tlb.getPrefix();
        }

        // Need to put in a taglib declaration
        TagFinder.TagId[] tagIds = TagFinder.getTagsByType( doc, TagLibElem.class.getName() );
        assert tagIds != null;
        if( tagIds == null ) {
            return null;
        }

        // The tag lib elem is created via the factory method and inserted via the doc modifier.
        TagFinder.TagId tagLibTagId = tagIds[0];
        // Only the first tag id found for the taglib element type is used.
        TagLibElem tagLibElem = (TagLibElem) DocumentUtil.createTagElement(
        		doc, tagLibTagId.mTagName, tagLibTagId.mTagLibUrl );

        // Init the url based on the uid
        URL tagLibUrl = TagFinder.getTagLibUrlByUid( doc, tagLibUid );

        tagLibElem.setTaglibUrl( tagLibUrl );

        // The prefix is specified, even if null
        tagLibElem.setPrefix( prefix );

        // Now insert the element into the document
        int offset = getDirectiveInsertionOffset( doc );

        // replace takes a fragment. A zero-length range at offset makes this a pure insertion.
        DocFragmentElem fragment = new DocFragmentElem( doc );
        fragment.appendChild( tagLibElem );
        doc.getModifier().replace( new Range( offset, 0 ), fragment );
        // The caller's prefix is returned, which is null for the default taglib.
        return prefix;
    }

    /**
     * Get the insertion point for a directive
     */
    public static int getDirectiveInsertionOffset( Document doc ) {
        return getDirectiveInsertionOffset( doc, doc.getRootElement() );
    }

    /**
     * Get the insertion point for a directive: right after the last leading directive or
     * comment, searching implied elements too.
     */
    private static int getDirectiveInsertionOffset( Document doc, DocumentElement rootElem ) {
        // Stays 0 when there is no leading directive or comment, so the insertion happens at the
        // document start.
        int i, count, offset = 0;
        DocumentElement refElem = null;

        for( i = 0, count = rootElem.getChildrenCount(); i < count; i++ ) {
            DocumentElement elem = rootElem.getChild( i );
            int type = elem.getType();

            // Include directives never serve as the anchor. Whitespace is skipped, and any other
            // element ends the scan.
            if( (type == DocumentElement.TAG_ELEMENT &&
            		elem.getTagDefinition().isDirective() &&
                            !(elem instanceof IncludeElem)) ||
                type == DocumentElement.COMMENT_ELEMENT ) {
                refElem = elem;
            }
            else if( elem.isImplied() ) {
                // An implied element is searched recursively. A nonzero result is used at once; 0
                // means no anchor was found inside, and the scan continues.
                int childOffset = getDirectiveInsertionOffset( doc, elem );
                if( childOffset != 0 ) {
                    return childOffset;
                }
            }
            else if( type != DocumentElement.WHITE_ELEMENT ) {
                break;
            }
        }

        if( refElem != null ) {
            // Inserts right after the anchor's own text. An anchor at 0 with model length 40 gives
            // 40.
            offset = refElem.getModelOffset() + refElem.getModelLength();
        }
        return offset;
    }

    public static boolean rangeContainsTagContent( Range range, TagElem te ) {
        // Essentially, we want to know if the range contains the tag's content.
        if( te.getChildrenCount() == 0 ) {
            return false;
        }
        int len = te.getModelLength();
        // The range runs from just after the start tag through the rest of the total length. A tag
        // at 100 with own length 5 and total 20 gives (105,15).
        Range tagRange = new Range( te.getModelOffset() + len, te.getTotalModelLength() - len );
        if( !range.contains( tagRange ) ) {
            // See if the range contains the tag's simple leaf content.
            Range leafContentRange = getLeafContentRange( te );
            if( leafContentRange == null || !range.contains( leafContentRange ) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the range of the specified tag with simple content (string data, white space, entities)
     * If any non simple content type is encountered, (e.g., html tags), no range
     */
    private static Range getLeafContentRange( TagElem tag ) {
        // Only text, whitespace and entity children count as simple content. Callers guarantee at
        // least one child.
        int count = tag.getChildrenCount();
        assert( count != 0 );
        boolean foundSimpleContent = true;

        for( int i = 0; i < count; i++ ) {
            DocumentElement elem = tag.getChild( i );
            int type = elem.getType();
            if( type != DocumentElement.TEXT_ELEMENT &&
            		type != DocumentElement.WHITE_ELEMENT &&
            		type != DocumentElement.ENTITY_ELEMENT ) {
                foundSimpleContent = false;
                break;
            }
        }

        // In this case the range comes from the first child tag instead. Since the second child is
        // not checked, it need not be that tag's end tag.
        if( !foundSimpleContent && count == 2 ) {
            // If there are 2 children of the tag and the first one is a tag that has an end tag,
            // then perform this operation on the child tag.  This is so the range of 'foo' is
            // returned for <script>foo</script>
            DocumentElement elem = tag.getChild( 0 );
            if( (elem.getType() == DocumentElement.TAG_ELEMENT &&
            		ElementUtil.getEndTag( elem ) != null) ) {
                return getLeafContentRange( (TagElem) elem );
            }
        }

        if( !foundSimpleContent ) {
            return null;
        }

        int len = tag.getModelLength();
        return new Range( tag.getModelOffset() + len, tag.getTotalModelLength() - len );
    }

}
