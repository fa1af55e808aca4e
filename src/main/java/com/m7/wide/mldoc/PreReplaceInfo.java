package com.m7.wide.mldoc;

/** 
 * Holds the information about a replace operation prior to the ReplaceEvent
 * being fired.
 */
public class PreReplaceInfo {
   /**
    * Public fields filled per replace. mIsModified starts false.
    */
   public Document mDocument;
   public Range mRange;
   public DocFragmentElem mFragment;
   public boolean mIsModified;

   public PreReplaceInfo(Document document, Range range, DocFragmentElem fragment) {
      mDocument = document;
      mRange = range;
      mFragment = fragment;
   }
}
