/*
 * Holds the state and default behavior shared by the views of the design view: the element shown,
 * the document element it stands for, and the parent, through which getRootView climbs to the
 * root. Subclasses supply getBox and override the paint, cursor, mouse and context-menu hooks,
 * which do nothing here. It also turns an element's CSS margins, paddings and border widths into
 * pixel insets: getHorizontalInsets and getVerticalInsets copy one axis of a ViewInsets into an
 * array, getInsets overwrites the values the style sets, and the array is written back. ViewInsets
 * objects are borrowed from a shared pool and handed back with free.
 */
package com.m7.wide.mleditor;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ObjectPool;
import com.m7.wide.mldoc.css.BorderStyleValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FourSidesLengthValue;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Base of all the views of the design view. A view shows one element; a view built from
 * generated markup (see MarkupBlockView) shows an element that is not in the document, and
 * stands for the document element returned by getDocElement.
 */
public abstract class ElemView {

    /**
     * The CSS margins, border widths and paddings of a view, in pixels.
     */
    public static class ViewInsets {
        /**
         * The values are shorts, and toPixels narrows computed lengths to fit them by a cast.
         */
        public short mMarginLeft, mMarginRight, mMarginTop, mMarginBottom;
        public short mBorderLeft, mBorderRight, mBorderTop, mBorderBottom;
        public short mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;

        /**
         * Each side's inset adds margin, border and padding, the distance from the outer box to
         * the content edge; a margin of 5, border of 1 and padding of 2 give 8.
         */
        public int getLeftInset() {
            return mMarginLeft + mBorderLeft + mPaddingLeft;
        }

        public int getRightInset() {
            return mMarginRight + mBorderRight + mPaddingRight;
        }

        public int getTopInset() {
            return mMarginTop + mBorderTop + mPaddingTop;
        }

        public int getBottomInset() {
            return mMarginBottom + mBorderBottom + mPaddingBottom;
        }

        public int getHorizontalInset() {
            return getLeftInset() + getRightInset();
        }

        public int getVerticalInset() {
            return getTopInset() + getBottomInset();
        }

        /**
         * Used by the pool so that a borrowed object starts at all zeros.
         */
        void clear() {
            mMarginLeft = mMarginRight = mMarginTop = mMarginBottom = 0;
            mBorderLeft = mBorderRight = mBorderTop = mBorderBottom = 0;
            mPaddingLeft = mPaddingRight = mPaddingTop = mPaddingBottom = 0;
        }
    }

    /**
     * A pool of ViewInsets; a borrowed object is all zeros.
     */
    public static class ViewInsetsPool extends ObjectPool {
        /**
         * Created by the first borrow and shared by every view.
         */
        private static ObjectPool mPool;

        private ViewInsetsPool() {
            super(20);
        }

        protected Object newObject() {
            return new ViewInsets();
        }

        protected void initObject(Object obj) {
            ((ViewInsets)obj).clear();
        }

        public static ViewInsets borrow() {
            if (mPool == null) {
                mPool = new ViewInsetsPool();
            }
            return (ViewInsets)mPool.borrowObject();
        }

        public static void free(ViewInsets insets) {
            // Call this only after borrow has created the pool.
            mPool.freeObject(insets);
        }
    }

    /**
     * Constructor.
     *
     * @param elem the element shown by the view; it is also the document element until
     *        setDocElement says otherwise.
     * @param parentView the parent view, null for a root view.
     */
    protected ElemView(DocumentElement elem, ContainerElemView parentView) {
        mElement = elem;
        mDocElement = elem;
        mParent = parentView;
    }

    public DocumentElement getElement() {
        return mElement;
    }

    public void setElement(DocumentElement elem) {
        mElement = elem;
    }

    /**
     * Returns the document element this view stands for.
     */
    public DocumentElement getDocElement() {
        return mDocElement;
    }

    public void setDocElement(DocumentElement elem) {
        mDocElement = elem;
    }

    /**
     * True when the element shown is not part of the document (generated markup), so that the
     * view is mapped to a document element.
     */
    public boolean isMappedElem() {
        return !mElement.isAdopted();
    }

    /**
     * True when the view is mapped to a document element that its element is not a copy of
     * (another element type or tag).
     */
    public boolean isMappedToDifferentElem() {
        // A view that is not mapped, or that shows its document element itself, never counts as
        // mapped to a different element.
        if (!isMappedElem() || mDocElement == mElement) {
            return false;
        }
        int type = mElement.getType();
        if (type != mDocElement.getType()) {
            return true;
        }
        // Elements of the same type differ only when both are tags with different tag names: a
        // generated span mapped to a document span is not different, while one mapped to a div is.
        return type == DocumentElement.TAG_ELEMENT && !mElement.getTagDefinition().getName()
            .equals(mDocElement.getTagDefinition().getName());
    }

    public ElemView getParent() {
        return mParent;
    }

    protected void setParent(ContainerElemView parentView) {
        mParent = parentView;
    }

    public RootView getRootView() {
        // Climbs parent by parent; a view without a parent yields null here.
        return mParent != null ? mParent.getRootView() : null;
    }

    /**
     * Returns the outer box of the view, margins included.
     */
    public abstract Rectangle getBox();

    /**
     * Paints the part of the view inside invalidShape. Views painted by their line do nothing.
     */
    public void paint(Shape invalidShape, Graphics g) {
    }

    public Cursor getCursor(int x, int y) {
        return Cursor.getDefaultCursor();
    }

