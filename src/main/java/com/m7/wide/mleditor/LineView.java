package com.m7.wide.mleditor;

import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RangePool;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagVariationMapper;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mldoc.css.WhiteSpaceValue;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;
import com.m7.wide.mldoc.parser.MlEntities;
import com.m7.wide.mleditor.internal.Formatter;
import com.m7.wide.mleditor.internal.LineLayout;
import com.m7.wide.mleditor.internal.ViewsManager;
import com.m7.wide.mleditor.viewkit.AtomicTextView;
import com.m7.wide.mleditor.viewkit.ExpressionView;
import com.m7.wide.mleditor.viewkit.ResourceView;
import com.m7.wide.mleditor.viewkit.ServerScriptView;
import com.m7.wide.mleditor.viewkit.ValueRefExprView;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * View representing a line.
 */
public class LineView extends ContainerElemView {

    /**
     * Constructor
     * @param parentView BlockView that owns this object
     */
    public LineView(final BlockView parentView) {
        super(parentView.getElement(), parentView);
        setDocElement(parentView.getDocElement());
        mText = new CharacterContent();
        final boolean isPlainText = getDocElement().getDocument().
            getMetaData().isPlainText();
        mViewsManager = new ViewsManager(isPlainText);
        mFormatter = new Formatter(this, isPlainText ? 256 : 20);
        final WhiteSpaceValue wsv = getCssWhiteSpace();
        // With pre or nowrap white-space the formatter does not wrap, so revalidateBox never
        // re-breaks for a width change.
        if (wsv != null && (wsv.isPre() || wsv.isNoWrap())) {
            mFormatter.setNoWrap(true);
        }
        mLineLayout = new LineLayout(this);
    }

    @Override
    protected void setParent(final ContainerElemView parentView) {
        super.setParent(parentView);
        setElement(parentView.getElement());
        setDocElement(parentView.getDocElement());
    }
    
    /**
     * Get the line's CSS white-space.
     * @return WhiteSpaceValue
     */
    public WhiteSpaceValue getCssWhiteSpace() {
        final CssStyle elemStyle = getDocElement().getCssStyle();
        return (elemStyle != null  ?  elemStyle.getWhiteSpace() : null);
    }

