/*
 * Walks the content views held by a ViewsManager in order. It tracks the current view, its index,
 * the display offset reached and the length left to that view's end. setViewOffset places it, next
 * moves to the following view, and viewChanged places it again at the same offset after the views
 * change.
 */
package com.m7.wide.mleditor.internal;

import com.m7.wide.mleditor.ContentView;

public class ViewIterator
{
 /**
  * Constructs an iterator that starts at the beginning of the document.
  */
 public ViewIterator(ViewsManager vm)
 {
  this(vm, 0);
 }

 /**
  * Constructs an iterator.
  */
 public ViewIterator(ViewsManager vm, int viewOffset)
 {
  assert viewOffset >= 0;
  mViewsManager = vm;
  mView = null;
  int countViews = vm.getCountViews();
  // It is placed only when the offset lies before the last view's end; otherwise getView returns
  // null and the index and length stay zero.
  if(countViews != 0 && viewOffset < vm.getViewEndOffset(countViews-1))
   setViewOffset(viewOffset);
 }

 public ContentView getView()
 { return mView; }

 public int getViewIndex()
 { return mIndex; }

 public void next()
 {
  if(++mIndex >= mViewsManager.getCountViews())
  {
   mViewLen = 0;
   mView = null;
  }
  else
  {
   // After setViewOffset the length counts from the offset to the view's end, so adding it reaches
   // the next view's start exactly. E.g. offset 5 in a view ending at 12 gives length 7, then
   // offset 12.
   mViewOffset += mViewLen;
   mView = mViewsManager.getView(mIndex);
   mViewLen = mViewsManager.getViewEndOffset(mIndex)-mViewOffset;
  }
 }

 public int getViewOffset()
 { return mViewOffset; }

 public int getViewLen()
 { return mViewLen; }

 public void setViewOffset(int viewOffset)
 {
  mViewOffset = viewOffset;
  mIndex = mViewsManager.getViewIndex(viewOffset, true);
  if( mIndex < 0 )
  {
   mIndex = mViewsManager.getCountViews();
   mView = null;
   mViewLen = 0;
  }
  else
  {
   mView = mViewsManager.getView(mIndex);
   mViewLen = mViewsManager.getViewEndOffset(mIndex)-viewOffset;
  }
 }

 public void viewChanged()
 {
  setViewOffset(mViewOffset);
 }

 private ViewsManager mViewsManager;
 private ContentView mView;
 private int mViewOffset;
 private int mViewLen;
 private int mIndex;
}
