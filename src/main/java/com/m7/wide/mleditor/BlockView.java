/*
 * Builds and maintains a tree of block-level views over document elements. Each view holds either
 * a list of child block views or a single line view of inline content, and inline runs that sit
 * between blocks are wrapped in anonymous block views that share the parent's element. Layout runs
 * top-down in revalidateBoxes: each box is placed below its previous sibling inside the parent's
 * content box, its vertical margins are collapsed with adjoining ones, and it grows to enclose its
 * children; later edits spread outward through childBoxChanged, siblingHeightChanged and calls on
 * the parent. A document edit is applied in two calls in order: preReplaceViews computes an index
 * and removal count into a BlockViewEditInfo and invalidates cached widths, then replaceViews
 * builds the added fragment's views and splices them in. Offset and point queries walk children in
 * index order, and pooled Rectangle, MutableInteger and ViewInsets objects are borrowed and freed
 * within each call.
 */
package com.m7.wide.mleditor;

import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;
import com.m7.wide.mleditor.table.CellView;
import com.m7.wide.mleditor.table.TableView;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/**
 * A view for an HTML block element such as &lt;div&gt; or &lt;p&gt;,
 * or an anonymous block holding inline content within a block element.
 */
public class BlockView extends ContainerElemView {

    /**
     * Constructor.
     *
     * @param elem the HTML document element.
     * @param parentView the parent view.
     */
    public BlockView(DocumentElement elem, BlockView parentView) {
        // Passes true so the whole subtree under elem is built eagerly during construction.
        this(elem, parentView, true);
    }

    /**
     * Subclasses pass false to defer child creation; in that case both mBlockViews and mLineView
     * stay null until something else sets one of them.
     */
    protected BlockView(DocumentElement elem, BlockView parentView,
                        boolean createChildViews) {
        super(elem, parentView);
        // Only the root has a null parent, so it neither inherits the atomic flag nor reports
        // itself to an element-view mapper.
        if (parentView != null) {
            // The atomic flag is copied down at construction, so every block view created under an
            // atomic view is atomic too; initBoxes reads it to decide whether to start the width
            // at zero.
            if (parentView.isAtomic()) {
                setAtomic();
            }
            // The parent forwards this view to the element-view mapper only when isMappedElem is
            // true; tag views that are not BlockViews are registered instead in createTagView.
            parentView.childViewCreated(this);
        }

        if (createChildViews) {
            createChildViews();
        }
    }

    /**
     * Constructor for an anonymous block view.
     *
     * @param parentView the parent view.
     * @param lineView the line view held by the anonymous block view.
     */
    private BlockView(BlockView parentView, LineView lineView) {
        // The anonymous view takes the parent's element and, at the next step, its doc element;
        // setParent copies both again whenever the view is moved to another parent.
        super(parentView.getElement(), parentView);
        if (parentView.isAtomic()) {
            setAtomic();
        }
        setDocElement(parentView.getDocElement());
        // Registers itself through its own childViewCreated, which forwards to the mapper only if
        // this view is mapped.
        childViewCreated(this);
        // With this flag set, getModelOffset reads the wrapped line view's first offset and the
        // inset getters return without filling anything, so the anonymous view's content box
        // equals its box.
        mFlags |= ANONYMOUS_FLAG;
        setLineView(lineView);
        // Reparents the line view so later queries that climb from it reach this anonymous view
        // rather than its previous holder.
        lineView.setParent(this);
    }

    /**
     * Example for a view with children starting at offsets 0, 10, 20 and 30 and a range at offset
     * 10 with length 15 (end 25): mIndex becomes 1, the first child starting at or after 10;
     * mRemoveCount starts at 1, the child at 20 starts before 25 and raises it to 2, and the child
     * at 30 stops the count.
     */
    public void preReplaceViews(ReplaceEvent event,
                                BlockViewEditInfo editInfo) {
        // The view model may contain anonymous BlockViews that have no
        // counterpart in the document model. Therefore the index at which new
        // views are inserted and the number of views to remove are computed
        // from the model offsets of the existing child views.

        editInfo.mIndex = -1;
        // Both fields are reset first because the same edit-info object can be reused across
        // calls.
        editInfo.mRemoveCount = 0;
        Range range = event.getRange();

        if (mBlockViews != null) {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView bv = (BlockView)mBlockViews.get(i);
                if (bv.getModelOffset() >= range.mOffset) {
                    editInfo.mIndex = i;
                    break;
                }
            }
            // No child starts at or after the edit offset, so new views are appended after the
            // last child.
            if (editInfo.mIndex < 0) {
                editInfo.mIndex = count;
            }
            // A zero-length range is a pure insertion and leaves mRemoveCount at 0; otherwise the
            // child at mIndex is counted as removed and each later child that starts before the
            // range end adds one.
            if (range.mLength != 0) {
                editInfo.mRemoveCount = 1;
                for (int i = editInfo.mIndex+1; i < count; i++) {
                    BlockView bv = (BlockView)mBlockViews.get(i);
                    if (bv.getModelOffset() >= range.mOffset+range.mLength) {
                        break;
                    }
                    editInfo.mRemoveCount++;
                }
            }
        } else {
            // This branch covers a view that holds only a line view; the old line view is kept
            // only when the event removes no elements and the line has text.
            if (event.getRemovedElements().isEmpty() && mLineView.getTextLength() != 0) {
                // Nothing is removed and the line view has text: keep it and
                // insert the new views before or after it.
                editInfo.mIndex = range.mOffset <= mLineView.displayToModelOffset(0, true) ? 0 : 1;
            } else {
                // mIndex stays -1 here; replaceViews reads it only when mRemoveCount is 0, so the
                // old line view is simply dropped.
                editInfo.mRemoveCount = 1;
            }
        }
        
