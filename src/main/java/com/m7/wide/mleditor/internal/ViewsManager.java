/*
 * Keeps an ordered list of content views and their display end offsets in a RangeList, and maps
 * offsets between display space and the document model. Each entry stores only its end, so a
 * view's start is the previous view's end; inserting, removing or resizing a view shifts all later
 * ranges through addToRanges. In plain-text mode display and model offsets are the same.
 * Conversions scan the views in a line: text elements map one-to-one, while tags, entities,
 * scripts, expressions and some white elements map only their two edges.
 */
package com.m7.wide.mleditor.internal;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mleditor.ContentView;
import com.m7.wide.mleditor.viewkit.AtomicTextView;

public class ViewsManager
{
 public ViewsManager(boolean isPlainText)
 {
  mViews = new RangeList( isPlainText ? 1024 : 32 );
  mIsPlainText = isPlainText;
 }

 public void addView(ContentView view, int viewIndex, int viewLen)
 {
  // The new view starts where the previous one ends. E.g. a previous end of 20 and a length of 5
  // store an end of 25; later views are first shifted by 5.
  int viewOffset = viewIndex != 0 ? getViewEndOffset(viewIndex-1) : 0;
  /*
  Views at and after viewIndex are shifted by the length of the
  inserted view.
  */
  if(viewIndex < getCountViews())
   mViews.addToRanges(viewIndex, viewLen);
  ViewInfo vi = new ViewInfo(view, viewOffset+viewLen);
  mViews.add(viewIndex, vi);
 }

 public int getCountViews()
 { return mViews.size(); }

 public ContentView getView(int viewIndex)
 {
  ViewInfo vi = (ViewInfo)mViews.get(viewIndex);
  return vi.mView;
 }

 public int getViewOffset(int viewIndex)
 { return mViews.getRangeStart(viewIndex); }

 public int getViewEndOffset(int viewIndex)
 { return mViews.getRangeEnd(viewIndex); }

 public int getViewLen(int viewIndex)
 { return mViews.getRangeLen(viewIndex); }

 public int getViewsLen(int viewIndex, int count)
 {
  // Adds count consecutive lengths from viewIndex; a count of zero gives 0.
  int lastIndex = viewIndex+count;
  int len = 0;
  for(int i = viewIndex; i < lastIndex; i++)
   len += getViewLen(i);
  return len;
 }

 /**
  * Returns the index of the view containing a display offset, using the
  * given bias to resolve offsets at view boundaries.
  * @param displayOffset
  * @param forwardBias
  */
 public int getViewIndex(int displayOffset, boolean forwardBias)
 {
  return mViews.findRangeIndex(displayOffset, forwardBias);
 }

 public int getInsertionIndex(int modelOffset)
 {
  int count = mViews.size();
  // Returns the first view whose element starts at or after modelOffset, or the count when there
  // is none, so a new view keeps model order.
  for(int i = 0; i < count; i++)
  {
   ViewInfo vi = (ViewInfo)mViews.get(i);
   if(modelOffset <= vi.mView.getDocElement().getModelOffset())
    return i;
  }
  return count;
 }

 public int displayToModelOffset(int displayOffset, boolean forwardBias)
 {
  if(mIsPlainText)
   return displayOffset;
  int viewIndex = getViewIndex(displayOffset, forwardBias);
  // A negative index means no view holds the offset, and -1 is returned.
  if(viewIndex < 0)
   return -1;
  ContentView view = getView(viewIndex);
  DocumentElement elem = view.getDocElement();
  int elemLen = ElementUtil.getTotalElemLen(elem);
  int modelOffset;
  int elemDataType = elem.getType();
  // Text maps one-to-one: display 23 in a text view starting at 20 gives the element's model
  // offset plus 3.
  if(elemDataType == DocumentElement.TEXT_ELEMENT)
  {
   assert elemLen == getViewLen(viewIndex);
   modelOffset = displayOffset-mViews.getRangeStart(viewIndex);
  }
  else
  if( elemDataType == DocumentElement.WHITE_ELEMENT
      && elemLen == getViewLen(viewIndex)
    )
   modelOffset = displayOffset-mViews.getRangeStart(viewIndex);
  else
  if( elemDataType == DocumentElement.WHITE_ELEMENT
      || elemDataType == DocumentElement.ENTITY_ELEMENT
      || elemDataType == DocumentElement.SERVER_SCRIPT_ELEMENT
      || elemDataType == DocumentElement.EXPRESSION_ELEMENT
      || elemDataType == DocumentElement.TAG_ELEMENT
    )
  {
   // Only the edges of these elements map: the view start maps to the element start and any other
   // offset to its end, including inner offsets of a tag shown by an AtomicTextView.
   if(displayOffset == mViews.getRangeStart(viewIndex))
    modelOffset = 0;
   else
   if( (elemDataType != DocumentElement.TAG_ELEMENT)
       || !(view instanceof AtomicTextView)
     )
   {
    if(assertionsOff == false)
     assert displayOffset == mViews.getRangeEnd(viewIndex);
    modelOffset = elemLen;
   }
   else
    modelOffset = elemLen;
  }
  else
  {
   if(assertionsOff == false)
    assert false;
   // Other element types give 0.
   return 0;
  }
  return elem.getModelOffset()+modelOffset;
 }

