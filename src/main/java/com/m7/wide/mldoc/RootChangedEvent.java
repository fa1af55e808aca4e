package com.m7.wide.mldoc;

import java.util.EventObject;

/**
 * Class for an event that takes place when a new doc is set on the Document
 */
public class RootChangedEvent extends EventObject {
////////////////////////////////////////////// Public Constructors 

   public RootChangedEvent(Document document, boolean sourceChanged) {
      // sourceChanged is fixed at construction. The replace range and text are set afterward and
      // stay null unless set.
      super(document);
      mSourceChanged = sourceChanged;
   }

////////////////////////////////////////////// Public Methods
   
   public boolean isSourceChanged() { return mSourceChanged; }

   /**
    * Returns the range that was just inserted if event is a source change due to an external source. Otherwise returns null.
    */
   public Range getReplaceSourceRange() { return mReplaceSourceRange; }

   /**
    * Sets the range that was just inserted if event is a source change due to an external source.
    */
   public void setReplaceSourceRange(Range srcRange) { mReplaceSourceRange = srcRange; }

   /**
    * Returns the text that was just replaced prior to the new insert.
    * @return the replaced text if event is a source change due to an external source. Null if no text was replaced.
    */
   public String getReplaceSourceText() { return mReplaceSourceText; }

   /**
    * Sets the text that was just replaced prior to the new insert.
    */
   public void setReplaceSourceText(String text) { mReplaceSourceText = text; }

////////////////////////////////////////////// Member Variables 

   private boolean mSourceChanged;
   /**
    * Unlike ReplaceEvent, the Range given to the setter is stored by reference, not copied.
    */
   private Range mReplaceSourceRange;
   private String mReplaceSourceText;

} // end of class RootChangedEvent