    @Override
    public Cursor getCursor(int x, int y) {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    @Override
    public Rectangle getBox() {
        return mBox;
    }

    /**
     * Indicates if the parent block is atomic.
     * @return boolean
     */
    public boolean isAtomic() {
        return ((BlockView) getParent()).isAtomic();
    }

    /**
     * Get all the line's graphical text.
     * @return CharacterContent
     */
    public CharacterContent getText() {
        return mText;
    }

    /**
     * Get the length of the line's graphical text.
     * @return int
     */
    public int getTextLength() {
        return mText.length();
    }

    /**
     * Get the number of display lines into which the line breaks.
     * @return int
     */
    public int getCountLines() {
        return mFormatter.getCountLines();
    }

    /**
     * Get the number of the display line where a text position occurs.
     * @param offset Text position relative to beginning of document
     * @param isForwardBias Indicates if offset is at end of display line
     * @return int
     */
    public int getLineNo(int offset, boolean isForwardBias) {
        final int dOffset = modelToDisplayOffset(offset, isForwardBias);
        // A negative display offset means the model offset is not on this line, and -1 is returned
        // without asking the formatter.
        return (dOffset < 0  ?  -1 : 
            mFormatter.getLineNo(dOffset, isForwardBias));
    }

    /**
     * Get the range occupied by a display line. 
     * @param lineNo Display line's number
     * @param includeLineFeed Indicates to include an eventual linefeed
     * @return Range
     */
    public Range getLineRange(final int lineNo, 
                              final boolean includeLineFeed) {
        final int dOffset = mFormatter.getLineOffset(lineNo);
        int dLen = mFormatter.getLineLength(lineNo);
        if (!includeLineFeed) {
            final int flags = mFormatter.getLineInfo(lineNo).flags;
            // Bit 1 of the line flags marks a trailing linefeed, which is left out of the length
            // when includeLineFeed is false.
            if ((flags & 1) != 0) {
                --dLen;
            }
        }
        // The start uses forward bias and the end backward bias, so each maps into this display
        // line rather than onto a neighbouring node's boundary.
        final int offset = displayToModelOffset(dOffset, true);
        final int endOffset = displayToModelOffset(dOffset + dLen, false);
        return new Range(offset, endOffset - offset);
    }
    
    /**
     * Get the range occupied by all the line's text. 
     * @return Range
     */
    public Range getRange() {
        final int startOffset = displayToModelOffset(0, true);
        final int endOffset = displayToModelOffset(getTextLength(), false);
        return new Range(startOffset, endOffset - startOffset);
    }

    /**
     * Map a display offset to the corresponding model offset.
     * If no view maps it, the end of the parent's element is returned.
     * @param displayOffset Display character offset
     * @param isForwardBias Bias of the offset
     * @return int Model offset
     */
    public int displayToModelOffset(final int displayOffset,
                                    final boolean isForwardBias) {
        int offset = mViewsManager.displayToModelOffset(
            displayOffset, isForwardBias);
        // When no view maps the offset, the end of the parent's element is used, so an empty line
        // still has a model position.
        if (offset < 0) {
            final DocumentElement elem = getParent().getDocElement();
            offset = elem.getModelOffset() + elem.getModelLength();
        }
        return offset;
    }

    /**
     * Map a model offset to an offset within the line's graphical text.
     * @param modelOffset Node offset
     * @param isForwardBias Indicates if offset is at the end of the preceding
     * node or the start if the following node
     * @return Display character offset
     */
    public int modelToDisplayOffset(final int modelOffset,
                                    final boolean isForwardBias) {
        return mViewsManager.modelToDisplayOffset(modelOffset,
                                                  isForwardBias);
    }

    /**
     * Map a model node's offset to the corresponding display offset.
     * @param modelOffset Absolute offset of the document's node
     * @param isForwardBias Indicates if offset is at start or end of node
     * @param pinDown Passed on to the views manager
     * @return int Relative offset from beginning of line
     */
    public int modelToDisplayOffset(final int modelOffset,
                                    final boolean isForwardBias,
                                    final boolean pinDown) {
        return mViewsManager.modelToDisplayOffset(modelOffset,
                                                  isForwardBias,
                                                  pinDown);
    }

    /**
     * Get the display line hit by a pixel position. 
     * @param pt Coordinates
     * @return int Display line's number
     */
    private int pointToLine(final Point pt) {
        int lineNo;
        if (pt.y < mBox.y) {
            lineNo = 0;
        } else if (pt.y >= mBox.y + mBox.height) {
            lineNo = mFormatter.getCountLines() - 1;
        } else {
            final int yLine = pt.y - mBox.y; 
            lineNo = mFormatter.pixelToLine(yLine);
        }
        if (lineNo < 0) {
            lineNo = 0;
        }
        return lineNo;
    }

    /**
     * Get the ContentView hit by a pixel position.
     * @param pt Point
     * @return View
     */
    public ContentView pointToView(final Point pt) {
        final int lineNo = pointToLine(pt);
        return mLineLayout.pixelToView(lineNo, pt.x - mBox.x, getGraphics());
    }
    
    /**
     * Get the Range hit by a pixel position. 
     * @param pt Point
     * @return Range
     */
    public Range pointToRange(final Point pt) {
        Range range;
        final int lineNo = pointToLine(pt);
        if (mFormatter.getLineLength(lineNo) == 0) {
            if (lineNo == 0) {
                final DocumentElement elem = getParent().getDocElement();
                range = new Range(elem.getModelOffset() + elem.getModelLength(),
                                  false);
            } else {
                final int prevLine = lineNo - 1;
                final int offset = mFormatter.getLineOffset(prevLine) + 
                    mFormatter.getLineLength(prevLine);
                range = new Range(displayToModelOffset(offset, true), true);
            }
        } else {
            range = mLineLayout.pixelToRange(lineNo, pt.x - mBox.x, getGraphics());
        }
        return range;
    }

    /**
     * Compute the rectangles occupied by a Range.
     * @param range Model.Range
     * @param shape Shape
     * @param oResult List of output rectangles
     * @param isCaret Indicates the range is a caret position
     */
    protected void rangeToRects(final Range range, final Shape shape, 
                                final List oResult, final boolean isCaret) {
        final Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        
        int rangeOffset = range.mOffset;
        int rangeEndOffset = rangeOffset + range.mLength;
        final int lastLine = mFormatter.getCountLines() - 1;
        Rectangle lineBox = null;
        int lineNo = 0;
        // The range argument is consumed: mOffset and mLength are advanced past each display line
        // as it is emitted, so callers must pass a Range they do not need afterwards (repaintView
        // borrows one from RangePool for this). For a range at 10 of length 15 over a line ending
        // at 18, the first rectangle covers 10..18, then the range becomes 18 with length 7.
        for ( ; lineNo <= lastLine; ) {
            int lineDisplayOffset = mFormatter.getLineOffset(lineNo);
            int lineModelOffset = displayToModelOffset(
                lineDisplayOffset, true);
            final int lineLen = mFormatter.getLineLength(lineNo);
            int lineModelEndOffset = displayToModelOffset(
                lineDisplayOffset + lineLen, false);
            if (rangeEndOffset < lineModelOffset) {
                return; 
            } else if (rangeOffset > lineModelEndOffset) {
                // A range starting past this line is skipped, except a caret beyond the last line,
                // which is pinned to the end of the last line so it still gets one rectangle.
                if (!isCaret  ||  lineNo != lastLine) {
                    /* skip line */
                    lineNo++; 
                    continue; 
                }
                rangeOffset = lineModelEndOffset;
                rangeEndOffset = lineModelEndOffset;
            } else if (rangeOffset == lineModelEndOffset  &&
                       (range.mLength != 0  ||
                        (range.mIsForwardBias  &&  lineNo != lastLine)))
            {
                /* skip line: the range starts at the end of this line,
                 * so it is handled on the next one
                 */ 
                lineNo++;
                continue;
            }

            // The top of the first emitted line is the sum of the heights of the lines above it.
            // Later lines just add the previous line's height.
            if (lineBox == null) {
                lineBox = new Rectangle(mBox);
                if (lineNo > 0) {
                    final int yLine = mFormatter.getLinesHeight(0, lineNo - 1);
                    lineBox.y += yLine;
                }
            } else {
                /* init x here also */
                lineBox.x = mBox.x;
            }
            lineBox.height = mFormatter.getLinesHeight(lineNo, lineNo);
            boolean wholeLine = true;
            if (lineModelOffset < rangeOffset) {
                lineModelOffset = rangeOffset;
                wholeLine = false;
            }
            if (lineModelEndOffset > rangeEndOffset) {
                lineModelEndOffset = rangeEndOffset;
                wholeLine = false;
            }

            final boolean add = mLineLayout.rangeToRect(lineNo,
                          lineModelOffset, lineModelEndOffset,
                          wholeLine, lineBox, g);
            if (add && (shape == null  ||  shape.intersects(lineBox))) {
                oResult.add(new Rectangle(lineBox));
            }

            range.mLength -= lineModelEndOffset - rangeOffset;
            rangeOffset = lineModelEndOffset;
            range.mOffset = lineModelEndOffset;
            // A caret (length 0) stays at length 0 after clamping, so it yields at most one
            // rectangle and ends the loop here.
            if (range.mLength == 0) {
                break;
            }
            assert range.mLength > 0;
            lineBox.y += lineBox.height;
            lineNo++;
        }
    }

    protected int getFirstModelOffset() {
        final int count = mViewsManager.getCountViews();
        // A line without views starts at the end of its element.
        if (count == 0) {
            final DocumentElement elem = getDocElement();
            return elem.getModelOffset() + elem.getModelLength();
        } else {
            final DocumentElement elem =
                mViewsManager.getView(0).getDocElement();
            return elem.getModelOffset();
        }
    }

    protected void appendElement(final DocumentElement element) {
        insertViews(element, mViewsManager.getCountViews());
    }
    
    //---------------------
    //   Editing related methods
    //---------------------

    /**
     * Information about an editing operation within a LineView.
     */
    public static class LineViewEditInfo {

        /**
         * Reset object state 
         */
        public void reset() {
            // -1 marks the display offset as unset for viewModified. The lengths restart at 0
            // because viewModified and atomicTextViewModified add to mDisplayLen.
            mDisplayOffset = -1;
            mReplacementLen = 0;
            mDisplayLen = 0;
        }

        /**
         * View index affected by the operation
         */
        int mViewIndex;

        /**
         * Count views to remove
         */
        int mRemoveCount;
        
        /**
         * Display offset of affected content
         */
        int mDisplayOffset;

        /**
         * Display length of affected content
         */
        int mDisplayLen;

        /**
         * Display length of substituting content
         */
        int mReplacementLen;
    }

    /**
     * Handle text replacement.
     * @param event ReplaceEvent 
     * @param editInfo OUTPUT: Information about the performed editing
     */
    public void replaceText(final ReplaceEvent event, 
                            final LineViewEditInfo editInfo) {
        // A negative index means preReplaceText found no view for the edit. The line is then left
        // unchanged and editInfo keeps its previous lengths.
        if (editInfo.mViewIndex < 0) {
            return;
        }
        
        final int oldLen = event.getRange().mLength;
        final String newText = event.getText();
        final int newLen = (newText != null ? newText.length() : 0);
        // Views manager offsets and mText are updated by the same span, so view offsets keep
        // indexing into mText.
        mViewsManager.replace(editInfo.mViewIndex, editInfo.mDisplayOffset,
                              oldLen, newLen);
        mText.replace(editInfo.mDisplayOffset, oldLen, newText);
        editInfo.mDisplayLen = oldLen;
        editInfo.mReplacementLen = newLen;
    }
    
    /**
     * Handle address mapping before text replacement.
     * @param event ReplaceEvent 
     * @param editInfo OUTPUT: Information about the performed editing
     */
    public void preReplaceText(final ReplaceEvent event, 
                               final LineViewEditInfo editInfo) {
        final Range range = event.getRange();
        editInfo.mDisplayOffset = modelToDisplayOffset(
            range.mOffset, range.mIsForwardBias, true);
        // Must run before the model changes: pinDown makes the model offset map to a display
        // offset even at view boundaries, and the view index is taken from that display offset.
        assert editInfo.mDisplayOffset >= 0;
        editInfo.mViewIndex = mViewsManager.getViewIndex(
            editInfo.mDisplayOffset, range.mIsForwardBias);
    }
    
    /**
     * Handle address mapping before view replacement.
     * @param range Range to be replaced
     * @param editInfo OUTPUT: Information about the views to remove
     */
    public void preReplaceViews(final Range range,
                                final LineViewEditInfo editInfo) {
        editInfo.mRemoveCount = 0;
        editInfo.mDisplayLen = 0;
        
        final int count = mViewsManager.getCountViews();
        if (count == 0) {
            editInfo.mDisplayOffset = 0;
            editInfo.mViewIndex = 0;
            return;
        }
        editInfo.mDisplayOffset = modelToDisplayOffset(
            range.mOffset, range.mIsForwardBias, true);
        assert editInfo.mDisplayOffset >= 0;
        // The insertion index comes from the model offset, while mDisplayOffset comes from the
        // display mapping. Both refer to the start of the replaced range.
        editInfo.mViewIndex = mViewsManager.getInsertionIndex(range.mOffset);

        if (range.mLength == 0) {
            return;
        }

        /* Count the views lying within the range */
        for (int i = editInfo.mViewIndex ; i < count; ++i) {
            final ContentView cv = mViewsManager.getView(i);
            final DocumentElement elem = cv.getDocElement();
            final int offset = elem.getModelOffset();
            // Views are counted from the insertion index until the first whose element starts at
            // or after the range end. Their display lengths add up to the text to delete.
            if (offset >= range.mOffset + range.mLength) {
                break;
            }
            ++(editInfo.mRemoveCount);
            editInfo.mDisplayLen += mViewsManager.getViewLen(i);
        }
    }
    
    /**
     * Handle the replacement of view(s).
     * @param addedElement Node to add view(s) for
     * @param editInfo OUTPUT: Information about the view that has to
     * be created
     */
    public void replaceViews(final DocumentElement addedElement, 
                             final LineViewEditInfo editInfo) {
        /* Clean-up existing involved things */
        final int lastIndex = editInfo.mViewIndex + editInfo.mRemoveCount;
        for (int i = editInfo.mViewIndex ; i < lastIndex; ++i) {
            final ContentView cv = mViewsManager.getView(i);
            // Removed views are detached from this line before being dropped from the views
            // manager.
            cv.setParent(null);
        }
        mViewsManager.removeViews(editInfo.mViewIndex, 
                                  editInfo.mRemoveCount);
        // The removed views' text is deleted before new views are inserted at the same display
        // offset, so insertView sees the text that precedes it.
        if (editInfo.mDisplayLen != 0) {
            mText.replace(editInfo.mDisplayOffset, editInfo.mDisplayLen,
                          "");
        }
        
        /* Add new view(s) */
        editInfo.mReplacementLen = 0;
        int viewIndex = editInfo.mViewIndex;
        final boolean isFragment = (addedElement instanceof DocFragmentElem);
        // A fragment contributes each of its children in order. Any other element is inserted as a
        // single unit.
        final int count = isFragment ? addedElement.getChildrenCount() : 1;
        for (int i = 0; i < count; ++i) {
            final DocumentElement elem = 
                (isFragment ? addedElement.getChild(i) : addedElement); 
            final int countAddedViews = insertViews(elem, viewIndex);
            if (countAddedViews != 0) {
                // mReplacementLen becomes the total display length of all views added, which
                // edited passes to the formatter as the new span.
                editInfo.mReplacementLen += 
                    mViewsManager.getViewsLen(viewIndex, 
                        countAddedViews);
                viewIndex += countAddedViews;
            }
        }
    }
    
    /**
     * Get the view index of an eventual model node.
     * @param element Model DocumentElement node
     * @return int View index, or -1
     */
    public int getViewIndex(final DocumentElement element) {
        final int offset = element.getModelOffset();
        final int displayOffset = modelToDisplayOffset(offset, true);

        if (displayOffset >= 0) {
            final int viewIndex = mViewsManager.getViewIndex(
                displayOffset, true);
            final ContentView cv = mViewsManager.getView(viewIndex);
            // The view at the element's start offset may belong to a different element, for
            // example one that starts at the same offset. Only an exact match is returned.
            if (cv.getDocElement() == element) {
                return viewIndex;
            }
        }
        
        return -1;
    }
    
    /**
     * Get a view by its index.
     * @param viewIndex int
     * @return View
     */
    public ContentView getView(final int viewIndex) {
        return mViewsManager.getView(viewIndex);
    }
    
    /**
     * Notify that a model node has modified its attributes,
     * thus implying possible recreation of one view.
     * @param viewIndex int
     * @param editInfo LineViewEditInfo
     */
    public void viewModified(final int viewIndex, 
                             final LineViewEditInfo editInfo) {
        final ContentView contentView = mViewsManager.getView(viewIndex);
        final TagDefinition td = contentView.getDocElement().getTagDefinition();
        if (td != null) {
            final TagElem tag = (TagElem) contentView.getDocElement();
            final TagVariationMapper mapper = td.getVariationMapper();
            if (mapper != null) {
                final String viewClassName = mapper.computeViewClassName(tag);
                if (viewClassName != null  &&
                    !viewClassName.equals(contentView.getClass().getName())) {
                    /* View type should be changed: 
                     * simpler to recreate 
                     */
                    preReplaceViews(tag.getRange(), editInfo);
                    replaceViews(tag, editInfo);
                    return;
                }
            }
        }

        contentView.elementAttributesModified();
        // A negative mDisplayOffset is the "not yet set" value from reset. The first modified view
        // sets it, and later calls keep it.
        if (editInfo.mDisplayOffset < 0) {
            editInfo.mDisplayOffset = mViewsManager.getViewOffset(
                viewIndex);
        }
        if (contentView instanceof AtomicTextView) {
            atomicTextViewModified(viewIndex, editInfo);
        } else {
            editInfo.mDisplayLen += mViewsManager.getViewLen(
                viewIndex);
            // A non-atomic view's text is unchanged, so the same span is re-formatted with equal
            // old and new lengths.
            editInfo.mReplacementLen = editInfo.mDisplayLen;
        }
    }
    
    private void atomicTextViewModified(final int viewIndex, 
                                        final LineViewEditInfo editInfo) {
        final int viewOffset = mViewsManager.getViewOffset(viewIndex);
        final int oldLen = mViewsManager.getViewLen(viewIndex);
        final AtomicTextView atv = 
            (AtomicTextView) mViewsManager.getView(viewIndex);
        final String newText = atv.getText();
        final int newLen = newText.length();
        // An atomic view may change its displayed text length, for example 3 characters to 5, so
        // the old and new lengths differ and both views manager and mText are shifted.
        editInfo.mDisplayLen += oldLen;
        editInfo.mReplacementLen = newLen;
        mViewsManager.replace(viewIndex, viewOffset, oldLen, newLen);
        mText.replace(viewOffset, oldLen, newText);
    }
    
    /**
     * Notify that some ancestor node's attributes
     * have changed.
     */
    public void ancestorElementAttributesModified() {
        // Clearing the formatting makes the next revalidateBox re-break all lines, whatever the
        // width.
        mFormatter.invalidateFormatting();
        
        /* Notify all the views */
        final int count = mViewsManager.getCountViews();
        for (int i = 0; i < count; ++i) {
            final ContentView cv = mViewsManager.getView(i);
            cv.elementAttributesModified();
        }
    }
    
    /**
     * Notify that an editing has been performed.
     * @param editInfo Information about the performed editing
     * @param invalidBox OUT parameter: area to be invalidated,
     * in absolute coordinates 
     */
    public void edited(final LineViewEditInfo editInfo,
                       final Rectangle invalidBox) {
        if (editInfo.mDisplayLen < 0) {
            return;
        }
        
        final MutableInteger firstModifiedLine = 
            MutableIntegerPool.borrow();
        final MutableInteger lastModifiedLine = 
            MutableIntegerPool.borrow();
        mFormatter.charRangeEdited(editInfo.mDisplayOffset, 
                                   editInfo.mDisplayLen,
                                   editInfo.mReplacementLen, 
                                   firstModifiedLine, lastModifiedLine);
        // The box is resized first, so invalidBox starts from the current width and position.
        autoResize();
        if (invalidBox != null) {
            invalidBox.setBounds(mBox);
            if (firstModifiedLine.value != 0) {
                final int pos = 
                    mFormatter.getLinesHeight(0, firstModifiedLine.value - 1);
                invalidBox.y += pos;
            }
            invalidBox.height = mFormatter.getLinesHeight(
                firstModifiedLine.value, lastModifiedLine.value);
        }
        // Both borrowed integers go back to the pool on every path past the early return.
        MutableIntegerPool.free(firstModifiedLine);
        MutableIntegerPool.free(lastModifiedLine);
    }

    /**
     * Paint visible lines.
     * @param invalidShape Area to be painted
     * @param g Graphics to paint to
     */
    @Override
    public void paint(final Shape invalidShape, final Graphics g) {
        final Rectangle linesBox = getBox();
        final Rectangle invalidBox = RectanglePool.borrow(invalidShape.getBounds());
        SwingUtilities.computeIntersection(linesBox.x, linesBox.y,
                                           linesBox.width, linesBox.height,
                                           invalidBox);
        // Only the part of the invalid area inside this line's box is painted.
        if (!invalidBox.isEmpty()) {
            final MutableInteger oLineTop = MutableIntegerPool.borrow();
            int i = mFormatter.pixelToLine(
                invalidBox.y - linesBox.y, oLineTop);
            // pixelToLine also returns the top of the line it hits. A negative result means no
            // display line is at that height and nothing is drawn.
            if (i >= 0) {
                final Rectangle lineBounds = 
                    RectanglePool.borrow(linesBox);
                lineBounds.y = oLineTop.value + linesBox.y;
                final int maxLineTop = invalidBox.y + invalidBox.height;
                Formatter.LineInfo li;
                do {
                    li = mFormatter.getLineInfo(i);
                    lineBounds.height = li.height;
                    mLineLayout.draw(i, lineBounds, li.ascent, invalidShape, g);
                    lineBounds.y += li.height;
                    ++i;
                } while (lineBounds.y < maxLineTop  &&  i < mFormatter.getCountLines());
                RectanglePool.free(lineBounds);
            }
            MutableIntegerPool.free(oLineTop);
        }
        RectanglePool.free(invalidBox);
    }

    /**
     * Repaint the visible area occupied by a view.
     */
    public void repaintView(final ContentView view) {
        final DocumentElement elem = view.getDocElement();
        final Range range = RangePool.borrow(elem.getModelOffset(), 
                                             elem.getModelLength());
        final List rectList = new ArrayList(1);
        rangeToRects(range, /*shape*/null, rectList, /*caret*/false);
        RangePool.free(range);

        if (rectList.isEmpty()) {
            return;
        }
        // The view's range is expected to map to a single rectangle.
        assert rectList.size() == 1;
        final JComponent component = getRootView().getFlowPane().getContentComponent();
        final Rectangle visRect = component.getVisibleRect();
        final Rectangle r = (Rectangle) rectList.get(0);
        // Repainting is requested only when the view's rectangle is at least partly visible.
        if (visRect.intersects(r)) {
            component.repaint(r.x, r.y, r.width, r.height);
        }
    }

    //---------------------
    //   Geometry related methods
    //---------------------

    /**
     * Revalidate the view's box size.
     */
    protected void revalidateBox() {
        final Rectangle containingBlock =
            ((BlockView) getParent()).getContentBox();
        mBox.setBounds(containingBlock);
     
        boolean breakLines;
        // Lines are re-broken when they were never formatted (as after
        // ancestorElementAttributesModified), or when wrapping and the containing width changed.
        // Unwrapped lines keep their breaks on resize.
        if (!mFormatter.isFormatted()) {
            breakLines = true;
        } else if (mFormatter.isNoWrap()) {
            breakLines = false;
        } else {
            breakLines = (containingBlock.width != mFormatter.getBreakWidth());
        }
        if (breakLines) {
            mFormatter.setBreakWidth(containingBlock.width);
            breakAllLines();
        }
        autoResize();
    }

    private void breakAllLines() {
        final MutableInteger firstLine =  MutableIntegerPool.borrow();
        final MutableInteger lastLine =  MutableIntegerPool.borrow();
        mFormatter.breakLines(0, getTextLength(), firstLine, lastLine);
        MutableIntegerPool.free(firstLine);
        MutableIntegerPool.free(lastLine);
    }

    private void autoResize() {
        final boolean isAtomic = isAtomic();
        final BlockView parent = (BlockView) getParent();
        // Inside an atomic block the width is exactly the widest display line. Otherwise it is
        // never narrower than the containing block.
        if (isAtomic  ||  parent.isAutoResizeWidth()) {
            mBox.width = mFormatter.getMaxLineWidth();
            if (!isAtomic) {
                mBox.width = Math.max(mBox.width, parent.getContentBox().width);
            }
        }
        if (isAtomic  ||  parent.isAutoResizeHeight()) {
            mBox.height = mFormatter.getLinesHeight();
        }
    }
        
    protected void getMinMaxBreakWidth(final MutableInteger minWidth, 
                                       final MutableInteger maxWidth) {
        minWidth.value = mFormatter.getMinBreakWidth();
        maxWidth.value = mFormatter.getMaxBreakWidth();
    }

    protected void siblingHeightChanged(final int dy) {
        // Only the vertical position follows a sibling's height change. Width and height are
        // unchanged.
        mBox.y += dy;
    }

    //---------------------
    //   Views block handling
    //---------------------
    
    private int insertViews(final DocumentElement elem, 
                            final int viewIndex) {
        ContentView cv;
        // An element that gets its own view counts as one. Otherwise, including when insertView or
        // createView declines it (unknown entity, table row, types 7 and 4), its children are
        // tried in order, each inserted after the views already added.
        if ((cv = insertView(elem, viewIndex)) != null) {
            return 1;
        }

        int countAddedViews = 0;
        final int maxIndex = elem.getChildrenCount() - 1;
        for (int i = 0 ; i <= maxIndex; ++i) {
            final DocumentElement childElem = elem.getChild(i);
            // Only the first and last children are skipped. Whitespace between other children
            // still reaches insertView and is collapsed there.
            if (childElem.getType() == DocumentElement.WHITE_ELEMENT  &&
                (i == 0  ||  i == maxIndex))
            {
                /* Skip leading and trailing white space children */ 
                continue;
            }
            countAddedViews += insertViews(childElem, viewIndex + countAddedViews);
        }
        return countAddedViews;
    }
    
    private ContentView insertView(final DocumentElement elem, 
                                  final int viewIndex) {
        int elemType = elem.getType();
        if (elemType == DocumentElement.COMMENT_ELEMENT  ||  
            elemType == DocumentElement.END_TAG_ELEMENT) 
        {
            /* These element types get no view */
            return null;
        }

        String contentStr = null;
        if (elemType == DocumentElement.TAG_ELEMENT) {
            /* It's a line break or a graphical tag:
             * generate a fictitious character into the view.
             */
            final String tagName =
                elem.getTagDefinition().getName();
            // Every graphical tag and placeholder occupies exactly one display character, so it
            // has one display offset for caret mapping and formatting.
            contentStr = tagName.equalsIgnoreCase("br") ? "\n" : GRAPHICAL_VIEW_TEXT;
        } else if (elemType == DocumentElement.SERVER_SCRIPT_ELEMENT  ||
                   elemType == DocumentElement.EXPRESSION_ELEMENT) 
        {
            /* Insert a placeholder character */ 
            contentStr = GRAPHICAL_VIEW_TEXT;
        } else if (elemType == DocumentElement.ENTITY_ELEMENT) {
            final char c = MlEntities.getEntityChar(elem.getText());
            if (c == '\0') {
                /* Discard non-existing entity */
                return null;
            }
            contentStr = String.valueOf(c);
        } else if (elemType == DocumentElement.TEXT_ELEMENT) {
            contentStr = elem.getText();
        } else if (elemType == DocumentElement.WHITE_ELEMENT) {
            /* Collapse white space, dropping it at the start of a line */
            boolean ignoreWhiteContent;
            final WhiteSpaceValue wsv = getCssWhiteSpace();
            if (wsv == null  ||  
                (!wsv.isPre() && !wsv.isIgnore())) 
            {
                // The display offset just after the previous view tells whether this whitespace
                // would start the line or follow a line break. In both cases it is dropped.
                final int offset = 
                    (viewIndex != 0 ? 
                     mViewsManager.getViewEndOffset(viewIndex - 1) : 0);
                ignoreWhiteContent = (offset == 0  || 
                                      getText().getChar(offset - 1) == '\n');
                if (!ignoreWhiteContent) {
                    /* Canonically, represent white text
                     * with a single space.
                     */
                    contentStr = " ";
                }
            } else if (wsv.isPre()) {
                contentStr = elem.getText();
            }
        }

        if (contentStr != null) {
            final ContentView cv = createView(elem);
            if (cv != null) {
                // An AtomicTextView supplies its own display text, so its length, not the model
                // text's, is what the views manager records.
                if (cv instanceof AtomicTextView) {
                    contentStr = ((AtomicTextView) cv).getText();
                }
                mViewsManager.addView(cv, viewIndex, contentStr.length());
                mText.insert(mViewsManager.getViewOffset(viewIndex),
                             contentStr);
                return cv;
            }
        }
        return null;
    }

    private ContentView createView(final DocumentElement elem) {
        /* Filter out table rows */
        final DisplayValue display = 
            (elem.isAdopted() ? elem.getParent().getCssStyle().getDisplay() : null);
        if (display != null  &&  display.isTableRow()) {
            return null;
        }

        ContentView cv = null;

        final int elemType = elem.getType();
        if (elemType == DocumentElement.TAG_ELEMENT) {
            /* Tag views are created by the parent block */
            return (ContentView) (((BlockView) getParent()).
                createTagView((TagElem) elem, this));
        } else if (elemType == DocumentElement.TEXT_ELEMENT  ||
                   elemType == DocumentElement.WHITE_ELEMENT  ||
                   elemType == DocumentElement.ENTITY_ELEMENT)
        {
            cv = new TextView(elem, this);
        } else if (elemType == DocumentElement.SERVER_SCRIPT_ELEMENT) {
            cv = new ServerScriptView(elem, this);
        } else if (elemType == DocumentElement.EXPRESSION_ELEMENT) {
            final ExpressionElem exprElem = (ExpressionElem) elem;
            if (exprElem instanceof ResourceElem) {
                cv = new ResourceView(exprElem, this);
            } else if (exprElem.getValueRef() == null) {
                cv = new ExpressionView(exprElem, this);
            } else {
                cv = new ValueRefExprView(exprElem, this);
            }
        }
        if (cv != null) {
            ((BlockView) getParent()).childViewCreated(cv);
        }
        return cv;
    }

    
    //---------------------
    //   Other methods
    //---------------------
    
    public Graphics getGraphics() {
        return getRootView().getGraphics();
    }

    /**
     * @return ViewsManager
     */
    public ViewsManager getViewsManager() {
        return mViewsManager;
    }

    /**
     * @return Formatter
     */
    public Formatter getFormatter() {
        return mFormatter;
    }
    
    //---------------------
    //   Private attributes
    //---------------------
    
    private CharacterContent mText;
    
    private ViewsManager mViewsManager;
    
    private Formatter mFormatter;
    
    private LineLayout mLineLayout;
    
    private Rectangle mBox = new Rectangle();
    
    /**
     * A one-character placeholder, so graphical and script/expression views each span one display
     * offset.
     */
    private static final String GRAPHICAL_VIEW_TEXT = "?";
}