 public int modelToDisplayOffset(int modelOffset, boolean forwardBias)
 { return modelToDisplayOffset(modelOffset, forwardBias, false); }

 public int modelToDisplayOffset(
   int modelOffset, boolean forwardBias, boolean ensureValidOffset)
 {
  if(mIsPlainText)
   return modelOffset;
  int endIndex = mViews.size()-1;
  if(endIndex < 0)
   return ensureValidOffset ? 0 : -1;
  // The scan stops at the first view that starts after modelOffset, since the offset then falls in
  // a gap; with ensureValidOffset it snaps to the previous view's end.
  for(int i = 0; i <= endIndex; i++)
  {
   ViewInfo vi = (ViewInfo)mViews.get(i);
   DocumentElement elem = vi.mView.getDocElement();
   int elemOffset = elem.getModelOffset();
   if(modelOffset >= elemOffset)
   {
    // The match is bounded by the element's own getModelLength, not by getTotalElemLen as in
    // displayToModelOffset.
    int lastModelOffset = elemOffset+elem.getModelLength();
    if(modelOffset <= lastModelOffset)
    {
     DocumentElement viewElem = elem;
     int viewIndex = i;
     // With forwardBias, an offset on a shared boundary is given in the next view. E.g. when an
     // element covers 10..15 and the next starts at 15, model 15 lands at the next view's start.
     if(   modelOffset == lastModelOffset
           && forwardBias
           && i != endIndex
       )
     {
      // Prefer the following view if it starts at the same offset.
      ViewInfo nextViewInfo = (ViewInfo)mViews.get(i+1);
      DocumentElement nextViewElem = nextViewInfo.mView.getDocElement();
      int nextElemOffset = nextViewElem.getModelOffset();
      if(modelOffset == nextElemOffset)
      {
       viewElem = nextViewElem;
       elemOffset = nextElemOffset;
       lastModelOffset = elemOffset+nextViewElem.getModelLength();
       viewIndex = i+1;
      }
     }
     int viewOffset = getViewOffset(viewIndex);
     int displayOffset;
     int len;
     len = getViewLen(viewIndex);
     int elemDataType = viewElem.getType();
     if(elemDataType == DocumentElement.TEXT_ELEMENT)
     {
      assert viewElem.getModelLength() == len;
      displayOffset = modelOffset-elemOffset;
     }
     else
     if( elemDataType == DocumentElement.WHITE_ELEMENT
         && viewElem.getModelLength() == len
       )
      displayOffset = modelOffset-elemOffset;
     else
     if( elemDataType == DocumentElement.WHITE_ELEMENT
         || elemDataType == DocumentElement.ENTITY_ELEMENT
         || elemDataType == DocumentElement.SERVER_SCRIPT_ELEMENT
         || elemDataType == DocumentElement.EXPRESSION_ELEMENT
         || elemDataType == DocumentElement.TAG_ELEMENT
       )
     {
      // An offset strictly inside an atomic element has no display position: the result is -1, or
      // the view start when ensureValidOffset is set.
      if(modelOffset == elemOffset)
       displayOffset = 0;
      else
      if(modelOffset == lastModelOffset)
       displayOffset = len;
      else
      if(ensureValidOffset)
       displayOffset = 0;
      else
       return -1;
     }
     else
     {
      if(assertionsOff == false)
       assert false;
      return -1;
     }
     return viewOffset+displayOffset;
    }
   }
   else
   {
    // The offset lies before this view
    if(ensureValidOffset)
     return i != 0 ? getViewEndOffset(i-1) : 0;
    return -1;
   }
  }
  // Past every view, the last view's end is the nearest valid offset.
  if(ensureValidOffset)
   return getViewEndOffset(endIndex);
  return -1;
 }