    public void handleMouseEvent(MouseEvent mouseEvent) {
    }

    public void addContextMenuItems(JPopupMenu menu) {
    }

    /**
     * Called when the attributes of the element have changed.
     */
    public void elementAttributesModified() {
    }

    public void repaint() {
        RootView rootView = getRootView();
        if (rootView == null) {
            return;
        }
        // Repaints only the view's box in the flow pane's content component, and does nothing for
        // a view not yet attached to a root.
        JComponent component = rootView.getFlowPane().getContentComponent();
        component.repaint(getBox());
    }

    /**
     * Sets the left and right margins, border widths and paddings of the insets from the CSS
     * style of the element.
     *
     * @param containingBox the box that percentages are relative to; null, or absoluteOnly,
     *        counts percentages as 0.
     */
    public void getHorizontalInsets(ViewInsets insets, Rectangle containingBox,
                                    boolean absoluteOnly) {
        // The current values go in first, so a side the style does not set keeps whatever the
        // caller put in the insets; the array order, margins then paddings then borders, matches
        // getInsets.
        short[] s = {insets.mMarginLeft, insets.mMarginRight, insets.mPaddingLeft,
                     insets.mPaddingRight, insets.mBorderLeft, insets.mBorderRight};
        getInsets(s, true, containingBox, absoluteOnly);
        insets.mMarginLeft = s[0];
        insets.mMarginRight = s[1];
        insets.mPaddingLeft = s[2];
        insets.mPaddingRight = s[3];
        insets.mBorderLeft = s[4];
        insets.mBorderRight = s[5];
    }

    /**
     * Same as getHorizontalInsets for the top and bottom insets. Percentages are relative to the
     * width of the containing box, as in CSS.
     */
    public void getVerticalInsets(ViewInsets insets, Rectangle containingBox,
                                  boolean absoluteOnly) {
        short[] s = {insets.mMarginTop, insets.mMarginBottom, insets.mPaddingTop,
                     insets.mPaddingBottom, insets.mBorderTop, insets.mBorderBottom};
        // The horizontal flag only chooses which sides are read; the percentage base stays
        // containingBox.width.
        getInsets(s, false, containingBox, absoluteOnly);
        insets.mMarginTop = s[0];
        insets.mMarginBottom = s[1];
        insets.mPaddingTop = s[2];
        insets.mPaddingBottom = s[3];
        insets.mBorderTop = s[4];
        insets.mBorderBottom = s[5];
    }

    /**
     * The margins, paddings and border widths of two opposite sides (left and right, or top and
     * bottom) into s, in that order; a value the style does not set stays as it is in s.
     */
    private void getInsets(short[] s, boolean horizontal, Rectangle containingBox,
                           boolean absoluteOnly) {
        CssStyle style = mElement.getCssStyle();
        if (style == null) {
            return;
        }
        // -1 tells toPixels to count percentages as 0; otherwise a margin-left of 10% in a box 300
        // wide gives 30 pixels.
        int base = (containingBox == null || absoluteOnly) ? -1 : containingBox.width;
        FourSidesLengthValue v = style.getMargin();
        if (v != null) {
            s[0] = toPixels(horizontal ? v.getLeftLength() : v.getTopLength(), base);
            s[1] = toPixels(horizontal ? v.getRightLength() : v.getBottomLength(), base);
        }
        v = style.getPadding();
        if (v != null) {
            s[2] = toPixels(horizontal ? v.getLeftLength() : v.getTopLength(), base);
            s[3] = toPixels(horizontal ? v.getRightLength() : v.getBottomLength(), base);
        }
        BorderStyleValue bs = style.getBorderStyle();
        // Border widths are written only when the style has a border style; otherwise s[4] and
        // s[5] keep the caller's values.
        if (bs != null) {
            v = style.getBorderWidth();
            s[4] = borderWidth(horizontal ? bs.getLeftStyle() : bs.getTopStyle(),
                               v == null ? null : horizontal ? v.getLeftLength() : v.getTopLength());
            s[5] = borderWidth(horizontal ? bs.getRightStyle() : bs.getBottomStyle(),
                               v == null ? null : horizontal ? v.getRightLength() : v.getBottomLength());
        }
    }

    /**
     * A side without a style has no border; a styled side without a width is "medium" (4 pixels,
     * as css.internal.BorderWidthSideValue has it).
     */
    private static short borderWidth(int style, LengthValue width) {
        if (style == BorderStyleValue.NONE || style == BorderStyleValue.HIDDEN) {
            return 0;
        }
        // A width that cannot be computed gives 0 through toPixels.
        return width == null ? MEDIUM_BORDER_WIDTH : toPixels(width, -1);
    }

    /**
     * @param base the length a percentage applies to, -1 to count percentages as 0.
     */
    private static short toPixels(LengthValue lv, int base) {
        if (lv == null) {
            return 0;
        }
        if (lv.getUnit() == LengthUnit.PERCENTAGE) {
            // A percentage takes the specified length of the base, and the cast truncates: 15% of
            // 250 is 37.5, giving 37.
            return base < 0 ? 0 : (short)(base*lv.getSpecifiedLength()/100.0f);
        }
        int length = lv.getComputedLength();
        // A length that cannot be computed counts as 0.
        return length == LengthValue.INVALID_VALUE ? 0 : (short)length;
    }

    private static final short MEDIUM_BORDER_WIDTH = 4;

    private DocumentElement mElement;

    private DocumentElement mDocElement;

    private ContainerElemView mParent;
}
