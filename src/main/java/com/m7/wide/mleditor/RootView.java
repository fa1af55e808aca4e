package com.m7.wide.mleditor;

import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RangePool;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Root View for the document. 
 */
public class RootView extends BlockView
{
    /**
     * Constructor.
     * @param flowPane the FlowDesignPane
     * @param elem the document's root element.
     */
    public RootView(FlowDesignPane flowPane, DocumentElement elem)
    {
        // The root has no parent view. mFlowPane is assigned before createChildViews runs, so
        // anything reached during child creation that asks this view for its flow pane already
        // gets it.
        super(elem, null, false);
        mFlowPane = flowPane;
        createChildViews();
    }
    
    //===================== Public Methods ============================
    
    /**
     * Get the FlowDesignPane.
     * @return the FlowDesignPane
     */
    public FlowDesignPane getFlowPane()
    {
        return mFlowPane;
    }

    /**
     * Get the Graphics object to use for measuring and painting.
     * @return the Graphics object. 
     */
    public Graphics getGraphics()
    {
        // Component.getGraphics returns null while the content component is not displayable, so
        // callers must allow for a null result.
        return mFlowPane.getContentComponent().getGraphics();
    }
    
    /**
     * Set the ViewPortBox, revalidate the boxes of the views and mark this view as formatted.
     * @param box the viewPortBox.
     */
    public void setViewPortBox(Rectangle box)
    {
        // The bounds are copied into the existing rectangle, so the object handed out by
        // getViewPortBox and getContainingBlockBox stays the same and sees the new size. The box
        // is set before revalidating because it is the root's containing block. mIsFormatted
        // becomes true only after revalidation.
        mViewPortBox.setBounds(box);
        revalidateBoxes();
        mIsFormatted = true;
    }
    
    /**
     * Check if this document view has been formatted.
     * @return true if this document view has been formatted, or false otherwise. 
     */
    public boolean isFormatted()
    {
        return mIsFormatted;
    }
    
    
    /**
     * Get the entire document's view port (visible) box. 
     * @return the ViewPortBox.
     */
    public Rectangle getViewPortBox()
    {
        return mViewPortBox;
    }
    
    /**
     * Get the RootView.
     * @return this RootView.
     */
    @Override
    public RootView getRootView()
    {
        return this;
    }
    
    /**
     * Convert a view location to a model offset.
     * @param pt the point relative to the entire document view (not just this view).
     * @return a Range object. 
     */
    public Range pointToRange(Point pt)
    {
        // Get the nearest LineView, and the distance between the point and the LineView.
        MutableInteger distance = MutableIntegerPool.borrow(Integer.MAX_VALUE);
        // distance comes from a pool, starting at Integer.MAX_VALUE. It is freed at the end, and
        // every path must reach that free. A distance of zero means the point lies on the line
        // view.
        LineView lineView = pointToLineView(pt, distance);
        Range range = lineView.pointToRange(pt);
        
        // If the point is not on the line view, choose the start or end of the
        // nearest non-root block view instead.
        if (distance.value != 0)
        {
            // Get the nearest non-root BlockView.
            BlockView bv = pointToBlockView(pt);
            // The root itself is skipped, so a point outside every nested block keeps the line
            // view's range.
            if (bv != null && bv != (BlockView)this)
            {
                Rectangle box = bv.getActualContentBox();
                DocumentElement elem = bv.getDocElement();
                // At or left of the content box's left edge, the caret goes before the element
                // with forward bias. Otherwise it goes after the element's total length with
                // backward bias. Example: model offset 10 and total length 25 give offset 35.
                if (pt.x <= box.x)
                    range = new Range(elem.getModelOffset(), true);
                else
                    range = new Range(elem.getModelOffset() + ElementUtil.getTotalElemLen(elem), false);
            }
        }

        MutableIntegerPool.free(distance);
        return range;
    }
    
    /**
     * Convert the specified range to a set of rectangles. If shape is specified, 
     * then only rectangles intersecting the specified shape is included in the returned list. 
     * @param range the Range
     * @param shape the shape used to determine which rectangles to include. Specify null to include all rectangles.
     * @return a List of rectangles. 
     */
    public List rangeToRects(Range range, Shape shape)
    {
        // An empty range that still lies inside the root element's own model text produces no
        // rectangles.
        if (range.mLength == 0)
        {
            DocumentElement elem = getDocElement();
            if (range.mOffset < elem.getModelOffset()+elem.getModelLength())
                return Collections.EMPTY_LIST;
        }
        List list = new ArrayList(24);

        Range r = RangePool.borrow(range);
        if (r.mLength != 0)
        {
            rangeToRects(r, shape, list);
        }
        else
        {
            // For an empty range, a block view caret takes precedence. The nearest line view is
            // used only when there is none.
            Rectangle blockCaret = getBlockViewCaret(range);
            if (blockCaret != null)
            {
                if (shape == null || shape.intersects(blockCaret))
                    list.add(blockCaret);
            }
            else
            {
                LineView lv = getNearestLineView(r.mOffset);
                if (lv != null)
                    lv.rangeToRects(r, shape, list, true);
            }
        }

        RangePool.free(r);
        return list;
    }
    