 public void replace(int viewIndex, int offset, int replaceLen, int replaceWithLen)
 {
  // Removes replaceLen display units at offset and inserts replaceWithLen, starting in the view at
  // viewIndex.
  int lenToDelete = replaceLen;
  int viewStartOffset;
  int viewEndOffset;
  ViewInfo vi = (ViewInfo)mViews.get(viewIndex);
  viewEndOffset = vi.mViewEndOffset;
  // The edit may start inside the view, so deletion there runs from the later of offset and the
  // view start, up to the view's end.
  viewStartOffset = Math.max(offset, getViewOffset(viewIndex));
  int lenOnCurrentView = Math.min(vi.mViewEndOffset-viewStartOffset, lenToDelete);
  // A pure deletion covering the whole view drops it; otherwise its end takes the net change and
  // later views begin at viewIndex+1. E.g. an end of 30 with 4 deleted and 6 inserted becomes 32.
  if( replaceWithLen == 0 && lenOnCurrentView == getViewLen(viewIndex) )
   mViews.remove(viewIndex); // The whole view is removed
  else
  {
   vi.mViewEndOffset += replaceWithLen-lenOnCurrentView;
   viewIndex++;
  }
  lenToDelete -= lenOnCurrentView;
  /*
   Outside plain text mode the edit must lie within a single view.
  */
  if(mIsPlainText == false && assertionsOff == false)
   assert lenToDelete == 0;
  while(lenToDelete != 0)
  {
   vi = (ViewInfo)mViews.get(viewIndex);
   // viewEndOffset keeps the earlier view's end from before this edit, so the start and length of
   // each following view stay correct.
   int viewStartOffset1 = viewEndOffset;
   int viewLen = vi.mViewEndOffset-viewStartOffset1;
   viewEndOffset = vi.mViewEndOffset;
   int viewStartOffset2 = Math.max( offset, viewStartOffset1 );
   int lenOnCurrentView2 =
    Math.min(vi.mViewEndOffset-viewStartOffset2, lenToDelete);
   // Views lying entirely within the deleted range are removed
   if(lenOnCurrentView2 == viewLen)
   {
    // Removal moves the next view into viewIndex, so the index is not advanced.
    mViews.remove(viewIndex);
   }
   else
   {
    if(assertionsOff == false)
     assert lenToDelete == lenOnCurrentView2;
   }
   lenToDelete -= lenOnCurrentView2;
  }
  // Shift the ranges of the views from viewIndex on
  mViews.addToRanges(viewIndex, replaceWithLen-replaceLen);
 }

 public void removeView(int viewIndex)
 {
  int viewLen = getViewLen(viewIndex);
  mViews.remove(viewIndex);
  mViews.addToRanges(viewIndex, -viewLen);
 }
 
 public void removeViews(int startIndex, int removeCount)
 {
  if(removeCount == 0)
   return;
  int removeLen = getViewsLen(startIndex, removeCount);
  // Removes from the highest index down so that lower indexes stay valid; the total length is
  // measured before any removal.
  for(int i = startIndex+removeCount-1; i >= startIndex; i--)
   mViews.remove(i);
  mViews.addToRanges(startIndex, -removeLen);
 }

 private RangeList mViews;
 private boolean mIsPlainText;

 /**
  * True when assertions are disabled for this class; it guards the assert statements above.
  */
 private static final boolean assertionsOff =
  !ViewsManager.class.desiredAssertionStatus();
 /**
  * A list entry pairing a view with the end offset of its range; RangeList reads and shifts that
  * end through getRangeEnd and setRangeEnd.
  */
 private static class ViewInfo implements RangeList.RangeListElement
 {
  ViewInfo(ContentView view, int viewEndOffset)
  {
   mView = view;
   mViewEndOffset = viewEndOffset;
  }

  ViewInfo(ViewInfo src)
  {
   mView = src.mView;
   mViewEndOffset = src.mViewEndOffset;
  }

  // Implement RangeList.RangeListElement
  public int getRangeEnd()
  { return mViewEndOffset; }

  public void setRangeEnd(int v)
  { mViewEndOffset = v; }

  ContentView mView; // View corresponding to the range
  int mViewEndOffset; // End offset of the view's range
 }
}
