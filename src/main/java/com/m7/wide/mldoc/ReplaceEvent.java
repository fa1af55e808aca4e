package com.m7.wide.mldoc;

import java.util.EventObject;
import java.util.List;

/**
 * Class for a change event on an ML document.
 */
public class ReplaceEvent extends EventObject {
///////////////////////////////////////////////////
// Public constants for ReplaceEvent type.
///////////////////////////////////////////////////
   /** Before elements are replaced. */
   public final static int PRE_REPLACE_ELEMENTS = 1;
   /** After elements are replaced. */
   public final static int POST_REPLACE_ELEMENTS = 2;
   /** Before text is replaced. */
   public final static int PRE_REPLACE_TEXT = 3;
   /** After text is replaced. */
   public final static int POST_REPLACE_TEXT = 4;
////////////////////////////////////////////// Public Constructors 
   public ReplaceEvent(Document document) {
      // The document is the event source. The type must be set separately to one of the constants
      // above.
      super(document);
   }
   
   /** Returns the event type. */
   public int getType() { return mEventType; }

   /** Sets the event type. */
   public void setType(int type) { mEventType = type; }

   /** Returns the list of removed elements; list may be null. */
   public List getRemovedElements() { return mRemovedElements; }

   /** Sets the list of removed elements; ownership of list is assumed by this. */
   public void setRemovedElements(List elements) { mRemovedElements = elements; }

   /** Returns the added elements or null if none. */
   public DocFragmentElem getAddedElements() { return mAddedElements; }

   /** Sets the added elements, which is a fragment. */
   public void setAddedElements(DocFragmentElem fragment) {
      mAddedElements = fragment;
   }

   /**
    * Returns the parent element of the elements that were removed/replaced.
    */
   public DocumentElement getParentElement() { return mParentElem; }

   /** Sets the parent element. */
   public void setParentElement(DocumentElement parent) {
      mParentElem = parent;
   }

   /** Returns the inserted text. */
   public String getText() { return mText; }

   /** Set the inserted text. */
   public void setText(String text) { mText = text; }

   /** Returns the range of the replaced region. */
   public Range getRange() { return mRange; }

   /** Sets the range of the replaced region. */
   public void setRange(Range range) { mRange.setRange(range); }

   /** Returns the original range of the replaced region. */
   public Range getOriginalRange() { return mOriginalRange; }

   /** Sets the original range of the replaced region. */
   public void setOriginalRange(Range range) { mOriginalRange.setRange(range); }

   public int getSelectionOffset()
   {
      return mSelOffset;
   }

   public int getSelectionLen()
   {
      return mSelLen;
   }

   /**
    * Selection offset and length are stored as given, with no checks.
    */
   public void setSelectionRange(int offset, int len)
   {
      mSelOffset = offset;
      mSelLen = len;
   }

   public boolean isBlockReplace() { return mIsBlockReplace; }

   public void setBlockReplace(boolean b) { mIsBlockReplace = b; }

////////////////////////////////////////////// Member Variables 

   private int mEventType;
   private List mRemovedElements;
   private DocFragmentElem mAddedElements;
   private DocumentElement mParentElem;
   private String mText;
   /**
    * The event owns these Range instances. The getters return them directly, and the setters
    * overwrite them in place.
    */
   private Range mRange = new Range();
   private Range mOriginalRange = new Range();
   private int mSelOffset;
   private int mSelLen;
   private boolean mIsBlockReplace;

} // end of class ReplaceEvent