        // Cached min and max widths are cleared on this view and every ancestor, since the edit
        // can change the preferred widths all the way up.
        invalidateMinMaxBoxWidths(true);
        // The walk stops at the nearest TableView at or above this view: if a CellView was passed
        // on the way, only the table's layout cache is dropped; otherwise the table's cells are
        // invalidated.
        boolean isCell = false; 
        for (BlockView bv = this; bv != null; bv = (BlockView)bv.getParent()) {
            if (bv instanceof CellView) {
                isCell = true;
            } else if (bv instanceof TableView) {
                TableView tv = (TableView)bv;
                if (isCell) {
                    tv.invalidateLayoutCache();
                } else {
                    tv.invalidateCells();
                }
                break;
            }
        }
    }

    /**
     * Must follow preReplaceViews for the same event and edit info. The added fragment is laid out
     * as views by a temporary RootView using the same createChildViews logic, and the result is
     * spliced in by one of four cases, depending on whether the fragment yielded block views or a
     * line view and whether this view has children or a line view.
     */
    public void replaceViews(ReplaceEvent event, BlockViewEditInfo editInfo) {
        DocFragmentElem fragment = event.getAddedElements();
        // The temporary root is used only to build views; its children are reparented to this view
        // below.
        BlockView fragmentView = new RootView(getRootView().getFlowPane(), fragment);
        List newViews = fragmentView.getBlockViews();

        // A null block list means the fragment held only inline content, so the temporary root's
        // createChildViews left a line view in mLineView instead.
        if (newViews != null) {
            // The fragment produced block views

            if (mBlockViews != null) {
                // Insert the new views as children, replacing a range of
                // existing views in the process.
                replaceBlockViews(editInfo.mIndex, editInfo.mRemoveCount, newViews);
            } else {
                // This view only has a line view so far.
                int countNewViews = newViews.size();
                // mIndexInParent is not reset here because appendChild in the temporary root
                // already numbered these views 0 to n-1 in list order.
                for (int i = 0; i < countNewViews; i++) {
                    ((BlockView)newViews.get(i)).setParent(this);
                }
                // The list object built by the temporary root is adopted directly as this view's
                // child list.
                mBlockViews = newViews;

                // With nothing removed, preReplaceViews chose mIndex 0 when the edit offset lies
                // at or before the line's start, so the old text goes after the new views;
                // example: two new views and mIndex 0 put the anonymous block at index 2, while
                // mIndex 1 puts it at index 0 and shifts the new views to 1 and 2.
                if (editInfo.mRemoveCount == 0) {
                    // Keep the old line view inside an anonymous block view
                    BlockView anonymous = new BlockView(this, mLineView);
                    newViews = new ArrayList(1);
                    newViews.add(anonymous);
                    replaceBlockViews(editInfo.mIndex == 0 ? countNewViews : 0, 0, newViews);
                }
                
                // Clearing the line view completes the switch to a view that holds only block
                // views; the old line view now lives in the anonymous child or is dropped.
                mLineView = null;
            }
        } else {
            if (mBlockViews != null) {
                // Wrap the new line view in an anonymous block view and insert it.
                BlockView anonymous = new BlockView(this, fragmentView.mLineView);
                newViews = new ArrayList(1);
                newViews.add(anonymous);
                replaceBlockViews(editInfo.mIndex, editInfo.mRemoveCount, newViews);
            } else {
                // Replace this line view with the newly created line view.
                fragmentView.mLineView.setParent(this);
                mLineView = fragmentView.mLineView;
                assert editInfo.mRemoveCount != 0;
            }
        }
    }

    /**
     * Example with five children, index 1, replaceCount 2 and three new views: indices 2 and 1 are
     * removed, the new views go to 1, 2 and 3, delta is 1, and the two old children that were at 3
     * and 4 now sit at 4 and 5 and get their indices raised by one.
     */
    private void replaceBlockViews(int index, int replaceCount, List newViews) {
        // lastIndex is index-1 when replaceCount is 0, so the removal loop does nothing.
        int lastIndex = index + replaceCount - 1;
        assert mBlockViews != null
               && index >= 0 && index <= mBlockViews.size()
               && replaceCount >= 0 && lastIndex < mBlockViews.size();

        // Removing from the highest index down keeps the positions of the entries not yet removed
        // unchanged.
        for (int i = lastIndex; i >= index; i--) {
            mBlockViews.remove(i);
        }

        int countNewViews = newViews.size();
        int newViewIndex = index;
        // Each new view gets its parent and its final index as it is inserted, so getPrevSibling
        // and getNextSibling work on it at once.
        for (int i = 0; i < countNewViews; i++) {
            BlockView newView = (BlockView)newViews.get(i);
            newView.setParent(this);
            newView.mIndexInParent = newViewIndex;
            mBlockViews.add(newViewIndex, newView);
            newViewIndex++;
        }

        int delta = countNewViews - replaceCount;
        if (delta != 0) {
            int count = mBlockViews.size();
            // The loop starts after the inserted views because their indices were already set to
            // their final positions.
            for (int i = index + countNewViews; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                childView.mIndexInParent += delta;
            }
        }
    }
    
    /**
     * Carries the insertion index and removal count from preReplaceViews to replaceViews for one
     * edit.
     */
    public static class BlockViewEditInfo {
        /**
         * Child index at which new views go; -1 until preReplaceViews sets it.
         */
        int mIndex;
        /**
         * Number of existing child views, or of the single line view, that the edit replaces.
         */
        int mRemoveCount;
        
        public void reset() {}
    }

    /**
     * Returns the live child list, which is null while this view holds a line view.
     */
    public List getBlockViews() {
        return mBlockViews;
    }

    public LineView getLineView() {
        return mLineView;
    }
    
    /**
     * Children invalidate only their own cached widths, and the final call here invalidates this
     * view and every ancestor once.
     */
    public void elementAttributesModified() {
        if (mLineView != null) {
            mLineView.ancestorElementAttributesModified();
        } else {
            // When mLineView is null the child list is expected to be non-null; createChildViews
            // leaves one or the other set.
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                childView.ancestorElementAttributesModified();
            }
        }
        
        invalidateMinMaxBoxWidths(true);
    }
    
    /**
     * Both holders are cleared first because setLineView and appendChild assert that the other one
     * is null.
     */
    public void recreateChildViews() {
        mLineView = null;
        mBlockViews = null;
        
        createChildViews();
        invalidateMinMaxBoxWidths(true);
    }
    
    /**
     * Same walk as elementAttributesModified, but the top-level call has already handled the
     * ancestors.
     */
    private void ancestorElementAttributesModified() {
        if (mLineView != null) {
            mLineView.ancestorElementAttributesModified();
        } else {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                childView.ancestorElementAttributesModified();
            }
        }
        
        // false keeps each child from walking up to the root again; the caller that started the
        // walk invalidates the ancestors.
        invalidateMinMaxBoxWidths(false);
    }
    
    /**
     * A non-anonymous view claims offsets from its element's offset to that offset plus
     * getModelLength, both ends inclusive; otherwise the line view or the children are searched.
     * When forwardBias is set and the offset sits exactly on an end boundary, a view that starts
     * at that offset is preferred to the one that ends there. Returns null when nothing matches.
     */
    public ContainerElemView getViewByOffset(int modelOffset,
                                             boolean forwardBias) {
        if (!isAnonymous()) {
            DocumentElement elem = getDocElement();
            int elemOffset = elem.getModelOffset();
            int elemEndOffset = elemOffset + elem.getModelLength();
            // At the element's end boundary, forward bias picks this view's first line view or
            // first child if it starts exactly there.
            if (forwardBias && modelOffset == elemEndOffset) {
                ContainerElemView forwardView = getForwardBiasView(this,
                                                                   modelOffset);
                if (forwardView != null) {
                    return forwardView;
                }
            }
            if (modelOffset >= elemOffset && modelOffset <= elemEndOffset) {
                return this;
            }
        }
        // An anonymous view skips the element check above and is resolved only through its line
        // view.
        if (mLineView != null) {
            int lineEndOffset =
                mLineView.displayToModelOffset(mLineView.getTextLength(), false);
            if (forwardBias && modelOffset == lineEndOffset) {
                ContainerElemView forwardView = getForwardBiasView(mLineView,
                                                                   modelOffset);
                if (forwardView != null) {
                    return forwardView;
                }
            }
            // The line claims offsets from its start to its end offset, both inclusive.
            if (modelOffset <= lineEndOffset) {
                int lineOffset = mLineView.displayToModelOffset(0, true);
                if (modelOffset >= lineOffset) {
                    return mLineView;
                }
            }
        } else {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                BlockView nextView;
                if (i < count-1
                    && !(nextView = (BlockView)mBlockViews.get(i+1)).isMappedElem()
                    && modelOffset > nextView.getModelOffset()) {
                    // The offset lies beyond the start of the next, unmapped
                    // sibling, so this child cannot contain it.
                    continue;
                }
                // Children are tried in order and the first non-null match wins.
                ContainerElemView v = childView.getViewByOffset
                                                           (modelOffset, forwardBias);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * For a BlockView that holds a line view, that line view is returned if it starts at
     * modelOffset; for one with children the first child is the candidate. For a line view, the
     * candidate is the next block view after its parent. A candidate is accepted only when it
     * starts exactly at modelOffset, and an anonymous candidate resolves to its line view;
     * otherwise null.
     */
    private static ContainerElemView getForwardBiasView(ElemView view, int modelOffset) {
        BlockView forwardView = null;
        if (view instanceof BlockView) {
            BlockView bv = (BlockView)view;
            if (bv.mLineView != null) {
                if (bv.mLineView.displayToModelOffset(0, true) == modelOffset) {
                    return bv.mLineView;
                }
            } else {
                // A view without a line view is expected to have a non-empty child list here.
                forwardView = (BlockView)bv.mBlockViews.get(0);
            }
        } else {
            // A non-BlockView argument is a line view, whose parent is cast to BlockView.
            forwardView = ViewUtil.getNextBlockView((BlockView)view.getParent());
        }
        if (forwardView != null && forwardView.getModelOffset() == modelOffset) {
            if (forwardView.isAnonymous()) {
                return forwardView.getLineView();
            } else {
                return forwardView;
            }
        }
        return null;
    }

    /**
     * status starts at NOT_FOUND and is returned to the pool after the recursive search.
     */
    public LineView getNearestLineView(int modelOffset) {
        MutableInteger status = MutableIntegerPool.borrow(NOT_FOUND);
        LineView lv = getNearestLineView(modelOffset, null, status);
        MutableIntegerPool.free(status);
        return lv;
    }
    
    /**
     * The range object is shared across the whole walk: after each child the loop reads
     * range.mLength again and stops once it is zero and at least one rectangle has been added.
     */
    protected void rangeToRects(Range range, Shape shape, List list) {
        // Only ranges that end before this view's start are skipped; a range ending exactly at the
        // start is still mapped.
        if (range.mOffset + range.mLength < getModelOffset()) {
            return;
        }
        
        if (mLineView != null) {
            mLineView.rangeToRects(range, shape, list, false);
        } else {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                BlockView nextView;
                if (i < count-1
                    && !(nextView = (BlockView)mBlockViews.get(i+1)).isMappedElem()
                    && range.mOffset > nextView.getModelOffset()) {
                    // The range starts beyond the start of the next, unmapped
                    // sibling, so this child cannot contain it.
                    continue;
                }
                childView.rangeToRects(range, shape, list);
                
                // If there are some rectangles in list and the remaining range
                // to be mapped has become empty, we are done.
                assert range.mLength >= 0;
                if (range.mLength == 0 && !list.isEmpty()) {
                    return;
                }
            }
        }
    }

    /**
     * Searches in document order using status: NOT_FOUND means no line view has reached
     * modelOffset yet, FOUND means a line view contains it, and NEAR means the offset lies before
     * the first line view that starts after it. Example with line A over 0 to 10, line B over 20
     * to 30 and offset 15: A fails the end check and is recorded as nearest, then B finds 15
     * before its start, sets NEAR and is returned.
     */
    private LineView getNearestLineView(int modelOffset, LineView nearestLineView,
                                        MutableInteger status) {
        if (mLineView != null) {
            int viewOffset, endViewOffset;
            // A non-anonymous, unmapped view measures the span from its element's offset plus
            // getModelLength to that offset plus getTotalModelLength.
            if (isAnonymous() || isMappedElem()) {
                // Use the offsets of the line view itself.
                viewOffset = mLineView.displayToModelOffset(0, true);
                endViewOffset = mLineView.displayToModelOffset
                                          (mLineView.getTextLength(), false);
            } else {
                DocumentElement elem = getDocElement();
                int elemOffset = elem.getModelOffset();
                viewOffset = elemOffset+elem.getModelLength();
                endViewOffset = elemOffset+elem.getTotalModelLength();
            }
            // When no block view follows, the last line view is accepted even for offsets beyond
            // its end.
            if (modelOffset <= endViewOffset
                || ViewUtil.getNextBlockView(this) == null) {
                // The offset is not beyond the end of this line view, or there
                // is no following block view.
    
                if (modelOffset >= viewOffset) {
                    // modelOffset lies inside this view
                    status.value = FOUND;
                } else {
                    // Once NEAR is set, a later line view that also starts after the offset
                    // returns the earlier candidate, so the first such line view is kept.
                    if (status.value == NOT_FOUND) {
                        // modelOffset is located before this view and no
                        // earlier view was found.
                        status.value = NEAR;
                    } else {
                        // An earlier view is the nearest one
                        return nearestLineView;
                    }
                }

                return mLineView;
            }
        } else {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                BlockView nextView;
                if (i < count-1
                    && !(nextView = (BlockView)mBlockViews.get(i+1)).isMappedElem()
                    && modelOffset > nextView.getModelOffset()) {
                    // The offset lies beyond the start of the next, unmapped
                    // sibling, so this child cannot contain it.
                    continue;
                }
                // nearestLineView is passed down and returned so the candidate carries across
                // sibling subtrees.
                nearestLineView = childView.getNearestLineView
                                                       (modelOffset, nearestLineView, status);
                if (status.value == FOUND) {
                    return nearestLineView;
                } else if (status.value == NOT_FOUND) {
                    // Still NOT_FOUND after this child means the offset lies past it; its line
                    // view, null if the child holds blocks, becomes the fallback.
                    nearestLineView = childView.mLineView;
                }
            }
        }
        return nearestLineView;
    }

    /**
     * Returns null outside the outer box. A point in the content box is resolved by the children
     * or the line view; a point in the border or padding area returns this view.
     */
    public ElemView pointToView(Point pt) {
        if (!getBox().contains(pt)) {
            return null;
        }

        ElemView result = null;
        Rectangle contentBox = getActualContentBox();
        if (contentBox.contains(pt)) {
            if (mLineView == null) {
                int count = mBlockViews.size();
                for (int i = 0; i < count; i++) {
                    BlockView childView = (BlockView)mBlockViews.get(i);
                    ElemView v = childView.pointToView(pt);
                    if (v != null) {
                        result = v;
                        break;
                    }
                }
            } else {
                result = mLineView.pointToView(pt);
            }
        } else {
            Rectangle box = RectanglePool.borrow();
            // Only horizontal margins are removed, so a point in the top or bottom margin band is
            // still matched to this view.
            getBoxWithoutMargins(box, true, false);
            if (box.contains(pt)) {
                result = this;
            }
            RectanglePool.free(box);
        }
        return result;
    }

    /**
     * The distance starts at Integer.MAX_VALUE so the first line view tested always qualifies.
     */
    public LineView pointToLineView(Point pt) {
        MutableInteger distance = MutableIntegerPool.borrow(Integer.MAX_VALUE);
        LineView lv = pointToLineView(pt, distance);
        MutableIntegerPool.free(distance);
        return lv;
    }

    /**
     * shortestDistance is shared across the recursion; each line view that is at least as close
     * replaces the current result, and the search stops early once a distance of 0 is reached.
     */
    protected LineView pointToLineView(Point pt, MutableInteger shortestDistance) {
        if (mLineView == null) {
            LineView nearestView = null;
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                LineView lv = childView.pointToLineView(pt, shortestDistance);
                if (lv != null) {
                    nearestView = lv;
                    if (shortestDistance.value == 0) {
                        break;
                    }
                }
            }
            return nearestView;
        } else {
            Rectangle contentBox = getActualContentBox();
            // A point inside the content box has distance 0, which ends the search in the calling
            // loops.
            if (contentBox.contains(pt)) {
                shortestDistance.value = 0;
                return mLineView;
            }

            // The point is clamped onto the content box edge, and the factor doubles for each axis
            // on which the point lies outside. Example: 3 px left and 4 px above gives sqrt(9+16)
            // = 5, times 4 = 20, while 5 px directly left gives 5 times 2 = 10.
            int right = contentBox.x+contentBox.width;
            int bottom = contentBox.y+contentBox.height;
            int x1, y1, factor=1;
            if (pt.x < contentBox.x) {
                x1 = contentBox.x;
                factor *= 2;
            } else if (pt.x > right) {
                x1 = right;
                factor *= 2;
            } else {
                x1 = pt.x;
            }

            if (pt.y < contentBox.y) {
                y1 = contentBox.y;
                factor *= 2;
            } else if (pt.y > bottom) {
                y1 = bottom;
                factor *= 2;
            } else {
                y1 = pt.y;
            }

            int x = x1 - pt.x, y = y1 - pt.y;
            // The squares are computed in double so large offsets cannot overflow int, and the
            // cast truncates the root.
            int distance = (int)Math.sqrt((double)x*x + (double)y*y);
            distance *= factor;
            // The test is inclusive, so on equal distances the line view tested later replaces the
            // earlier one.
            if (distance <= shortestDistance.value) {
                shortestDistance.value = distance;
                return mLineView;
            }
            return null;
        }
    }

    /**
     * Anonymous views are never returned. When the point lies inside the box, the result comes
     * only from a child that matches; when the point is beside the box at the same height, this
     * view itself can be returned if its element qualifies.
     */
    protected BlockView pointToBlockView(Point pt) {
        if (isAnonymous()) {
            return null;
        }

        Rectangle box = RectanglePool.borrow();
        // The root uses its full box so the margin band of the root area still counts as inside.
        if (getRootView() == this) {
            // The root view uses its whole box.
            box.setBounds(mBox);
        } else {
            getBoxWithoutMargins(box, true, true);
        }

        BlockView result = null;
        if (box.contains(pt)) {
            if (mLineView == null) {
                int count = mBlockViews.size();
                for (int i = 0; i < count; i++) {
                    BlockView childView = (BlockView)mBlockViews.get(i);
                    BlockView bv = childView.pointToBlockView(pt);
                    if (bv != null) {
                        result = bv;
                        break;
                    }
                }
            }
        } else if (pt.y >= box.y && pt.y <= (box.y+box.height)) {
            // The point is vertically within the box; check whether it is
            // horizontally close to it.
            int DELTA = 15;
            if (pt.x+DELTA < box.x && pt.x-DELTA > box.x+box.width) {
                RectanglePool.free(box);
                return null;
            }

            // Only real, rendered elements that are not table cells or rows qualify.
            DocumentElement elem = getElement();
            // The element must not be implied, must not be displayed as a table cell or row, and
            // must not have "${none}" as its view class name.
            DisplayValue display = elem.getCssStyle().getDisplay();
            if (!elem.isImplied()
                && (display == null || (!display.isTableCell() && !display.isTableRow()))
                && !"${none}".equals(elem.getTagDefinition().getViewClassName())) {
                result = this;
            }
        }

        // The pooled rectangle is freed on this path and on the early return above.
        RectanglePool.free(box);
        return result;
    }

    /**
     * Lays out this view and, recursively, every descendant.
     */
    public void revalidateBoxes() {
        revalidateBoxes(true);
    }

    // Recomputes the boxes of this view, optionally revalidating the child
    // boxes first.
    private void revalidateBoxes(boolean validateChildrenBoxes) {
        // The insets are read with raw margins (useCollapsedMargins false), and the top margin is
        // then replaced by its collapsed value before the boxes are set.
        ViewInsets insets = ViewInsetsPool.borrow();
        getVerticalInsets(insets, false, false);
        getHorizontalInsets(insets, false);

        mCollapsedTopMargin = 0;
        // A zero top margin needs no collapsing and keeps mCollapsedTopMargin at 0, which also
        // suits the assertion in collapseMargin.
        if (insets.mMarginTop != 0) {
            if (!ignoreTopMargin()) {
                mCollapsedTopMargin = collapseMargin(insets.mMarginTop,
                                                     getTopAdjoiningMargin());
            }
            insets.mMarginTop = mCollapsedTopMargin;
        }
        // Places the content box and starts the outer box from it; the code below grows it around
        // the children.
        initBoxes(insets);

        if (mLineView != null) {
            // A line view with no text, or a bottom margin that is ignored, gets no bottom margin.
            mCollapsedBottomMargin = (mLineView.getTextLength() == 0
                                      || ignoreBottomMargin())
                                     ? 0 : insets.mMarginBottom;
            mLineView.revalidateBox();
            // The line view is laid out first so its box is current when the outer box is expanded
            // to hold it.
            autoExpand(mLineView.getBox());
        } else {
            // After the loop childView refers to the last child, or stays null for an empty list.
            BlockView childView = null;
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                childView = (BlockView)mBlockViews.get(i);
                // Children must be revalidated in index order because each child's top comes from
                // its previous sibling's box.
                if (validateChildrenBoxes) {
                    childView.revalidateBoxes();
                }
                autoExpand(childView.getBox());
            }
            
            // The bottom margin collapses with that of the last child.
            mCollapsedBottomMargin = insets.mMarginBottom;
            if (mCollapsedBottomMargin != 0) {
                if (!ignoreBottomMargin()) {
                    // The bottom margin collapses with the last child's total bottom margin only
                    // when no bottom padding or border lies between them; example: own 10 and
                    // child total 16 collapse to 0.
                    if (childView != null
                        && insets.mPaddingBottom == 0
                        && insets.mBorderBottom == 0) {
                        mCollapsedBottomMargin =
                            collapseMargin(insets.mMarginBottom,
                                           childView.getTotalBottomMargin());
                    }
                } else {
                    mCollapsedBottomMargin = 0;
                }
            }
        }

        // outsetViewRect adds the padding, borders and collapsed margins around the expanded box
        // to produce the final outer box.
        insets.mMarginBottom = mCollapsedBottomMargin;
        outsetViewRect(mBox, insets);
        // Drops the cached actual content box so it is recomputed from the new outer box.
        boxChanged();

        ViewInsetsPool.free(insets);
    }

    /**
     * Computes the content box in the order left, top, width, height, and starts the outer box
     * equal to it.
     */
    private void initBoxes(ViewInsets insets) {
        // The flag is cleared first because computeContentBoxHeight sets it again when no usable
        // height is given.
        mFlags &= ~AUTO_HEIGHT_FLAG;
        mContentBox.x = computeContentBoxLeft(insets);
        mContentBox.y = computeContentBoxTop(insets);
        mContentBox.width = computeContentBoxWidth(insets);
        mContentBox.height = computeContentBoxHeight(insets);

        mBox.setBounds(mContentBox);

        // With an automatic height the outer box starts with zero height and gains height only
        // through autoExpand.
        if ((mFlags & AUTO_HEIGHT_FLAG) != 0) {
            mBox.height = 0;
        }

        // An atomic, auto-width view without a CSS width starts with zero width and grows to the
        // width of its children.
        if (isAtomic() && isAutoResizeWidth()) {
            // If the width is not specified explicitly, we should expand it as
            // required.
            CssStyle style = getElement().getCssStyle();
            if (style == null || style.getWidth() == null) {
                mBox.width = 0;
            }
        }

        boxChanged();
    }

    /**
     * The top is the bottom of the previous sibling's outer box, or the top of the parent's
     * content box for a first child, plus the top inset.
     */
    protected int computeContentBoxTop(ViewInsets insets) {
        int top;
        BlockView prevSibling = getPrevSibling();
        if (prevSibling != null) {
            Rectangle siblingBox = prevSibling.getBox();
            top = siblingBox.y+siblingBox.height;
        } else {
            top = getContainingBlockBox().y;
        }

        return top + insets.getTopInset();
    }

    protected int computeContentBoxLeft(ViewInsets insets) {
        return getContainingBlockBox().x + insets.getLeftInset();
    }

    /**
     * A fixed width uses its computed length; a percentage applies to the containing block's
     * width. When BrowserCompatibility.isIE() is true, margins are first removed from the
     * available width for non-table displays, and border plus padding are subtracted from the
     * result. Example: 400 available, 50%, no adjustment gives 200; with the adjustment, margins
     * 10+10 and border plus padding 14 give (380*50/100)-14 = 176.
     */
    protected int computeContentBoxWidth(ViewInsets insets) {
        int width = 0;
        if (!isAnonymous()) {
            LengthValue widthValue;
            CssStyle style = getElement().getCssStyle();
            if (style != null && (widthValue = style.getWidth()) != null) {
                boolean isIE = BrowserCompatibility.isIE();
                if (widthValue.getUnit() == LengthUnit.PERCENTAGE) {
                    int widthAvail = getContainingBlockBox().width;
                    DisplayValue display = style.getDisplay();
                    if (isIE && (display == null || !display.isTable())) {
                        widthAvail -= insets.mMarginRight + insets.mMarginLeft;
                    }

                    // The float product is cast to int, which truncates toward zero.
                    width = (int)(widthAvail*widthValue.getSpecifiedLength()/100.0f);
                    if (isIE) {
                        width -= insets.mBorderRight + insets.mBorderLeft
                                 + insets.mPaddingRight + insets.mPaddingLeft;
                    }
                } else {
                    width = widthValue.getComputedLength();
                    if (isIE) {
                        width -= insets.mBorderRight + insets.mBorderLeft
                                 + insets.mPaddingRight + insets.mPaddingLeft;
                    }
                }
            }
        }

        // A missing, zero or negative width falls back to filling the containing block less the
        // horizontal insets.
        if (width <= 0) {
            width = getContainingBlockBox().width - insets.getHorizontalInset();
        }
        return width;
    }

    /**
     * Same rules as computeContentBoxWidth applied to the height, except that the fallback also
     * marks the height as automatic.
     */
    protected int computeContentBoxHeight(ViewInsets insets) {
        int height = 0;
        if (!isAnonymous()) {
            LengthValue heightValue;
            CssStyle style = getElement().getCssStyle();
            if (style != null && (heightValue = style.getHeight()) != null) {
                boolean isIE = BrowserCompatibility.isIE();
                if (heightValue.getUnit() == LengthUnit.PERCENTAGE) {
                    int heightAvail = getContainingBlockBox().height;
                    DisplayValue display = style.getDisplay();
                    if (isIE && (display == null || !display.isTable())) {
                        heightAvail -= insets.mMarginTop + insets.mMarginBottom;
                    }

                    // Example: 300 px available and 25% give a height of 75.
                    height = (int)(heightAvail*heightValue.getSpecifiedLength()/100.0f);
                    if (isIE) {
                        height -= insets.mBorderTop + insets.mBorderBottom
                                  + insets.mPaddingTop + insets.mPaddingBottom;
                    }
                } else {
                    height = heightValue.getComputedLength();
                    if (isIE) {
                        height -= insets.mBorderTop + insets.mBorderBottom
                                  + insets.mPaddingTop + insets.mPaddingBottom;
                    }
                }
            }
        }

        // No usable height: take it from the containing block and mark the
        // height as automatic.
        if (height <= 0) {
            height = getContainingBlockBox().height - insets.getVerticalInset();
            mFlags |= AUTO_HEIGHT_FLAG;
        }
        return height;
    }

    protected boolean isAtomic() {
        return (mFlags & ATOMIC_FLAG) != 0;
    }

    protected void setAtomic() {
        mFlags |= ATOMIC_FLAG;
    }

    /**
     * Grows the outer box along each axis that allows resizing so that it also covers childBox.
     * Example: a box at x 0 with width 100 and a child at x 10 with width 150 give x2 = 160, so
     * the width becomes 160.
     */
    private void autoExpand(Rectangle childBox) {
        if (isAutoResizeWidth()) {
            int x1 = Math.min(mBox.x, childBox.x);
            int x2 = Math.max(mBox.x+mBox.width, childBox.x+childBox.width);
            mBox.x = x1;
            mBox.width = x2-x1;
            boxChanged();
        }
        if (isAutoResizeHeight()) {
            int y1 = Math.min(mBox.y, childBox.y);
            int y2 = Math.max(mBox.y+mBox.height, childBox.y+childBox.height);
            mBox.y = y1;
            mBox.height = y2-y1;
            boxChanged();
        }
    }

    /**
     * Subclasses can return false to keep the height fixed; childBoxChanged checks the same
     * setting.
     */
    protected boolean isAutoResizeHeight() {
        return true;
    }

    /**
     * Subclasses can return false to keep the width fixed; initBoxes, autoExpand and
     * childBoxChanged all check it.
     */
    protected boolean isAutoResizeWidth() {
        return true;
    }

    /**
     * Inside a table, the old min and max widths are compared with freshly computed ones, and the
     * table decides what to re-render from whether they changed and whether dy is non-zero; its
     * result is returned. Outside a table the change spreads up through childBoxChanged and the
     * method returns false.
     */
    public boolean renderChildEdit(Rectangle childBox, int dx, int dy,
                                   Rectangle invalidBox) {
        TableView tv = getParentTable();
        if (tv != null) {
            // These getters fill the cache if needed, so the values reflect the state before the
            // invalidation below.
            int oldMin = getMinBoxWidth(), oldMax = getMaxBoxWidth();
            invalidateMinMaxBoxWidths(true);
            
            boolean minMaxChanged = (oldMin != getMinBoxWidth()
                                     || oldMax != getMaxBoxWidth());
            return tv.renderTableCellEdit(minMaxChanged, dy != 0, invalidBox);
        } else {
            invalidateMinMaxBoxWidths(true);
            childBoxChanged(childBox, dx, dy, invalidBox);
            return false;
        }
    }

    /**
     * Climbs from the parent upward, so this view itself is never returned even if it is a
     * TableView.
     */
    private TableView getParentTable() {
        BlockView v = this;
        do {
            v = (BlockView)v.getParent();
            if (v == null) {
                return null;
            }
        } while(!(v instanceof TableView));
        return (TableView)v;
    }

    /**
     * Updates this box after a child box changed by dx and dy. The changes actually applied to
     * this box are then passed on to the following siblings and the parent, and invalidBox is
     * extended.
     */
    private void childBoxChanged(Rectangle childBox, int dx, int dy,
                                 Rectangle invalidBox) {
        if (dx == 0 && dy == 0) {
            return;
        }

        int oldWidth = mBox.width, oldHeight = mBox.height;
        boolean revalidated = false;
        if (dx != 0 && isAutoResizeWidth()) {
            int contentWidth = getActualContentBox().width;
            // Growth adds only the excess over the current content width; example: content width
            // 300 and a child width of 340 add 40.
            if (dx > 0) {
                if (childBox.width > contentWidth) {
                    mBox.width += childBox.width - contentWidth;
                    boxChanged();
                }
            } else {
                // Shrinking re-lays this view out only if its content had been widened beyond the
                // computed content box; the children keep their boxes.
                int preferredWidth = mContentBox.width;
                if (contentWidth > preferredWidth) {
                    revalidateBoxes(false);
                    revalidated = true;
                }
            }
        }
        // A width revalidation has already recomputed the height, so the height step is skipped
        // after it.
        if (!revalidated && dy != 0 && isAutoResizeHeight()) {
            if ((mFlags & AUTO_HEIGHT_FLAG) != 0) {
                // An automatic height follows the child exactly; a fixed height needs a full
                // revalidation so the box can be rebuilt from CSS.
                mBox.height += dy;
                boxChanged();
            } else {
                revalidateBoxes(false);
            }
        }

        // From here dx and dy describe this view's own change, which may differ from the child's.
        dx = mBox.width - oldWidth;
        dy = mBox.height - oldHeight;
        if (dy != 0) {
            BlockView nextSibling = this;
            // Each following sibling, with its whole subtree, moves down by the height change.
            while ((nextSibling = nextSibling.getNextSibling()) != null) {
                nextSibling.siblingHeightChanged(dy);
            }
        }

        if (dx != 0 || dy != 0) {
            BlockView parent = (BlockView)getParent();
            if (parent != null) {
                // The parent receives this view's box and its actual change, so the update repeats
                // up to the root.
                parent.childBoxChanged(mBox, dx, dy, invalidBox);
            }
        }
        
        // A width change invalidates the union of the old and new box.
        if (dx != 0 && getParent() != null) {
            SwingUtil.computeUnion(mBox.x, mBox.y, Math.max(mBox.width, oldWidth),
                                   Math.max(mBox.height, oldHeight), invalidBox);
        }
    }

    /**
     * Moves this view and every descendant vertically by dy; sizes stay the same, and only the
     * cached content box is dropped.
     */
    private void siblingHeightChanged(int dy) {
        mBox.y += dy;
        boxChanged();

        if (mLineView != null) {
            mLineView.siblingHeightChanged(dy);
        } else {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                childView.siblingHeightChanged(dy);
            }
        }
    }

    /**
     * The content box computed from CSS, before any expansion; children use it as their containing
     * block.
     */
    public Rectangle getContentBox() {
        return mContentBox;
    }

    /**
     * Derived lazily from the outer box minus insets, using the collapsed vertical margins, and
     * cached until boxChanged clears it.
     */
    public Rectangle getActualContentBox() {
        if (mActualContentBox == null) {
            mActualContentBox = new Rectangle(getBox());
            ViewInsets vi = ViewInsetsPool.borrow();
            getHorizontalInsets(vi, false);
            getVerticalInsets(vi, false);
            insetViewRect(mActualContentBox, vi);
            ViewInsetsPool.free(vi);
        }
        return mActualContentBox;
    }
    
    private void boxChanged() {
        // Called to indicate that the values of mBox has changed, and mActualContentBox
        // should be recomputed in the next call to getActualContentBox.
        mActualContentBox = null;
    }

    /**
     * Uses the parent's computed content box rather than its expanded box, so children lay out
     * against the parent's specified size.
     */
    public Rectangle getContainingBlockBox() {
        return ((BlockView)getParent()).getContentBox();
    }

    /**
     * -1 marks an empty cache; both widths are computed together, stored as short, and the max is
     * raised to the min if it came out smaller.
     */
    public final int getMinBoxWidth() {
        if (mMinWidth >= 0) {
            return mMinWidth;
        }

        MutableInteger minWidth = MutableIntegerPool.borrow();
        MutableInteger maxWidth = MutableIntegerPool.borrow();
        computeMinMaxBoxWidth(minWidth, maxWidth);
        mMinWidth = (short)minWidth.value;
        mMaxWidth = (short)maxWidth.value;
        MutableIntegerPool.free(minWidth);
        MutableIntegerPool.free(maxWidth);

        assert mMinWidth >= 0 && mMaxWidth >= 0;
        // Keeps the invariant max >= min for callers such as table layout.
        if (mMaxWidth < mMinWidth) {
            mMaxWidth = mMinWidth;
        }
        return mMinWidth;
    }

    /**
     * An empty max cache is filled through getMinBoxWidth, which computes both values.
     */
    public final int getMaxBoxWidth() {
        if (mMaxWidth >= 0) {
            return mMaxWidth;
        }

        getMinBoxWidth();
        return mMaxWidth;
    }
    
    /**
     * Sets both caches to -1 so the next getter recomputes them; with invalidateParents each
     * ancestor up to the root is cleared too.
     */
    private void invalidateMinMaxBoxWidths(boolean invalidateParents) {
        mMaxWidth = -1;
        mMinWidth = -1;

        if (invalidateParents) {
            BlockView parent = (BlockView)getParent();
            if (parent != null) {
                parent.invalidateMinMaxBoxWidths(true);
            }
        }
    }

    /**
     * Starts from the line view's break widths or the largest child min and max widths, then
     * raises both to a fixed, non-percentage CSS width (not for table cells), adds horizontal
     * insets and clamps at zero. Example: children min 80 and max 300, CSS width 200 and insets 20
     * give min 220 and max 320.
     */
    protected void computeMinMaxBoxWidth(MutableInteger minWidth,
                                         MutableInteger maxWidth) {
        // Compute preferred width
        if (mLineView != null) {
            mLineView.getMinMaxBreakWidth(minWidth, maxWidth);
        } else {
            maxWidth.value = 0;
            minWidth.value = 0;
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);

                int childMinWidth = childView.getMinBoxWidth();
                int childMaxWidth = childView.getMaxBoxWidth();
                if (childMinWidth > minWidth.value) {
                    minWidth.value = childMinWidth;
                }
                if (childMaxWidth > maxWidth.value) {
                    maxWidth.value = childMaxWidth;
                }
            }
        }

        // Anonymous views have no insets or width of their own, so the child values pass through
        // unchanged.
        if (!isAnonymous()) {
            CssStyle style = getElement().getCssStyle();
            ViewInsets insets = ViewInsetsPool.borrow();
            // Only absolute insets are included, since these widths do not depend on a containing
            // block size.
            getHorizontalInsets(insets, true);
            int width;
            LengthValue cssWidth = style.getWidth();
            DisplayValue display = style.getDisplay();
            if (cssWidth != null
                && cssWidth.getUnit() != LengthUnit.PERCENTAGE
                && (display == null || !display.isTableCell())) {
                width = cssWidth.getComputedLength();
                // In IE the specified width includes borders and padding.
                if (BrowserCompatibility.isIE()) {
                    width -= insets.mBorderRight + insets.mBorderLeft
                             + insets.mPaddingRight + insets.mPaddingLeft;
                }
                if (width > minWidth.value) {
                    minWidth.value = width;
                }
                if (width > maxWidth.value) {
                    maxWidth.value = width;
                }
            }
            // The insets are added after the CSS-width step, so the fixed width counts as the
            // content width.
            int hinset = insets.getHorizontalInset();
            minWidth.value += hinset;
            maxWidth.value += hinset;

            ViewInsetsPool.free(insets);

            // We cannot possibly have negative widths...
            if (minWidth.value < 0) {
                minWidth.value = 0;
            }
            if (maxWidth.value < 0) {
                maxWidth.value = 0;
            }
        }
    }

    /**
     * Relies on mIndexInParent matching the position in the parent's list, which appendChild and
     * replaceBlockViews keep up to date.
     */
    public BlockView getPrevSibling() {
        if (mIndexInParent == 0) {
            return null;
        }
        BlockView parent = (BlockView)getParent();
        if (parent == null) {
            return null;
        }
        List childList = parent.mBlockViews;
        if (childList == null) {
            return null;
        }
        return (BlockView)childList.get(mIndexInParent-1);
    }

    public BlockView getNextSibling() {
        BlockView parent = (BlockView)getParent();
        if (parent == null) {
            return null;
        }
        List childList = parent.mBlockViews;
        // The last child in the list has no next sibling.
        if (childList == null || mIndexInParent == childList.size()-1) {
            return null;
        }
        return (BlockView)childList.get(mIndexInParent+1);
    }

    public boolean isAnonymous() {
        return (mFlags & ANONYMOUS_FLAG) != 0;
    }

    /**
     * An anonymous view has no element of its own in the model, so its offset is where its line
     * view starts.
     */
    public int getModelOffset() {
        if (isAnonymous()) {
            return mLineView.displayToModelOffset(0, true);
        } else {
            return getDocElement().getModelOffset();
        }
    }

    /**
     * Returns the previous sibling's total bottom margin; a first child instead adds its parent's
     * collapsed top margin to the parent's own adjoining margin. Example: a parent with collapsed
     * top 8 after a sibling with bottom margin 12 gives a first child an adjoining margin of 20.
     */
    private short getTopAdjoiningMargin() {
        BlockView prevSibling = getPrevSibling();
        if (prevSibling != null) {
            return prevSibling.getTotalBottomMargin();
        } else {
            BlockView parent = (BlockView)getParent();
            if (parent != null) {
                return (short)(parent.mCollapsedTopMargin
                               + parent.getTopAdjoiningMargin());
            }
        }
        return 0;
    }

    /**
     * True only for a view at the start of a chain of first children that reaches a child of the
     * root or the child of a table cell; any previous sibling on the way makes it false.
     */
    private boolean ignoreTopMargin() {
        BlockView sibling = getPrevSibling();
        BlockView parent = (BlockView)getParent();
        if (sibling == null && parent != null) {
            // The parent has no parent, which makes it the root.
            if (parent.getParent() == null) {
                return true;
            }
            DisplayValue cssDisplay = parent.getElement()
                                      .getCssStyle().getDisplay();
            if (cssDisplay != null && cssDisplay.isTableCell()) {
                return true;
            }
            return parent.ignoreTopMargin();
        } else {
            return false;
        }
    }

    /**
     * Mirror of ignoreTopMargin using next siblings; true only for a chain of last children ending
     * at a child of the root or of a table cell.
     */
    private boolean ignoreBottomMargin() {
        BlockView sibling = getNextSibling();
        BlockView parent = (BlockView)getParent();
        if (sibling == null && parent != null) {
            if (parent.getParent() == null) {
                return true;
            }
            DisplayValue cssDisplay = parent.getElement()
                                      .getCssStyle().getDisplay();
            if (cssDisplay != null && cssDisplay.isTableCell()) {
                return true;
            }
            return parent.ignoreBottomMargin();
        } else {
            return false;
        }
    }

    /**
     * Sums the collapsed bottom margins down the chain of last children, stopping at a view with a
     * line view or a table. Example: own 5 and a last child with 10 give 15.
     */
    private short getTotalBottomMargin() {
        if (mLineView != null) {
            return mCollapsedBottomMargin;
        }

        DisplayValue cssDisplay = getElement().getCssStyle().getDisplay();
        if (cssDisplay != null && cssDisplay.isTable()) {
            return mCollapsedBottomMargin;
        }

        // A view without a line view is expected to have at least one child here.
        BlockView lastChild = (BlockView)mBlockViews.get(mBlockViews.size()-1);
        return (short)(mCollapsedBottomMargin
                       + lastChild.getTotalBottomMargin());
    }

    /**
     * Example: margin 20 beside an adjoining margin of 12 gives max(20, 12) - 12 = 8, so the total
     * gap is 20, the larger margin; margin 10 beside 15 gives 0.
     */
    private static short collapseMargin(short margin, short adjoiningMargin) {
        // Callers only pass non-zero margins.
        assert margin != 0;
        short result;
        // Only a non-negative margin beside a positive adjoining margin collapses; any other
        // combination keeps the margin.
        if (margin >= 0 && adjoiningMargin > 0) {
            result = (short)(Math.max(margin, adjoiningMargin) - adjoiningMargin);
        } else {
            // Negative margins are left unchanged.
            result = margin;
        }
        return result;
    }

    /**
     * The background is painted before the children, so child content is drawn over it.
     */
    @Override
    public void paint(Shape invalidShape, Graphics g) {
        if (!invalidShape.intersects(getBox())) {
            return;
        }

        fillBackground(invalidShape, g);
        if (mLineView != null) {
            mLineView.paint(invalidShape, g);
        } else {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView blockView = (BlockView)mBlockViews.get(i);
                blockView.paint(invalidShape, g);
            }
        }
    }

    /**
     * Anonymous views paint nothing themselves. A list-item bullet is drawn whenever the tag is
     * li, even with no background or border; background and border fill the box minus its margins.
     */
    protected void fillBackground(Shape invalidShape, Graphics g) {
        if (isAnonymous()) {
            return;
        }

        DocumentElement elem = getElement();

        if (elem.getTagDefinition().getName().equalsIgnoreCase("li")) {
            drawLIBullet(g);
        }

        CssStyle style = elem.getCssStyle();
        if (style.getBackgroundColor() == null
            && style.getBackgroundImage() == null
            && style.getBorderStyle() == null) {
            // There's nothing to paint
            return;
        }

        Rectangle box = RectanglePool.borrow();
        getBoxWithoutMargins(box, true, true);
        BackgroundPainter.paintBackground(box.x, box.y, box.width, box.height,
                                          invalidShape, style, elem.getDocument(), g);
        BorderPainter.paintBorder(box.x, box.y, box.width, box.height,
                                  style, g);
        RectanglePool.free(box);
    }

    /**
     * Fills a 6 by 6 circle 15 px left of the box and 8 px below its top, in the element's text
     * color.
     */
    private void drawLIBullet(Graphics g) {
        Rectangle box = getBox();
        CssStyle style = getElement().getCssStyle();
        ColorValue textColor = style.getColor();
        g.setColor(textColor.getColor());
        g.fillOval(box.x-15, box.y+8, 6, 6);
    }

    /**
     * Margins are removed only on the chosen axes, using uncollapsed horizontal margins and
     * collapsed vertical ones.
     */
    private void getBoxWithoutMargins(Rectangle box, boolean horiz, boolean vert) {
        ViewInsets vi = ViewInsetsPool.borrow();
        if (horiz) {
            getHorizontalInsets(vi, false);
        }
        if (vert) {
            getVerticalInsets(vi, false);
        }
        box.setBounds(mBox.x+vi.mMarginLeft, mBox.y+vi.mMarginTop,
                      mBox.width-(vi.mMarginLeft+vi.mMarginRight),
                      mBox.height-(vi.mMarginTop+vi.mMarginBottom));
        ViewInsetsPool.free(vi);
    }

    /**
     * Ignores the coordinates.
     */
    @Override
    public Cursor getCursor(int x, int y) {
        // A block view always shows the text cursor.
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    @Override
    public Rectangle getBox() {
        return mBox;
    }

    /**
     * The public form always uses the collapsed vertical margins from the last revalidateBoxes.
     */
    public void getVerticalInsets(ViewInsets insets,
                                  boolean absoluteOnly) {
        getVerticalInsets(insets, true, absoluteOnly);
    }

    /**
     * Anonymous views leave insets untouched, which adds no space around wrapped inline content.
     */
    public void getHorizontalInsets(ViewInsets insets, boolean absoluteOnly) {
        if (isAnonymous()) {
            return ;
        }
        getHorizontalInsets(insets, getContainingBlockBox(), absoluteOnly);
    }

    /**
     * The margins come from the style relative to the containing block; with useCollapsedMargins
     * they are then replaced by the values stored during layout.
     */
    private void getVerticalInsets(ViewInsets insets,
                                   boolean useCollapsedMargins,
                                   boolean absoluteOnly) {
        if (isAnonymous()) {
            return ;
        }
        getVerticalInsets(insets, getContainingBlockBox(), absoluteOnly);
        if (useCollapsedMargins) {
            // Use the collapsed vertical margins
            insets.mMarginTop = mCollapsedTopMargin;
            insets.mMarginBottom = mCollapsedBottomMargin;
        }
    }
    
    /**
     * Groups consecutive inline children into one line view, and each block child closes the
     * pending line into an anonymous block view. Tags with no rendering are skipped, and
     * white-space elements only join a line that has already started. Example: text, div, white
     * space, span yields an anonymous block, the div's view and a second anonymous block holding
     * only the span.
     */
    protected void createChildViews() {
        DocumentElement elem = getElement();
        int maxIndex = elem.getChildrenCount()-1;
        LineView currLineView = null;

        for (int i = 0; i <= maxIndex; i++) {
            DocumentElement childElem = elem.getChild(i);
            int type = childElem.getType();
            if (type == DocumentElement.TAG_ELEMENT) {
                // Tag element
                if (childElem.getTagDefinition().isNoRendering()) {
                    continue;
                }

                // Inline tags join the current line view and do not end it.
                if (ElementUtil.isInlineRendering((TagElem)childElem)) {
                    if (currLineView == null) {
                        // Start a new line view for the inline content.
                        currLineView = new LineView(this);
                    }
                    currLineView.appendElement(childElem);
                } else {
                    if (currLineView != null) {
                        // A block follows inline content: wrap the pending
                        // line view in an anonymous block view.
                        appendAnonymousBlockView(currLineView);
                        currLineView = null;
                    }

                    // The cast expects a non-inline tag to produce a BlockView.
                    appendChild((BlockView)createTagView((TagElem)childElem, this));
                }
            } else if (type == DocumentElement.TEXT_ELEMENT
                       || type == DocumentElement.COMMENT_ELEMENT
                       || type == DocumentElement.ENTITY_ELEMENT
                       || type == DocumentElement.SERVER_SCRIPT_ELEMENT
                       || type == DocumentElement.EXPRESSION_ELEMENT) {
                // Inline content always goes into a line view
                if (currLineView == null) {
                    currLineView = new LineView(this);
                }
                currLineView.appendElement(childElem);
            } else if (type == DocumentElement.WHITE_ELEMENT) {
                // Only appended to an already started line view
                if (currLineView != null) {
                    // White space at the start of the element or right after a block is dropped,
                    // since no line view is open then.
                    currLineView.appendElement(childElem);
                }
            }
        }

        if (currLineView != null) {
            if (mBlockViews != null) {
                // Create this anonymous block view
                appendAnonymousBlockView(currLineView);
            } else {
                // Add the line view directly
                if (currLineView.getTextLength() != 0) {
                    // A line view with no text is not kept; the step below then puts an empty line
                    // view in its place.
                    setLineView(currLineView);
                }
            }
        }
        // The list is always an ArrayList here because appendChild creates it.
        if (mBlockViews != null) {
            ((ArrayList)mBlockViews).trimToSize();
        } else if (mLineView == null) {
            // The view ends up with a line view even for an element with no rendered content, so
            // code that reads mBlockViews when mLineView is null does not meet two nulls.
            mLineView = new LineView(this);
        }
    }

    /**
     * BlockView constructors register themselves with their parent, so only other view types are
     * registered here and each view is reported once.
     */
    protected ElemView createTagView(TagElem tag, ContainerElemView parentView) {
        ElemView view = ElemViewFactory.createView(tag, parentView);
        if (view != null && !(view instanceof BlockView)) {
            childViewCreated(view);
        }
        return view;
    }

    /**
     * Mapped views are forwarded to the view returned by ViewUtil.getElemViewMapper for this view,
     * if any.
     */
    protected void childViewCreated(ElemView view) {
        if (view.isMappedElem()) {
            BlockView bv = ViewUtil.getElemViewMapper(this);
            if (bv != null) {
                bv.childViewCreated(view);
            }
        }
    }
    
    /**
     * Subclasses override this to act as an element-view mapper.
     */
    public boolean isElemViewMapper() {
        return false;
    }
    
    /**
     * Returns false by default; subclasses override this to handle an edit before the views are
     * replaced.
     */
    public boolean preReplace(PreReplaceInfo pri, BlockView editedView) {
        return false;
    }

    /**
     * The index is taken before adding, so it equals the new view's position in the list.
     */
    private void appendChild(BlockView v) {
        assert mLineView == null;

        if (mBlockViews == null) {
            mBlockViews = new ArrayList();
        }

        v.mIndexInParent = mBlockViews.size();
        mBlockViews.add(v);
    }

    /**
     * Line views with no text are dropped rather than wrapped.
     */
    private void appendAnonymousBlockView(LineView lineView) {
        if (lineView.getTextLength() == 0) {
            return;
        }

        BlockView anonymous = new BlockView(this, lineView);
        appendChild(anonymous);
    }

    private void setLineView(LineView v) {
        assert mBlockViews == null;
        mLineView = v;
    }

    /**
     * Shrinks rect by the insets on all four sides; outsetViewRect undoes it. Example: y 100,
     * height 50, top 10 and bottom 5 give y 110 and height 35.
     */
    private static void insetViewRect(Rectangle rect, ViewInsets insets) {
        int topInset = insets.getTopInset();
        int leftInset = insets.getLeftInset();
        rect.y += topInset;
        rect.height -= topInset + insets.getBottomInset();
        rect.x += leftInset;
        rect.width -= leftInset + insets.getRightInset();
    }

    /**
     * Grows rect by the insets on all four sides, the inverse of insetViewRect.
     */
    private static void outsetViewRect(Rectangle rect, ViewInsets insets) {
        int topInset = insets.getTopInset();
        int leftInset = insets.getLeftInset();
        rect.y -= topInset;
        rect.height += topInset + insets.getBottomInset();
        rect.x -= leftInset;
        rect.width += leftInset + insets.getRightInset();
    }

    /**
     * Writes the view tree to standard output, three spaces per level of indent.
     */
    protected void print(int indent) {
        for (int j = 0; j < indent; j++) {
            System.out.print("   ");
        }
        
        if (isAnonymous()) {
            System.out.print(" *anonymous* " + this);
        }

        System.out.print(" " + this);
        System.out.println(" (" + getDocElement() + ")");

        if (mLineView == null) {
            int count = mBlockViews.size();
            for (int i = 0; i < count; i++) {
                BlockView childView = (BlockView)mBlockViews.get(i);
                childView.print(indent+1);
            }
        }
    }

    /**
     * An anonymous view has no element of its own, so it takes the new parent's element and doc
     * element.
     */
    @Override
    protected void setParent(ContainerElemView parentView) {
        super.setParent(parentView);
        if (isAnonymous()) {
            setElement(parentView.getElement());
            setDocElement(parentView.getDocElement());
        }
    }
    

    /**
     * The outer box of the view, including margins, borders and padding.
     */
    private Rectangle mBox = new Rectangle();

    /**
     * Contains the actual content of the view. Excludes margins, borders and padding.
     */
    private Rectangle mContentBox = new Rectangle();

    /**
     * Contains the box inset for margins, borders and padding. Computed only lazily.
     */
    private Rectangle mActualContentBox;

    /**
     * Contains one or more of the flags defined below.
     */
    private byte mFlags;

    /**
     * The collapsed top margin of this view.
     *
     * NOTE: Its value is computed only in revalidateBoxes().
     */
    private short mCollapsedTopMargin;

    /**
     * The collapsed bottom margin of this view.
     *
     * NOTE: Its value is set only in revalidateBoxes().
     */
    private short mCollapsedBottomMargin;

    /**
     * The index of this child, if any, in its parent BlockView.
     */
    private int mIndexInParent;

    /**
     * The cached minimum box width; -1 when it must be recomputed.
     */
    private short mMinWidth = -1;

    /**
     * The cached maximum box width; -1 when it must be recomputed.
     */
    private short mMaxWidth = -1;

    /**
     * A list of BlockViews held by this BlockView.
     */
    private List mBlockViews;

    /**
     * A LineView held by this BlockView.
     */
    private LineView mLineView;


    /**
     * Set if this is an anonymous block view wrapping a line view.
     */
    private static final byte ANONYMOUS_FLAG = 0x01;

    /**
     * Set if no height was given and the height is taken from the
     * containing block.
     */
    private static final byte AUTO_HEIGHT_FLAG = 0x02;

    /**
     * Set if this view is atomic; inherited by child block views.
     */
    private static final byte ATOMIC_FLAG = 0x04;

    /**
     * Status values shared through the getNearestLineView recursion: NOT_FOUND before any line
     * view reaches the offset, FOUND when one contains it, NEAR when the offset lies before the
     * first line view that starts after it.
     */
    private static final int NOT_FOUND = 0;
    private static final int FOUND = 1;
    private static final int NEAR = 2;
}
