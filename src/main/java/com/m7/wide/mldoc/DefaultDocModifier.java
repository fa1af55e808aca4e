package com.m7.wide.mldoc;

import com.m7.wide.mldoc.formatter.DocFormatter;
import com.m7.wide.mldoc.internal.ReplaceAdjuster;
import com.m7.wide.mldoc.internal.TransientRefsHandler;
import com.m7.wide.mldoc.parser.TagUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The default implementation of <code>DocumentModifier</code>.
 * Public methods related to document replacement are implemented in this class,
 * and subclasses may override the protected methods such as
 * {@link #doReplace(Range, String)} to change how the document is modified.
 * <p>
 * Text and fragments are passed through a <code>DocFormatter</code> and their
 * ranges through a <code>ReplaceAdjuster</code> before insertion.
 */
public class DefaultDocModifier implements DocumentModifier
{
   /**
    * Constructs an instance of <code>DefaultDocModifier</code> for a
    * specific document. This also creates an instance of <code>DocFormatter</code>,
    * <code>ReplaceAdjuster</code> and <code>TransientRefsHandler</code> for the document.
    */
   public DefaultDocModifier(DefaultDocument document)
   {
      mDocument = document;
      mReplaceEvent = new ReplaceEvent(document);
      mFormatter = new DocFormatter(document);
      mReplaceAdjuster = new ReplaceAdjuster(document);
      mTransientRefsHandler = new TransientRefsHandler(document);
   }

   // --------------------------------------------------------------------------
   /**
    * For internal use. Returns the document formatter that was created for this
    * document by this document modifier.
    */
   public DocFormatter getFormatter()
   {
      return mFormatter;
   }

   /**
    * Performs a replacement by doing the following:
    * <ul><li>Prepares the Replace Event to be fired. Such preparations include sets
    * the offset for the document fragment to be added, and sets the type
    * of this Replace Event.</li>
    * <li>Fires the Replace Event</li>
    * <li>Perform the actual replacement</li>
    * <li>Fires the Replace Event again</li>
    * </ul>
    *
    * @param replaceEvent the message detailing how the document will be modified.
    * The replace event will contain all the information necessary to
    * replace text/elements from the document.
    * In particular, this event will tell where the text/elements
    * needs to be replaced and what to be replaced with.
    * @param refElement the reference element to where the added elements
    * should be inserted.
    */
   public void replace(ReplaceEvent replaceEvent, DocumentElement refElement)
   {
      Range range = replaceEvent.getRange();
      String newText = replaceEvent.getText();
      DocFragmentElem fragmentElem = replaceEvent.getAddedElements();

      boolean isTextReplace = (fragmentElem == null);

      // Set the model offset for all the document elements in the document
      // fragment that will be replacing the existing text/elements
      if (fragmentElem != null)
         setOffsets(fragmentElem, range.mOffset);

      // 3/1: text/element replace about to happen
      replaceEvent.setType(isTextReplace ? 3 : 1);

      // If we're undoing, reset the cursor position
      DocumentUndoer undoer = mDocument.getUndoer();
      // While undoing, the selection comes from the undoer instead of the computed one.
      if (undoer != null && undoer.isUndoing())
         replaceEvent.setSelectionRange(undoer.getUndoSelectionOffset(), undoer.getUndoSelectionLen());

      // Fire the pre-replace Replace Event
      mDocument.fireReplaceEvent(replaceEvent);

      // Replace the existing text/elements in the document with the
      // new text/document fragment, and fire the post-replace Replace event
      mDocument.replaceSourceCode(range, newText);

      // Only text changed, so the parent's model length is patched; length 10, range length 3 and
      // new text 5 give 12.
      if (isTextReplace) // just changed text, can adjust model length
      {
         DocumentElement parentElem = replaceEvent.getParentElement();
         parentElem.setModelLength(parentElem.getModelLength() - range.mLength + newText.length());
      }
      else
         // replaced elements, must totally replace elements to trigger model listeners
         replaceElements(replaceEvent, refElement);

      // 4/2: text/element replace done
      replaceEvent.setType(isTextReplace ? 4 : 2);

      // Second firing, now typed as done, after the document and model agree.
      mDocument.fireReplaceEvent(replaceEvent);
   }

   /**
    * Writes the modified tag text of an element back into the document.
    * Transient references are persisted first. If the element is a tag that
    * must be reparsed on modification, the tag text is replaced and reparsed;
    * otherwise the source is replaced in place and an element modified event
    * is fired.
    *
    * @param elem the element that has been modified.
    * @param oldAttributes the attributes set prior the modification
    * @param newTagText the new tag text, or null to build it from the element.
    */
   protected void elementAttributesModified(DocumentElement elem, Map oldAttributes, String newTagText)
   {
      // Persisted before reading the old tag text and offset, so both reflect the persisted
      // references.
      mTransientRefsHandler.persistTransientRefs();

      // The element's text is still the text before the modification
      String oldTagText = elem.getText();

      if (newTagText == null) // no replace yet
      {
         TagUpdater tagUpdater = new TagUpdater(oldTagText, elem);
         newTagText = tagUpdater.getNewTagStr();
      }

      // The element's text is still the old text, so this range covers the old tag.
      Range range = RangePool.borrow(elem.getModelOffset(), oldTagText.length());
      if (elem instanceof TagElem && ((TagElem)elem).reparseOnModify())
      {
         DocFragmentElem fragmentElem = new DocFragmentElem(
            DocumentUtil.createTextElem(mDocument, newTagText));
         mDocument.brutalReplace(range, fragmentElem);
      }
      else
      {
         mDocument.replaceSourceCode(range, newTagText);
         RangePool.free(range);

         int textLen = newTagText.length();
         elem.setModelLength(textLen);

         // Fired with the old attributes and tag text so listeners can compare.
         mDocument.fireElementModifiedEvent(elem, oldAttributes, oldTagText);
      }
   }

   // --------------------------------------------------------------------------
   private void replaceElements(ReplaceEvent replaceEvent, DocumentElement refElement)
   {
      List oldElems = replaceEvent.getRemovedElements();

      // Remove old elements
      if (!oldElems.isEmpty())
      {
         // The reference becomes the sibling after the last removed element, read before removal;
         // null inserts at the end.
         DocumentElement lastOldElem = (DocumentElement)oldElems.get(oldElems.size() - 1);

         refElement = lastOldElem.getNextSibling(); // may be null

         removeSiblings(oldElems);
      }

      DocFragmentElem fragmentElem = replaceEvent.getAddedElements();

      insertSiblings(fragmentElem, replaceEvent.getParentElement(), refElement);
   }

   // --------------------------------------------------------------------------
   private static void removeSiblings(List elemList)
   {
      if (elemList == null || elemList.isEmpty())
         return;

      int n = elemList.size();
      // All elements are assumed to share the first element's parent.
      DefaultElem parent = (DefaultElem)((DocumentElement)elemList
         .get(0)).getParent();

      for (int i = 0; i < n; i++)
      {
         parent.removeChild(
            (DocumentElement)elemList.get(i),
            false
         );
      }
   }

   // --------------------------------------------------------------------------
   private static void insertSiblings(DocFragmentElem newFragment,
      DocumentElement parent, DocumentElement refElement)
   {
      if (newFragment == null)
         return;

      int n = newFragment.getChildrenCount();
      // Inserting each before the same reference keeps fragment order.
      for (int i = 0; i < n; i++)
         parent.insertChildBefore(newFragment.getChild(i), refElement);
   }

   // --------------------------------------------------------------------------
   /**
    * Returns the range of document elements without
    * doing attraction or adjustment.
    */
   protected static Range getElementsRange(List elemList)
   {
      assert !elemList.isEmpty();
      DocumentElement firstElem = (DocumentElement)elemList.get(0);
      int offset = firstElem.getModelOffset();
      DocumentElement lastElem = (DocumentElement)elemList.get(elemList.size()-1);
      // From the first element's start to the last element's end with descendants; offsets 10 and
      // 30 with total length 5 give Range(10, 25).
      int endOffs = lastElem.getModelOffset() + lastElem.getTotalModelLength();
      return new Range(offset, endOffs - offset);
   }

   // --------------------------------------------------------------------------
   /**
    * Sets the offset for elem and its descendants starting from the offset.
    */
   private static int setOffsets(DocumentElement elem, int offset)
   {
      // Pre-order: an element's own length precedes its children. At 0 with length 5 and a child
      // of length 3, the child goes to 5 and 8 is returned.
      elem.setModelOffset(offset);

      offset += elem.getModelLength();
      int n = elem.getChildrenCount();

      for (int i=0; i < n; i++)
      {
         DocumentElement child = elem.getChild(i);
         offset = setOffsets(child, offset);
      }

      return offset;
   }

   // --------------------------------------------------------------------------
   private boolean isOneTextElemReplace(DocumentElement elem, Range range, int replaceLen)
   {
      // 5: text element
      if (elem.getType() != DocumentElement.TEXT_ELEMENT)
         return false;

      int elemOffs = elem.getModelOffset();
      int elemLen = elem.getModelLength();
      // Only ranges lying entirely within one text element are handled as a plain text change.
      if (range.mOffset < elemOffs || range.mOffset + range.mLength > elemOffs + elemLen)
         return false;

      // Removing a whole text element with nothing in its place must remove the element, so it
      // takes the fragment path.
      if (range.mOffset == elemOffs && range.mLength == elemLen && replaceLen == 0)
         return false;

      return true;
   }

   // --------------------------------------------------------------------------
   private void internalReplaceText(Range range, String text)
   {
      // Find top-level element that contains offset at left
      DocumentElement elem = DocumentUtil.offsetToElement(mDocument, range.mOffset, true);
      int textLen = text.length();
      if (elem != null && isOneTextElemReplace(elem, range, textLen))
      {
         range = RangePool.borrow(range);
         int offs = elem.getModelOffset();
         // Forward bias only when the replacement starts exactly at the element's start.
         range.mIsForwardBias = (range.mOffset == offs);
         mReplaceEvent.setRange(range);
         mReplaceEvent.setOriginalRange(range);
         mReplaceEvent.setParentElement(elem);
         mReplaceEvent.setText(text);
         // Caret after the inserted text; offset 4 with "abc" gives 7.
         mReplaceEvent.setSelectionRange(range.mOffset + textLen, 0);
         mReplaceEvent.setRemovedElements(null);
         mReplaceEvent.setAddedElements(null);
         replace(mReplaceEvent, null);
         RangePool.free(range);
      }
      else
      {
         DocFragmentElem fragmentElem = new DocFragmentElem(mDocument);
         // Empty text gives an empty fragment, which is a pure deletion. The marker at textLen
         // puts the caret after the new text.
         if (textLen != 0)
         {
            DocumentElement textElem = DocumentUtil.createTextElem(mDocument, text);
            fragmentElem.appendChild(textElem);
         }
         fragmentElem.setMarkerRange(new Range(textLen, 0));
         internalReplaceFragment(range, fragmentElem, range);
      }
   }

   // --------------------------------------------------------------------------
   /**
    * compute parent, refElem, oldElems and range.
    *
    * fragmentElem, origRange.
    */
   private void internalReplaceFragment(Range range, DocFragmentElem fragmentElem, Range origRange)
   {
      StringBuffer text = fragmentElem.getFragmentText();

      // range may not contain original replace range.
      // origRange identifies the selection range, while range may contain elems around

      DocumentElement parent = null;
      DocumentElement refElem = null;
      List oldElems = null;

      // Find top-level element that contains offset at left
      DocumentElement elem = DocumentUtil.offsetToElement(mDocument, range.mOffset);

      if (elem == null)
      {
         parent = mDocument.getContentRootTag();

         // At the end of the document no element holds the offset, so attach to the parent of the
         // last element rather than to the content root.
         if (range.mOffset > 0 && range.mOffset == mDocument.getLength())
         {
            DocumentElement ref = DocumentUtil.offsetToElement(mDocument, range.mOffset-1);
            if (ref != null)
               parent = ref.getParent();
         }

         if (parent == null)
            parent = mDocument.getRootElement();
      }
      else
      {
         parent = elem.getParent();
         if (range.mLength != 0)
         {
            // Find the element holding the last character of the range. A range whose ends have
            // different parents is not handled, and the replace is abandoned.
            DocumentElement lastElem = DocumentUtil.offsetToElement(mDocument, range.mOffset + range.mLength - 1);
            assert(lastElem.getParent() == parent);

			   if (lastElem.getParent() != parent)
				   return;

            // Taken before split and removal, so the new elements go where the old run ended; null
            // means append.
            refElem = lastElem.getNextSibling();
            split(elem, lastElem, range);
            oldElems = getSiblings(elem, lastElem);
         }
         else
         {
            int type = elem.getType();
            int offset = elem.getModelOffset();

            // Inserting at an element's start goes before it, but at an end tag it goes inside as
            // the start tag's last child.
            if (range.mOffset == offset)
            {
               // 4: end tag; insert as last child of its start tag
               if (type == DocumentElement.END_TAG_ELEMENT)
               {
                  DocumentElement startTag = ElementUtil.getStartTag(elem);
                  if (startTag != null)
                  {
                     parent = startTag;
                     refElem = null;
                  }
                  else
                     refElem = elem;
               }
               else
                  refElem = elem;
            }
            else
            {
               // At the element's end, insert after it; strictly inside, split it and replace it
               // whole.
               if (range.mOffset == offset + elem.getModelLength())
               {
                  refElem = elem.getNextSibling();
               }
               else
               {
                  refElem = elem.getNextSibling();
                  split(elem, elem, range);
                  oldElems = getSiblings(elem, elem);
               }
            }
         }
      }

      // The whole boundary elements are removed, so the kept pieces are put back as the fragment's
      // first and last children and their text is added around the fragment text.
      if (mSplitTextElem1 != null || mSplitTextElem2 != null)
      {
         String split1 = (mSplitTextElem1 != null) ? mSplitTextElem1.getText() : "";
         String split2 = (mSplitTextElem2 != null) ? mSplitTextElem2.getText() : "";

         text.insert(0, split1);
         text.append(split2);

         if (mSplitTextElem1 != null)
         {
            if (fragmentElem.getChildrenCount() != 0)
               fragmentElem.insertChildBefore(mSplitTextElem1, fragmentElem.getChild(0));
            else
               fragmentElem.appendChild(mSplitTextElem1);
         }

         if (mSplitTextElem2 != null)
         {
            fragmentElem.appendChild(mSplitTextElem2);
         }
      }

      Range oldRange;

      // The removed range covers whole elements, not just the requested range. With nothing
      // removed this is a pure insertion and the range length must be 0.
      if (oldElems != null)
         oldRange = getElementsRange(oldElems);
      else
      {
         oldRange = range;
         oldElems = Collections.EMPTY_LIST;
         assert( range.mLength == 0);
      }

      mReplaceEvent.setRange(oldRange);
      mReplaceEvent.setOriginalRange(origRange);
      mReplaceEvent.setRemovedElements(oldElems);
      mReplaceEvent.setAddedElements(fragmentElem);
      mReplaceEvent.setParentElement(parent);
      mReplaceEvent.setText(text.toString());
      // The marker is measured from the start of the inserted content, which is origRange's
      // offset; the split prefix sits before that point, so oldRange's offset would place the
      // caret too early.
      mReplaceEvent.setSelectionRange(origRange.mOffset + fragmentElem.getMarkerRange().mOffset,
                                      fragmentElem.getMarkerRange().mLength);

      replace(mReplaceEvent, refElem);

      // Cleared so the next replace does not reuse these pieces.
      mSplitTextElem1 = null;
      mSplitTextElem2 = null;
   }

   // Keeps the parts of the boundary elements outside the range as new elements
   private void split(DocumentElement elem1, DocumentElement elem2, Range range)
   {
      // Reset so only pieces that exist are set.
      mSplitTextElem1 = mSplitTextElem2 = null;

      int offs1 = elem1.getModelOffset();
      int offs2 = (elem1 != elem2) ? elem2.getModelOffset() : offs1;
      int type1 = elem1.getType();
      int type2 = elem2.getType();

      // The target range runs from the start of elem1 to the end of elem2, descendants included.
      // Its difference with the replace range gives the pieces outside it: none, one (before or
      // after) or two. For example, elements covering 10..30 and range 15..20 give 10..15 and
      // 20..30.
      Range trgRange = RangePool.borrow(offs1, offs2 + elem2.getTotalModelLength() - offs1);
      Range[] frag = trgRange.difference(range);
      RangePool.free(trgRange);

      int n = frag.length;

      // 5: text element, 6: entity reference element
      if (n == 1)
      {
         // With a single leftover piece, a range that starts at elem1's start leaves a tail, which
         // belongs to elem2; otherwise the piece is a head of elem1. Boundary elements that are
         // cut must be text or entity reference elements.
         if (offs1 == range.mOffset)
         {
            assert(type2 == DocumentElement.TEXT_ELEMENT || type2 == DocumentElement.WHITE_ELEMENT);
            mSplitTextElem2 = mDocument.createElement(type2);
            mSplitTextElem2.setText(mDocument.getText(frag[0].mOffset, frag[0].mLength));
         }
         else
         {
            assert(type1 == DocumentElement.TEXT_ELEMENT || type1 == DocumentElement.WHITE_ELEMENT);
            mSplitTextElem1 = mDocument.createElement(type1);
            mSplitTextElem1.setText(mDocument.getText(frag[0].mOffset, frag[0].mLength));
         }
      }
      else if (n == 2)
      {
         assert(type1 == DocumentElement.TEXT_ELEMENT || type1 == DocumentElement.WHITE_ELEMENT);
         mSplitTextElem1 = mDocument.createElement(type1);
         mSplitTextElem1.setText(mDocument.getText(frag[0].mOffset, frag[0].mLength));

         assert(type2 == DocumentElement.TEXT_ELEMENT || type2 == DocumentElement.WHITE_ELEMENT);
         mSplitTextElem2 = mDocument.createElement(type2);
         mSplitTextElem2.setText(mDocument.getText(frag[1].mOffset, frag[1].mLength));
      }
      else
         assert( n == 0);
   }

   private static List getSiblings(DocumentElement elem1, DocumentElement elem2)
   {
      List elems = new ArrayList();
      DocumentElement elem = elem1;
      // elem2 must be reachable from elem1 through next siblings.
      while (true)
      {
         elems.add(elem);
         if (elem == elem2)
            break;
         elem = elem.getNextSibling();
         assert(elem != null);
      }
      return elems;
   }

   /**
    * Perform the actual document modification.
    * <p>
    * @param range the range in the original document to be removed.
    * @param fragmentElem the document fragment that will be
    * inserted in the document.
    * @param origRange the original replace range, used for the selection.
    */
   protected void doReplace(Range range, DocFragmentElem fragmentElem, Range origRange)
   {
      internalReplaceFragment(range, fragmentElem, origRange);
   }

   /**
    * Perform the actual document (text-only) modification.
    * <p>
    * @param range the range in the original document to be removed.
    * @param text the updated text (already adjusted) that will
    * replace the original range.
    */
   protected void doReplace(Range range, String text)
   {
      internalReplaceText(range, text);
   }

   protected void doPaste(Range range, DocFragmentElem copiedFragment)
   {
      replace(range, copiedFragment);
   }

   /**
    * Persists the transient references of the document.
    *
    * @return the change in document length caused by persisting.
    */
   private int persistTransientRefs()
   {
      int oldLength = mDocument.getLength();
      mTransientRefsHandler.persistTransientRefs();
      int newLength = mDocument.getLength();

      // Length 100 before and 112 after gives 12.
      return newLength - oldLength;
   }

   /**
    * @return the document with which this modifier is associated.
    */
   public Document getDocument()
   {
      return mDocument;
   }

   public final void replace(Range originalRange, String updatedText)
   {
      // The second argument is true when the replacement text is empty.
      originalRange = mReplaceAdjuster.adjustRange(originalRange, (updatedText.length() == 0));

      // The formatter gets a pooled copy, which becomes the replace range; originalRange is kept
      // for the selection.
      Range formatRange = RangePool.borrow(originalRange);

      DocFormatter formatter = getFormatter();
      DocFragmentElem frag = formatter.formatText(formatRange, updatedText, mDocument.getMetaData().isHtml());
      // A null result means the text is inserted as is.
      if (frag != null)
      {
         // Set the marker range for the fragment document.
         frag.setMarkerRange(new Range(updatedText.length() + formatter.getExtraLen(),0));
         doReplace(formatRange, frag, originalRange);
      }
      else
         doReplace(originalRange, updatedText);

      RangePool.free(formatRange);
   }

   public void replace(Range originalRange, DocFragmentElem sourceFragment)
   {
      // Unformatted fragments that are empty or a single text element go through the text path.
      if (!sourceFragment.isFormatted())
      {
         int numChildren = sourceFragment.getChildrenCount();
         if (numChildren == 0)
         {
             replace(originalRange, "");
             return;
         }

         if (numChildren == 1)
         {
            DocumentElement child = sourceFragment.getChild(0);
            // 5: text element
            if (child.getType() == DocumentElement.TEXT_ELEMENT)
            {
                replace(originalRange, child.getText());
                return;
            }
         }
      }

      originalRange = mReplaceAdjuster.adjustRange(originalRange, (sourceFragment.getChildrenCount() == 0));

      mDocument.getGenerator().generate(sourceFragment, true);

      // Measured before formatting, so the default marker sits at the end of the generated
      // fragment.
      int lengthForMarker = sourceFragment.getTotalModelLength();

      // persisting transient refs may shift the replace offset
      Range formatRange = RangePool.borrow(originalRange);
      int persistExtraLen = persistTransientRefs();
      // Persisting changes document length before the replace point, so the offset is shifted.
      formatRange.mOffset += persistExtraLen;

      DocFormatter formatter = getFormatter();

      DocFragmentElem frag = formatter.formatFragment(formatRange, sourceFragment, mDocument.getMetaData().isHtml());

      Range markerRange = sourceFragment.getMarkerRange();

      // without a marker range, place the marker at the end of the fragment
      if (markerRange == null)
          markerRange = new Range(lengthForMarker,0);

      // The marker object is shifted in place; 5 plus extra 2 plus persisted 3 gives 10.
      markerRange.mOffset += formatter.getExtraLen() + persistExtraLen;

      frag.setMarkerRange(markerRange);
      doReplace(formatRange, frag, originalRange);
      RangePool.free(formatRange);
   }

   public void replaceByLineSeparator(Range range, boolean backward)
   {
      range = mReplaceAdjuster.adjustRange(range, false);
      internalReplaceText(range, DocumentUtil.getLineSeparator(mDocument));
   }

   public DocFragmentElem copy(Range range)
   {
      return DocumentUtil.cloneRangeFragment(getDocument(), range);
   }

   public final void paste(Range destRange, DocFragmentElem copiedFragment)
   {
      boolean url = copiedFragment.getChildrenCount() == 0;
      destRange = mReplaceAdjuster.adjustRange(destRange, url);
      // A pooled copy so the shift below does not alter the caller's range.
      destRange = RangePool.borrow(destRange);

      // Persisting happens only when references were added.
      if (mTransientRefsHandler.addTransientRefs(copiedFragment))
      {
         int persistExtraLen = persistTransientRefs();
         destRange.mOffset += persistExtraLen;
      }

      doPaste(destRange, copiedFragment);

      RangePool.free(destRange);
   }

   /* **************************************************************************
    * Data Members
    ****************************************************************************/

   /**
    * Reference back to the document for whom this modifier is created.
    */
   protected DefaultDocument mDocument;

   /**
    * Used in buffering information when a replacement is going on.
    */
   private ReplaceEvent mReplaceEvent;

   /**
    * Used for formatting contents before insertion into the document.
    */
   private DocFormatter mFormatter;

   /**
    * Used to adjust replace ranges before replacements.
    */
   private ReplaceAdjuster mReplaceAdjuster;

   /**
    * Used to persist transient references.
    */
   private TransientRefsHandler mTransientRefsHandler;

   /**
    * The parts of cut boundary elements outside the range, set by split and consumed and cleared
    * by internalReplaceFragment.
    */
   private DocumentElement mSplitTextElem1;
   private DocumentElement mSplitTextElem2;
}
