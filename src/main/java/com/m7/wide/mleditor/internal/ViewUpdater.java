/*
 * Keeps a DocumentComponent's view tree in step with its document by listening for replace, root,
 * attribute and property events. Each replace arrives as a pre/post pair: the pre step calls
 * startEdit to save the root's size and reset the edit fields, then picks the affected line or
 * block view and lets it prepare; the post step applies the change to that view and endEdit draws
 * it. Edits that stay within one line view go through renderSingleLineViewEdit, which repaints or
 * shifts only the changed area; other edits revalidate boxes and repaint the whole component. A
 * change in the root's size also triggers revalidate.
 */
package com.m7.wide.mleditor.internal;

import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.ContainerElemView;
import com.m7.wide.mleditor.ElemView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.RootView;
import com.m7.wide.mleditor.ViewUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

class ViewUpdater implements DocumentListener
{
 public ViewUpdater(DocumentComponent component)
 { mComponent = component; }

 /*---------------------------------------
  Internal methods
 ---------------------------------------*/
 private boolean startEdit(int editPosOffset)
 {
  // The fields are reset before the scope test, so after a rejected pre step the post step finds
  // null views and does nothing.
  RootView rootView = mComponent.getRootView();
  Rectangle box = rootView.getBox();
  mOldHeight = box.height;
  mOldWidth = box.width;
  mLineView = null;
  mLineViewEditInfo.reset();
  mBlockView = null;
  mBlockViewEditInfo.reset();
  mIsSingleLineViewEdit = true;
  mRecreateChildViews = false;
  DocumentElement rootElem = rootView.getDocElement();
  int rootElemOffset = rootElem.getModelOffset();
  if(   editPosOffset == rootElemOffset
        && rootElem.isImplied()
    )
    return true;
  // The end bound is inclusive, so an insertion just after the last character is in scope. E.g. a
  // root at 10 with total length 5 accepts offsets 10 through 15.
  if( editPosOffset < rootElemOffset
      || editPosOffset > (rootElemOffset+rootElem.getTotalModelLength())
    )
    return false; // Edit out of scope
  return true;
 }

 private void endEdit()
 {
  // Nothing is drawn until the root is formatted and the component has a Graphics.
  if( !mComponent.getRootView().isFormatted()
      || mComponent.getGraphics() == null
    )
    return;
  if(mIsSingleLineViewEdit)
   renderSingleLineViewEdit();
  else
  {
   // A line view still pending from preLineViewEdit is flushed before the boxes are revalidated.
   if(mLineView != null)
    mLineView.edited(mLineViewEditInfo, null);
   mComponent.getRootView().revalidateBoxes();
   mComponent.repaint();
  }
  Rectangle box = mComponent.getRootView().getBox();
  // Compared with the size saved by startEdit, to decide whether the enclosing layout must be
  // redone.
  if(box.height != mOldHeight || box.width != mOldWidth)
   mComponent.revalidate();
 }

 private void renderSingleLineViewEdit()
 {
  if(mLineView == null)
   return;
  BlockView rootView = mComponent.getRootView();
  Rectangle box = mLineView.getBox();
  int oldLineViewWidth = box.width;
  int oldLineViewHeight = box.height;
  Rectangle invalidRect = RectanglePool.borrow();
  // edited fills invalidRect with the area the line's own change made dirty; an empty result means
  // nothing visible changed.
  mLineView.edited(mLineViewEditInfo, invalidRect);
  if(invalidRect.isEmpty())
  {
   RectanglePool.free(invalidRect);
   return;
  }
  box = mLineView.getBox();
  int widthIncrement = box.width-oldLineViewWidth;
  int heightIncrement = box.height-oldLineViewHeight;
  int rootViewHeight = rootView.getBox().height;
  Rectangle temp = RectanglePool.borrow();
  BlockView bv = (BlockView)mLineView.getParent();
  // The parent block gets the first chance to absorb the line's size change; if it reports
  // success, temp holds the area it wants repainted.
  if( bv.renderChildEdit(
        box,
        widthIncrement, heightIncrement,
        temp
        )
    )
  {
   if(!temp.isEmpty())
    mComponent.repaint(temp.x, temp.y, temp.width, temp.height);
   RectanglePool.free(invalidRect);
   RectanglePool.free(temp);
   return;
  }
  // The repaint then spans the width of the nearest table cell's content box, or of the visible
  // area.
  Rectangle bounds = getRenderingBounds(mLineView);
  invalidRect.x = bounds.x;
  invalidRect.width = bounds.width;
  if( !temp.isEmpty() )
  {
   // When the block returned an area, the repaint runs from the union down to the bottom of the
   // bounds.
   SwingUtil.computeUnion(temp, invalidRect);
   invalidRect.height = bounds.y+bounds.height-invalidRect.y;
  }
  else
  if(heightIncrement != 0)
  {
   boolean moveOK = false;
   /*
    The contents below the line view can be moved if the height of the
    root view changed by exactly the height change of the line view.
   */
   if( rootView.getBox().height-rootViewHeight == heightIncrement )
    moveOK = true;
   // When the root's height did not change by exactly the line's change, the else branch extends
   // the repaint to the bottom of the bounds instead of copying pixels.
   if(moveOK)
   {
    // Pixels from offset to the bottom of the bounds are moved by heightIncrement. E.g. dirty area
    // y 100, height 30 and growth 10 start the copy at 120.
    int offset = invalidRect.y+invalidRect.height-heightIncrement;
    Graphics g = mComponent.getGraphics();
    g.copyArea(
      bounds.x, offset, bounds.width,
      bounds.y+bounds.height-offset, 0, heightIncrement
      );
    // Shrinking leaves a strip of -heightIncrement pixels at the bottom that copyArea cannot fill,
    // so it is painted at once.
    if(heightIncrement < 0)
    {
     // Part of the view needs to be repainted. Paint it immediately.
     mComponent.paintImmediately(
       bounds.x, bounds.y+bounds.height+heightIncrement,
       bounds.width, -heightIncrement
       );
    }
   }
   else
    invalidRect.height = bounds.y+bounds.height-invalidRect.y;
  }
  mComponent.repaint(
    invalidRect.x, invalidRect.y,
    invalidRect.width, invalidRect.height
    );
  // Both rectangles are borrowed from RectanglePool and are returned on each of the method's exit
  // paths.
  RectanglePool.free(invalidRect);
  RectanglePool.free(temp);
 }

