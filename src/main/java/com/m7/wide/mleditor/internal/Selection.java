/*
 * Keeps the editor's one selection range and caret, draws it by XOR-inverting the rectangles the
 * root view maps the range to, and blinks the caret with a Swing timer. Mouse presses, drags and
 * releases become range changes or a drag-and-drop export, and the document listener callbacks
 * keep the range in step with edits. Because XOR drawing both paints and erases, mIsShown records
 * whether the inversion is on screen, and every path that changes the range or its colour erases
 * with the old state before drawing with the new. Each change is reported to SelectionListeners
 * through one reused SelectionEvent.
 */
package com.m7.wide.mleditor.internal;

import com.m7.wide.doceditor.SelectionEvent;
import com.m7.wide.doceditor.SelectionListener;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RangePool;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.BorderPainter;
import com.m7.wide.mleditor.ElemView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.ViewUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;


public class Selection implements
    MouseInputListener, ActionListener, FocusListener, DocumentListener
{

    /**
     * Starts with the caret at the first editable offset, or 0 when the root view reports a
     * negative offset. The timer calls actionPerformed every BLINK_RATE ms, and setActive starts
     * it at once if the component already has focus.
     */
    public Selection(DocumentComponent component) {
        mComponent = component;

        int offset = component.getRootView().getFirstEditableModelOffset();
        if (offset < 0) {
            offset = 0;
        }
        mRange = new Range(offset, true);

        component.addFocusListener(this);

        attachDocument();

        mCaretTimer = new Timer(BLINK_RATE, this);

        setActive(component.isFocusOwner());

        mSelectionEvent = new SelectionEvent(component.getEditorPane());
    }

    protected void detachDocument() {
        mComponent.getDocument().removeDocumentListener(this);
    }

    protected void attachDocument() {
        mComponent.getDocument().addDocumentListener(this);
    }

    /**
     * Duplicates are ignored, so each listener is notified once per change.
     */
    public void addSelectionListener(SelectionListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the live list, so changes made to it change who is notified.
     */
    public List getSelectionListeners() {
        return mListeners;
    }

    /**
     * The inversion colour depends on mIsActive: black when active, light gray for an inactive
     * non-empty selection. A shown selection is therefore erased under the old flag and redrawn
     * under the new one, because XOR with a different colour would not restore the pixels. The
     * timer runs only while active, so only a focused editor blinks.
     */
    public void setActive(boolean active) {
        if (active == mIsActive) {
            return;
        }

        if (mIsShown) {
            show(false);
            mIsActive = active;
            show(true);
        } else {
            mIsActive = active;
        }

        if (active) {
            mCaretTimer.restart();
        } else {
            mCaretTimer.stop();
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setAutoScrolls(boolean isAuto) {
        mIsAutoScrolls = isAuto;
    }

    // ---------------------------------------------------
    // display
    private void show(boolean b) {
        // XOR toggles, so show(true) twice would erase what the first call drew; the guard keeps
        // the flag and the pixels in step.
        if (b == mIsShown) {
            return;
        }

        Graphics g = mComponent.getGraphics();
        // Without a Graphics (component not displayable) only the flag changes, and the next
        // paint() draws from it.
        if (g != null) {
            Rectangle visibleRect = mComponent.getVisibleRect();
            invertRange(mRange, visibleRect, g);
        }

        mIsShown = b;
    }

    /**
     * Called after the component repaints the given shape, so the inversion is reapplied over
     * freshly painted pixels.
     */
    public void paint(Shape invalidShape, Graphics g) {
        if (mIsShown) {
            invertRange(mRange, invalidShape, g);
        }
    }

    public void setRange(Range range) {
        setRange(range, false);
    }

    /**
     * Reports reason 2 while a mouse gesture is in progress (mMouseEventInfo set) and reason 4 for
     * any other caller.
     */
    public void setRange(Range range, boolean isCaretAtRangeEnd) {
        setRange(range, true, isCaretAtRangeEnd);

        if (mMouseEventInfo != null) {
            fireRangeChangedEvent(2);
        } else {
            fireRangeChangedEvent(4);
        }
    }

    public boolean isCaretAtRangeEnd() {
        return mIsCaretAtRangeEnd;
    }

    /**
     * When drawing, the difference strip between the old and new ranges is toggled if possible;
     * otherwise the old range is erased before mRange changes, so the erase uses the old
     * rectangles, and the new range is drawn after. Without drawing only the value is stored, and
     * the caller decides mIsShown.
     */
    private void setRange(Range range, boolean draw, boolean isCaretAtRangeEnd) {
        if (mRange.equals(range)) {
            return;
        }

        mIsCaretAtRangeEnd = isCaretAtRangeEnd;

        if (draw) {
            boolean drawn = expandOrShrinkSelection(range);

            if (!drawn) {
                show(false);
            }

            mRange.setRange(range);

            // Mouse drags scroll on their own, so revealing here is skipped during a gesture.
            if (mMouseEventInfo == null && mIsAutoScrolls) {
                revealSelection();
            }

            if (!drawn) {
                show(true);
            }

            // Restarting delays the next blink toggle by a full interval, so a moved caret stays
            // visible before it first blinks off.
            if (mIsActive && range.mLength == 0) {
                mCaretTimer.restart(); // show with blink
            }
        } else { // don't display the change
            mRange.setRange(range);
        }
    }

    /**
     * The same event object is refilled on every call, so a listener sees its values change on the
     * next notification. Actions are updated only for reasons other than 2 and 3, and only while
     * the selection is active.
     */
    private void fireRangeChangedEvent(int reason) {
        mSelectionEvent.setReason(reason);
        mSelectionEvent.setRange(mRange);
        mSelectionEvent.setCaretAtRangeEnd(mIsCaretAtRangeEnd);

        int count = mListeners.size();
        SelectionListener listener;
        for (int i = 0; i < count; i++) {
            listener = (SelectionListener)mListeners.get(i);
            listener.selectionChanged(mSelectionEvent);
        }

        if (reason != 2 &&
            reason != 3 && mIsActive)
        {
            mComponent.getEditorPane().getEditor().updateActions();
        }
    }

    /**
     * Handles only two non-empty ranges that share a start or an end; then only the strip between
     * the differing edges is toggled. Example: current [10,+5) ending at 15, new [10,+8) ending at
     * 18, so the strip [15,+3) is inverted on. Returns false when no non-empty strip was set,
     * telling the caller to redraw the whole selection.
     */
    private boolean expandOrShrinkSelection(Range newRange) {
        if (newRange.mLength == 0 || mRange.mLength == 0) {
            // only handles changes between two non-empty ranges
            return false;
        }

        Range hilitedRange = RangePool.borrow();
        int currRangeEnd = mRange.mOffset + mRange.mLength;
        int newRangeEnd = newRange.mOffset + newRange.mLength;

        if (mRange.mOffset == newRange.mOffset) {
            if (currRangeEnd > newRangeEnd) {
                hilitedRange.setRange(newRangeEnd,
                    currRangeEnd - newRangeEnd);
            } else {
                hilitedRange.setRange(currRangeEnd,
                    newRangeEnd - currRangeEnd);
            }
        } else if (currRangeEnd == newRangeEnd) {
            if (mRange.mOffset > newRange.mOffset) {
                hilitedRange.setRange(newRange.mOffset,
                    mRange.mOffset - newRange.mOffset);
            } else {
                hilitedRange.setRange(mRange.mOffset,
                    newRange.mOffset - mRange.mOffset);
            }
        }

        // The borrowed range goes back to the pool on both exits.
        if (hilitedRange.mLength != 0) {
            invertRange(hilitedRange);
            RangePool.free(hilitedRange);
            return true;
        }

        RangePool.free(hilitedRange);
        return false;
    }

    public Range getRange() {
        return mRange;
    }

    /**
     * After element replacement an empty result range is stored but left hidden; after a text
     * replacement, or with any non-empty range, mIsShown is set true. Nothing is drawn here: the
     * flag decides whether paint() inverts the new range when the edited views repaint.
     */
    private void setEditSelection(ReplaceEvent replaceEvent) {
        int offset = replaceEvent.getSelectionOffset();
        int len = replaceEvent.getSelectionLen();

        Range range;
        boolean show;

        if (len == 0) {
            range = RangePool.borrow(offset, false);
            show = (replaceEvent.getType() == ReplaceEvent.POST_REPLACE_TEXT);
        } else {
            range = RangePool.borrow(offset, len);
            show = true;
        }

        // draw is false because PRE_REPLACE handling already erased the old inversion and the old
        // rectangles no longer match the views.
        setRange(range, false, false);
        RangePool.free(range);

        mSelectionEvent.setReplaceEvent(replaceEvent);
        fireRangeChangedEvent(3);

        if (mIsAutoScrolls) {
            revealSelection();
        }

        if (mIsActive) {
            mCaretTimer.restart();
        }

        mIsShown = show;
    }

    /**
     Inverts the rectangles of the range in XOR mode; for a zero length
     range this toggles the caret.
     */
    private void invertRange(Range range, Shape invalidShape, Graphics g) {
        // Rectangles are clipped to invalidShape; an empty list means nothing of the range is in
        // that area.
        List rectList =
            mComponent.getRootView().rangeToRects(range, invalidShape);
        int count = rectList.size();
        if (count == 0) {
            return;
        }

        if (range.mLength == 0) { // caret
            // adjust to caret width
            Rectangle caretBounds = (Rectangle)rectList.get(0);
            // Narrows the first rectangle in place to CARET_WIDTH (2 px) for a caret.
            caretBounds.width = CARET_WIDTH;
        }

        g.setColor((mIsActive || range.mLength == 0) ? Color.BLACK :
            Color.LIGHT_GRAY);
        g.setXORMode(Color.WHITE);

        for (int i = 0; i < count; i++) {
            Rectangle r = (Rectangle)rectList.get(i);
            // Rectangles only 1 px wide are not filled.
            if (r.width != 1)
                g.fillRect(r.x, r.y, r.width, r.height);
        }

        // Restores paint mode so later painting on the same Graphics is not XORed.
        g.setPaintMode();
    }

    /**
     * Draws on the component's own Graphics clipped to the visible area; used for the selection
     * strip and for the drop caret.
     */
    public void invertRange(Range range) {
        invertRange(range, mComponent.getVisibleRect(),
            mComponent.getGraphics());
    }

    /**
     * An empty drop range toggles a caret; a non-empty one is outlined with dark red borders, also
     * in XOR mode, so calling again with the same range erases it. One rectangle gets a closed
     * box; for several, the first is open at the bottom, middle ones have only sides, and the last
     * is open at the top, so they join into one outline. Example: three rectangles get top,
     * middle, bottom; two get top, bottom.
     */
    public void dropFeedback(Range range) {
        if (range.isEmpty()) {
            invertRange(range);
            return;
        }

        List rectList = mComponent.getRootView().rangeToRects(range,
            mComponent.getVisibleRect());
        int count = rectList.size();
        if (count == 0) {
            return;
        }

        Graphics g = mComponent.getGraphics();
        g.setXORMode(Color.WHITE);

        ensureDropStyles();

        CssStyle style;
        for (int i = 0; i < count; i++) {
            Rectangle r = (Rectangle)rectList.get(i);

            if (i == 0) {
                style = (count == 1) ? mOneRectStyle : mTopRectStyle;
            } else if (i == (count - 1)) {
                style = mBottomRectStyle;
            } else {
                style = mMiddleRectStyle;
            }

            BorderPainter.paintBorder(r.x, r.y, r.width, r.height, style, g);
        }

        g.setPaintMode();
    }

    public void revealSelection() {
        // A null shape is passed, so the rectangles are not clipped to the visible area.
        List rectList = mComponent.getRootView().rangeToRects(mRange, null);
        if (rectList == null || rectList.isEmpty()) {
            return;
        }

        int count = rectList.size();
        Rectangle rectToShow;
        if (count == 1) {
            rectToShow = (Rectangle)rectList.get(0);
        } else {
            // The union of the first and last rectangles covers a range spanning lines.
            rectToShow = ((Rectangle)rectList.get(0)).union(
                (Rectangle)rectList.get(count - 1));
        }

        // A selection larger than the viewport is trimmed to the viewport size, keeping the
        // caret's side. Example: height 900 in a 600 viewport gives dy 300; with the caret at the
        // end y moves down 300 and height becomes 600, showing the bottom part; otherwise height
        // becomes 600 and the top part is shown.
        if (mRange.mLength != 0) {
            Rectangle visRect = mComponent.getVisibleRect();

            int dx = rectToShow.width - visRect.width;
            int dy = rectToShow.height - visRect.height;

            if (mIsCaretAtRangeEnd) {
                if (dx > 0) {
                    rectToShow.x += dx;
                    rectToShow.width -= dx;
                }
                if (dy > 0) {
                    rectToShow.y += dy;
                    rectToShow.height -= dy;
                }
            } else {
                if (dx > 0) {
                    rectToShow.width -= dx;
                }
                if (dy > 0) {
                    rectToShow.height -= dy;
                }
            }
        }

        mComponent.scrollRectToVisible(rectToShow);
    }

    /**
     * One click, or a point that already maps to a non-empty range, returns that range as is. Two
     * clicks widen it to the word at the offset when one is found. Any other count selects the
     * nearest line's text from display offset 0 to its text length.
     */
    private Range pointToRange(Point point, int clickCount) {
        Range range = mComponent.getRootView().pointToRange(point);

        if (clickCount == 1 || range.mLength != 0) {
            return range;
        }

        if (clickCount == 2) {
            Range wordRange = ViewUtil.offsetToWord(mComponent.getRootView(),
                range.mOffset, range.mIsForwardBias);
            if (wordRange != null) {
                range = wordRange;
            }
        } else {
            LineView lv =
                mComponent.getRootView().getNearestLineView(range.mOffset);

            range.mOffset = lv.displayToModelOffset(0, true);
            range.mLength =
                lv.displayToModelOffset(lv.getTextLength(), false) - range.mOffset;

            // Reached only for counts of zero or below, since 1 and 2 are handled above; those
            // keep the line range.
            if (clickCount <= 2) {
                return range;
            }

            // From three clicks up the range is extended through the end tag of the line's block,
            // except for an anonymous block, the content root or a table cell. Example: range
            // [100,+20) ends at 120, end tag at 150 with length 6, so the length grows by 30 + 6
            // to 56, ending at 156.
            BlockView bv = (BlockView)lv.getParent();
            if (!bv.isAnonymous()) {
                DocumentElement startTag = bv.getDocElement();
                if (startTag != startTag.getDocument().getContentRootTag()) {
                    DisplayValue cssDisplay = bv.getElement().getCssStyle().getDisplay();
                    if (cssDisplay == null || !cssDisplay.isTableCell()) {
                        DocumentElement endTag = ElementUtil.getEndTag(startTag);
                        if (endTag != null) {
                            range.mLength +=
                                (endTag.getModelOffset() -
                                    (range.mOffset + range.mLength)) +
                                    endTag.getModelLength();
                        }
                    }
                }
            }
        }
        return range;
    }

    /**
     * With drag enabled and no shift, pointing inside a non-empty selection shows the default
     * arrow as a drag hint; otherwise the view under the point chooses the cursor, or the text
     * cursor when no view is there.
     */
    private void adjustCursor(MouseEvent e) {
        Cursor cursor = null;

        if (mComponent.isDragEnabled() && !e.isShiftDown()) {
            Range selRange = getRange();
            if (!selRange.isEmpty()) {
                Range range = pointToRange(e.getPoint(), 1);
                if (selRange.contains(range)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                }
            }
        }

        if (cursor == null) {
            ElemView v = mComponent.getRootView().pointToView(e.getPoint());
            if (v != null) {
                cursor = v.getCursor(e.getX(), e.getY());
            } else {
                cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            }
        }

        mComponent.setCursor(cursor);
    }

    /**
     * The styles are static, so they are parsed once and shared by every Selection; mOneRectStyle
     * alone marks that all four are built.
     */
    private void ensureDropStyles() {
        if (mOneRectStyle != null) {
            return;
        }

        final String ONE_RECT_STYLE = "border: solid 2 " + DROP_FEEDBACK_COLOR;

        final String TOP_RECT_STYLE =
            "border-top: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-left: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-right: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-bottom: none";

        final String MIDDLE_RECT_STYLE =
            "border-top: none" +
            "; border-left: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-right: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-bottom: none";

        final String BOTTOM_RECT_STYLE =
            "border-top: none" +
            "; border-left: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-right: solid 2 " + DROP_FEEDBACK_COLOR +
            "; border-bottom: solid 2 " + DROP_FEEDBACK_COLOR;

        try {
            mOneRectStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(ONE_RECT_STYLE));
            mTopRectStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(TOP_RECT_STYLE));
            mMiddleRectStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(MIDDLE_RECT_STYLE));
            mBottomRectStyle = new CssStyle(CssParseUtil.parseStyleDeclaration(BOTTOM_RECT_STYLE));
        } catch (CssException ex) {
            // shouldn't happen
        }
    }

    /**
     * Per-gesture state, created on press and cleared on release.
     */
    private static class MouseEventInfo {
        public MouseEvent mFirstMouseEvent;

               // for input of next event expand or shrink
        public int        mCenterOffset;

        public byte       mClickCount;

        public MouseEventInfo(MouseEvent me) {
            mFirstMouseEvent = me;
        }

        public byte mDragStatus = NONE_DRAG_STATUS;
        public static final byte NONE_DRAG_STATUS = 0;
        public static final byte WAITING_DRAG_STATUS = 1;
        public static final byte MOVED_DRAG_STATUS = 2;
    }

    // mouse events
    private void handleClick(MouseEvent e) {
        mMouseEventInfo = new MouseEventInfo(e);
        mMouseEventInfo.mClickCount = (byte)e.getClickCount();

        Range range = pointToRange(e.getPoint(), mMouseEventInfo.mClickCount);

        if (e.isShiftDown()) {
            if (range.mOffset <= mRange.mOffset) {
                range.setRange(range.mOffset,
                    (mRange.mOffset + mRange.mLength) - range.mOffset);
                setRange(range, false);
                mMouseEventInfo.mCenterOffset = mRange.mOffset +
                    mRange.mLength;
            } else {
                range.setRange(mRange.mOffset,
                    (range.mOffset + range.mLength) - mRange.mOffset);
                setRange(range, true);
                mMouseEventInfo.mCenterOffset = mRange.mOffset;
            }
        } else {
            setRange(range, false);
            mMouseEventInfo.mCenterOffset = range.mOffset;

            if (!range.isEmpty() && mMouseEventInfo.mClickCount == 1 &&
                mComponent.isDragEnabled())
            {
                mMouseEventInfo.mDragStatus =
                    MouseEventInfo.WAITING_DRAG_STATUS;
            }
        }

        e.consume();

        if (!mComponent.isFocusOwner()) {
            mComponent.requestFocus();
        }
    }

    public void mousePressed(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }

        // A source edit not yet in the document (the split page's source half, whose focus-out
        // may come after this press) is synced first, so the press maps onto the edited views.
        mComponent.getEditorPane().getEditor().getActivePane().syncDocument();

        // A single press inside an existing selection does not change it yet: it waits, so a
        // following drag can carry the whole selection, and mouseReleased falls back to
        // handleClick if the mouse did not move.
        if (e.getClickCount() == 1 && !e.isShiftDown() &&
            mComponent.isDragEnabled())
        {
            Range selRange = getRange();
            if (!selRange.isEmpty()) {
                Range range = pointToRange(e.getPoint(), 1);
                if (selRange.contains(range)) {
                    mMouseEventInfo = new MouseEventInfo(e);
                    mMouseEventInfo.mDragStatus =
                        MouseEventInfo.WAITING_DRAG_STATUS;
                    e.consume();
                    return;
                }
            }
        }

        handleClick(e);
    }

    public void mouseDragged(MouseEvent e) {
        if (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e) ||
            mMouseEventInfo == null) {
            return;
        }

        // Moving more than 5 px on either axis from the press starts the export with the press
        // event, as a copy when Ctrl is held and a move otherwise. Once started, further drag
        // events are ignored until release.
        if (mMouseEventInfo.mDragStatus ==
            MouseEventInfo.WAITING_DRAG_STATUS) {
            int dx = Math.abs(e.getX() -
                mMouseEventInfo.mFirstMouseEvent.getX());
            int dy = Math.abs(e.getY() -
                mMouseEventInfo.mFirstMouseEvent.getY());

            if (dx > 5 || dy > 5) { // MotionThreshold
                int dragAction =
                    ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) ==
                        InputEvent.CTRL_DOWN_MASK) ?
                    TransferHandler.COPY : TransferHandler.MOVE;
                mMouseEventInfo.mDragStatus =
                    MouseEventInfo.MOVED_DRAG_STATUS;
                mComponent.getTransferHandler().exportAsDrag(mComponent,
                    mMouseEventInfo.mFirstMouseEvent, dragAction);
            }

            return;
        } else if (mMouseEventInfo.mDragStatus ==
                   MouseEventInfo.MOVED_DRAG_STATUS) {
            return;
        }

        // expand or shrink selection

        // for auto scroll
        Rectangle r = RectanglePool.borrow(e.getX(), e.getY(), 1, 1);
        mComponent.scrollRectToVisible(r);
        RectanglePool.free(r);

        Range range = pointToRange(e.getPoint(), mMouseEventInfo.mClickCount);

        // Example: anchor 50 and the point maps to 70 give [50,+20) with the caret at the end; a
        // point at 30 gives [30,+20) with the caret at the start.
        if (range.mOffset + range.mLength >= mMouseEventInfo.mCenterOffset) {
            range.setRange(mMouseEventInfo.mCenterOffset,
                (range.mOffset + range.mLength) -
                mMouseEventInfo.mCenterOffset);
            setRange(range, true);
        } else {
            range.setRange(range.mOffset,
                mMouseEventInfo.mCenterOffset - range.mOffset);
            setRange(range, false);
        }

        e.consume();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }

        if (mMouseEventInfo != null) {
            // A press that armed a drag but never moved is treated now as a normal click,
            // collapsing the selection to the point. After a real drag the drop side handles the
            // result, so no event is fired here.
            if (mMouseEventInfo.mDragStatus ==
                MouseEventInfo.WAITING_DRAG_STATUS) {
                handleClick(e);
            }
            else if (mMouseEventInfo.mDragStatus ==
                       MouseEventInfo.MOVED_DRAG_STATUS) {
                mMouseEventInfo = null;
                return;
            }
        }

        adjustCursor(e);

        // Cleared before firing, so listeners get reason 1 and setRange calls after the release no
        // longer count as mouse-driven.
        mMouseEventInfo = null;

        fireRangeChangedEvent(1);
    }

    public void mouseEntered(MouseEvent e) {
        adjustCursor(e);
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        adjustCursor(e);
    }

    // caret blink
    public void actionPerformed(ActionEvent e) {
        // Only a caret blinks; a non-empty selection stays steady.
        if (mRange.mLength == 0) {
            show(!mIsShown);
        }
    }

    public void focusGained(FocusEvent e) {
        setActive(true);
    }

    public void focusLost(FocusEvent e) {
        // Losing focus keeps the selection active only for a temporary loss, with a non-empty
        // range, in a window that is not an embedded frame. show(true) afterwards leaves the caret
        // or selection on screen even if the blink had it hidden when the timer stopped.
        Component root = SwingUtilities.getRoot(mComponent);
        if (root == null || isEmbeddedFrame(root) ||
            !e.isTemporary() || mRange.mLength == 0)
        {
            setActive(false);
        }

        show(true);
    }

    /**
     * Tells whether the root is an AWT embedded frame (a frame inside a native window, such as
     * an SWT one), by its class name: sun.awt is not exported to the plug-in's class loader.
     */
    private static boolean isEmbeddedFrame(Component root) {
        // Walks the superclass chain, so subclasses match too.
        for (Class c = root.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("sun.awt.EmbeddedFrame")) {
                return true;
            }
        }
        return false;
    }

    // observe document event, especially changing selection
    public void documentReplace(ReplaceEvent event) {
        // The inversion is erased before the change, while the views still map the old range;
        // after it the selection is taken from the event.
        int type = event.getType();

        if (type == ReplaceEvent.PRE_REPLACE_ELEMENTS || type == ReplaceEvent.PRE_REPLACE_TEXT) {
            show(false);
        } else if (type == ReplaceEvent.POST_REPLACE_ELEMENTS ||
                   type == ReplaceEvent.POST_REPLACE_TEXT) {
            setEditSelection(event);
        }
    }

    public void documentRootChanged(RootChangedEvent event) {
        // A range whose start or end reaches or passes the new document length is replaced by a
        // range at the first editable offset; other ranges are kept as they are.
        if (!event.isSourceChanged()) {
            return;
        }

        int maxOffset = mComponent.getDocument().getLength();
        if (mRange.mOffset >= maxOffset ||
            (mRange.mOffset + mRange.mLength) >= maxOffset)
        {
            int offset = mComponent.getRootView().getFirstEditableModelOffset();
            if (offset < 0) {
                offset = 0;
            }
            mRange = new Range(offset, true);
        }
    }

    public void elementAttributesModified(DocumentElement elem,
                                          Map oldAttributes,
                                          String oldTagText) {
        // Only tag text length changes are handled: a selection ending at or before the tag is
        // unaffected.
        int tagOffset = elem.getModelOffset();
        if ((mRange.mOffset + mRange.mLength) <= tagOffset) {
            return;
        }

        int oldTagLen = oldTagText.length();
        int newTagLen = elem.getModelLength();

        // A selection starting after the old tag is shifted by the length change. Example: tag at
        // 40, old length 10, new length 14, so a selection at 60 moves to 64. A selection exactly
        // covering the tag takes the new length; other overlaps are left unchanged.
        if (mRange.mOffset >= tagOffset + oldTagLen) {
            mRange.mOffset += newTagLen - oldTagLen;

            mSelectionEvent.setReplaceEvent(null);
            fireRangeChangedEvent(3);
        } else if (mRange.mOffset == tagOffset &&
                   mRange.mLength == oldTagLen)
        {
            mRange.mLength = newTagLen;

            mSelectionEvent.setReplaceEvent(null);
            fireRangeChangedEvent(3);
        }
    }

    public void documentPropertyChanged(String property) {
    }

    private DocumentComponent mComponent;
    /**
     * Owned and changed in place; getRange returns this object.
     */
    private Range      mRange;
    private Timer      mCaretTimer;
    /**
     * Whether the XOR inversion of mRange is currently on screen.
     */
    private boolean    mIsShown;
    private boolean    mIsActive;
    private boolean    mIsCaretAtRangeEnd;
    private boolean    mIsAutoScrolls = true;
    private List       mListeners = new ArrayList(2);
    private SelectionEvent mSelectionEvent;
    private MouseEventInfo mMouseEventInfo;
    /**
     * Drop outline styles, built lazily by ensureDropStyles.
     */
    private static CssStyle mOneRectStyle;
    private static CssStyle mTopRectStyle;
    private static CssStyle mMiddleRectStyle;
    private static CssStyle mBottomRectStyle;

    private static final String DROP_FEEDBACK_COLOR = "darkred";

    private static final int CARET_WIDTH = 2;

    private static final int BLINK_RATE = 500;
}