    //----------------------------------------------------------------------------
    /**
     * Get the rectangle for the block view caret, if the range specifies a block view caret.
     * This is the case when the empty range lies at the start of a start tag (type 3)
     * that has an end tag, or at the end of an end tag (type 4) that has a start tag.
     * The caret is placed at the left or right edge of the corresponding block view.
     * @param range the range specifying the offset 
     * @return the block view caret rectangle, or null if range does not specify a block view caret.
     */
    private Rectangle getBlockViewCaret(Range range)
    {
        assert range.isEmpty();

        // With a backward bias, look at the element before the offset.
        int offset = range.mOffset;
        // Backward bias looks one offset back, except at offset 0 where there is nothing before.
        if (range.mIsForwardBias || offset == 0)
        {
            ;
        }
        else
        {
            --offset;
        }
        DocumentElement elem = DocumentUtil.offsetToElement(getElement().getDocument(), offset);
        if (elem == null)
            return null;
        if (elem.getType() == DocumentElement.WHITE_ELEMENT)
        {
            // Use the adjacent sibling in the direction of the bias.
            elem = range.mIsForwardBias ? elem.getNextSibling() : elem.getPrevSibling();
            if (elem == null)
                return null;
        }
            
        // Only start and end tags can carry a block view caret
        int elemType = elem.getType(); 
        if (elemType != DocumentElement.TAG_ELEMENT && elemType != DocumentElement.END_TAG_ELEMENT)
            return null;

        BlockView bv = null;
        boolean isEnd;
        if (elemType == DocumentElement.END_TAG_ELEMENT)
        {
            DocumentElement startTag = ElementUtil.getStartTag(elem);  
            // An end tag yields a caret only when it has a start tag and the offset is at or past
            // the end tag's end. The block view is looked up from the start tag.
            if (startTag == null || range.mOffset < elem.getModelOffset()+elem.getModelLength())
                return null;
            bv = ViewUtil.elemToBlockView(startTag, this);
            isEnd = true;
        }
        else
        {
            // A start tag yields a caret only when it has an end tag and the offset is at or
            // before the tag's start.
            if (ElementUtil.getEndTag(elem) == null || range.mOffset > elem.getModelOffset())
                return null;
            bv = ViewUtil.elemToBlockView(elem, this);
            isEnd = false;
        }
        
        if (bv == null)
            return null;
        
        // Add a zero-width rectangle. Use a width of 1
        // in order that Graphics#clipRect(Rectangle) would not
        // reject it
        Rectangle viewBox = bv.getBox();
        int x = viewBox.x;
        // A start tag puts the caret on the left edge and an end tag on the right. Example: box x
        // 40 and width 200 give x 240.
        if (isEnd)
            x += viewBox.width;
        return new Rectangle(x, viewBox.y, 1, viewBox.height);
    }
    /**
     * Get a LineViewIterator which iterates over the LineView objects in the entire document.
     * @param modelOffset the offset that indicates where iteration should start.
     */ 
    public LineViewIterator getLineViewIterator(int modelOffset)
    {
        return new LineViewIterator(this, modelOffset);
    }
    
    /**
     * Returns the first editable model offset. Returns -1 if nothing is editable.
     */
    public int getFirstEditableModelOffset()
    {
        // Line views are scanned from offset 0. The first one with a non-negative first model
        // offset wins.
        LineViewIterator lvi = getLineViewIterator(0);
        while (lvi.hasNext())
        {
            LineView lv = (LineView)lvi.next();
            int offset = lv.getFirstModelOffset();
            if (offset >= 0)
                return offset;
        }
        return -1;
    }
    
    /**
     * Returns a Range starting after the root element's own model text and spanning
     * the rest of the root element's total model length.
     */
    public Range getViewableModelRange()
    {
        DocumentElement elem = getDocElement();
        int elemOffset = elem.getModelOffset();
        int elemLen = elem.getModelLength();
        // Example: a root at offset 0 with own length 6 and total length 100 gives a range at 6 of
        // length 94.
        return new Range(elemOffset+elemLen, elem.getTotalModelLength() - elemLen);
    }
    //---------------------------------------------------------------------------
    // BlockView Overrides
    //----------------------------------------------------------------------------
    
    /**
     * Get the containing block's box for this view. For RootView, this is the 
     * ViewPortBox. 
     * @return the box of this block view's containing block.
     */
    @Override
    public Rectangle getContainingBlockBox()
    {
        return mViewPortBox;
    }
    
    //-----------------------------------------------------------------------------------------------
    // View Overrides
    //-----------------------------------------------------------------------------------------------
    
    /**
     * This method does nothing because this view's background is painted in paint(). 
     */
    @Override
    protected void fillBackground(Shape invalidShape, Graphics g)
    {
    }
    
    /**
     * Paint this view.
     */
    @Override
    public void paint(Shape invalidShape, Graphics g)
    {
        // Paint this view's background. The background should span the entire ViewPortBox.
        DocumentElement elem = getElement();
        CssStyle style = elem.getCssStyle();
        if (style.getBackgroundColor() != null || style.getBackgroundImage() != null)
        {
            Rectangle x1 = getBox();
            // The painted area is the union of this view's box and the view port. The background
            // therefore fills the visible area even when the content is smaller. Example: box
            // (0,0,300,150) and view port (0,0,500,400) paint (0,0,500,400).
            int xx1 = Math.min(x1.x, mViewPortBox.x);
            int xx2 = Math.max(x1.x+x1.width, mViewPortBox.x+mViewPortBox.width);
            int xy1 = Math.min(x1.y, mViewPortBox.y);
            int xy2 = Math.max(x1.y+x1.height, mViewPortBox.y+mViewPortBox.height);
            BackgroundPainter.paintBackground(xx1, xy1, xx2-xx1, xy2-xy1, invalidShape, style, elem.getDocument(), g);
        }
        super.paint(invalidShape, g);
    }
    
    private FlowDesignPane mFlowPane;
    
    private Rectangle mViewPortBox = new Rectangle();
    
    private boolean mIsFormatted;
}