 private Rectangle getRenderingBounds(LineView lineView)
 {
  BlockView bv = (BlockView)lineView.getParent();
  // Climbs the parents to the first block whose CSS display is a table cell; if none is found, the
  // visible rectangle bounds the repaint.
  while(bv != null)
  {
   DisplayValue val = bv.getElement().getCssStyle().getDisplay();
   if(val != null && val.isTableCell())
    break;
   bv = (BlockView)bv.getParent();
  }
  if(bv != null)
   return bv.getActualContentBox();
  else
   return mComponent.getVisibleRect();
 }

 private void preLineViewEdit(LineView lineView)
 {
  // Further events on the same line view build up in one edit info.
  if(lineView == mLineView)
   return;
  // Moving to another line view flushes the earlier view's pending edit (when formatted) and marks
  // the edit as spanning lines, so endEdit repaints everything.
  if(mLineView != null)
  {
   mIsSingleLineViewEdit = false;
   if( mComponent.getRootView().isFormatted() )
    mLineView.edited(mLineViewEditInfo, null);
   mLineViewEditInfo.reset();
  }
  mLineView = lineView;
 }

 private void preReplaceText(ReplaceEvent event)
 {
  int startOffset = event.getRange().mOffset;
  if(!startEdit(startOffset))
   return;
  RootView rootView = mComponent.getRootView();
  LineView lv = rootView.getNearestLineView(startOffset);
  assert lv != null;
  preLineViewEdit(lv);
  mLineView.preReplaceText(event, mLineViewEditInfo);
 }

 private void postReplaceText(ReplaceEvent event)
 {
  if(mLineView != null)
  {
   mLineView.replaceText(event, mLineViewEditInfo);
   endEdit();
  }
 }

 private void preReplaceElems(ReplaceEvent event)
 {
  Range range = event.getRange();
  int startOffset = range.mOffset;
  if(!startEdit(startOffset))
   return;
  RootView rootView = mComponent.getRootView();
  // Block replaces go to the block view of the parent element and always take the full-repaint
  // path.
  if( event.isBlockReplace() )
  {
   mIsSingleLineViewEdit = false;
   mBlockView = ViewUtil.elemToBlockView(
                  event.getParentElement(), rootView
                  );
   if(mBlockView != null)
    mBlockView.preReplaceViews(event, mBlockViewEditInfo);
  }
  else
  {
   LineView lv = rootView.getNearestLineView(range.mOffset);
   assert lv != null;
   if(lv != null)
   {
    Range lineRange = lv.getRange();
    // An element range outside the nearest line view's range belongs to the parent block, whose
    // children are rebuilt in the post step.
    if( !lineRange.contains(range) && !lineRange.intersects(range) )
    {
     BlockView bv = ViewUtil.elemToBlockView(
                     event.getParentElement(), rootView
                     );
     if(bv != null)
     {
      mBlockView = bv;
      mIsSingleLineViewEdit = false;
      mRecreateChildViews = true;
     }
    }
    // If no parent block view was found, the line view handles the edit even when the ranges do
    // not overlap.
    if(mRecreateChildViews == false)
    {
     preLineViewEdit(lv);
     lv.preReplaceViews(range, mLineViewEditInfo);
    }
   }
  }
 }

 private void postReplaceElems(ReplaceEvent event)
 {
  if(mBlockView != null)
  {
   // Views of mapped elements are rebuilt through their mapper instead of being patched in place.
   if( !checkMappedElemReplace(mBlockView) )
   {
    if(mRecreateChildViews)
     mBlockView.recreateChildViews();
    else
     mBlockView.replaceViews(event, mBlockViewEditInfo);
   }
  }
  else
  {
   if(mLineView == null)
    return;
   if( !checkMappedElemReplace(mLineView) )
    mLineView.replaceViews(event.getAddedElements(), mLineViewEditInfo);
  }
  endEdit();
 }

 private void lineElemModified(
   LineView lineView, DocumentElement element, LineView.LineViewEditInfo lvei)
 {
  // Holds the view index from getViewIndex; when the element has no view of its own, its children
  // are searched recursively.
  int viewOffset = lineView.getViewIndex(element);
  if(viewOffset >= 0)
  {
   ElemView view = lineView.getView(viewOffset);
   if( !checkMappedElemModif(view) )
    lineView.viewModified(viewOffset, lvei);
  }
  else
  {
   int elemCount = element.getChildrenCount();
   for(int i = 0; i < elemCount; i++)
    lineElemModified(lineView, element.getChild(i), lvei);
  }
 }

 private boolean checkMappedElemModif(ElemView ev)
 {
  if(ev.isMappedElem() == false)
   return false;
  // In this case the mapper's children are rebuilt and mLineView is cleared, so later steps skip
  // the line; otherwise the attributes are copied and normal handling goes on.
  if(   ev.isMappedToDifferentElem()
     || (   (ev instanceof BlockView)
         && ((BlockView)ev).isElemViewMapper()
        )
    )
  {
   ViewUtil.getElemViewMapper(ev).recreateChildViews();
   mIsSingleLineViewEdit = false;
   mLineView = null;
   return true;
  }
  // Copy the attributes of the document element to the mapped element
  ev.getElement().replaceAttributeValues(
    ev.getDocElement().getAttributeValues()
    );
  return false;
 }

 private boolean checkMappedElemReplace(ContainerElemView lineView)
 {
  if(lineView.isMappedElem() == false)
   return false;
  // A null mapper leaves the edit to the caller's normal path.
  BlockView elemViewMapper = ViewUtil.getElemViewMapper(lineView);
  if(elemViewMapper == null)
   return false;
  elemViewMapper.recreateChildViews();
  mIsSingleLineViewEdit = false;
  mLineView = null;
  return true;
 }

 /*---------------------------------------
  DocumentListener
 ---------------------------------------*/
 public void documentReplace(ReplaceEvent event)
 {
  // Events are ignored while the component reports its views out of sync.
  if( mComponent.viewsOutOfSync() )
   return;
  switch( event.getType() )
  {
   case ReplaceEvent.PRE_REPLACE_ELEMENTS:
    preReplaceElems(event);
    break;
   case ReplaceEvent.POST_REPLACE_ELEMENTS:
    postReplaceElems(event);
    break;
   case ReplaceEvent.PRE_REPLACE_TEXT:
    preReplaceText(event);
    break;
   case ReplaceEvent.POST_REPLACE_TEXT:
    postReplaceText(event);
    break;
  }
 }

 public void documentRootChanged(RootChangedEvent event)
 {
  mComponent.totalRefresh();
 }

 public void elementAttributesModified(
  DocumentElement element, Map oldAttrs, String oldStyleText
 )
 {
  if( mComponent.viewsOutOfSync() )
   return;
  int startOffset = element.getModelOffset();
  if(!startEdit(startOffset))
   return;
  RootView rootView = mComponent.getRootView();
  // A line view handles any attribute change inside it; a block view handles one only when it
  // shows this very element; in other cases the children are handled one by one.
  ContainerElemView v = rootView.getViewByOffset(startOffset, true);
  boolean drill = false;
  if(v != null)
  {
   if( v instanceof LineView )
   {
    LineView lineView = (LineView)v;
    preLineViewEdit(lineView);
    lineElemModified(lineView, element, mLineViewEditInfo);
   }
   else
   if(v.getDocElement() == element)
   {
    BlockView bv = (BlockView)v;
    if( !checkMappedElemModif(bv) )
     bv.elementAttributesModified();
    mIsSingleLineViewEdit = false;
   }
   else
    drill = true;
  }
  else
   drill = true;
  if(drill)
  {
   int childrenCount = element.getChildrenCount();
   // Each child call runs its own startEdit and endEdit, resetting the shared fields, before this
   // call's endEdit runs.
   for(int i = 0; i < childrenCount; i++)
    elementAttributesModified(element.getChild(i), null, null);
  }
  endEdit();
 }

 public void documentPropertyChanged(String name)
 {
  // Only the locale property forces a full refresh.
  if( name.equals("locale") )
   mComponent.totalRefresh();
 }
 /*---------------------------------------
  Data members
 ---------------------------------------*/
 private DocumentComponent mComponent;
 /**
  * The line view whose edit is pending; it is null when there is none or after a mapped rebuild.
  */
 private LineView mLineView;

 private LineView.LineViewEditInfo mLineViewEditInfo = new LineView.LineViewEditInfo();
 private BlockView mBlockView;
 private BlockView.BlockViewEditInfo mBlockViewEditInfo = new BlockView.BlockViewEditInfo();
 /**
  * Set when a replace outside the nearest line's range should rebuild the block's children.
  */
 private boolean mRecreateChildViews;
 private boolean mIsSingleLineViewEdit;
 /**
  * The root box size saved by startEdit, for comparison in endEdit.
  */
 private int mOldHeight;
 private int mOldWidth;
}
