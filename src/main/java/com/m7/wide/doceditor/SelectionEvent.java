/*
 * Holds the fields of one selection change, each filled through its setter after construction: the
 * range, the reason code, the replace event behind it and whether the caret sits at the range end.
 * A fresh event has a null range, reason 0, no replace event and the caret flag false.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;

import java.util.EventObject;

/**
 * Tells that the selection of a pane changed. The reason is 1 when a mouse gesture ended, 2
 * during a mouse gesture, 3 when a document replace moved the selection, 4 when the range was
 * set by the program. A pane may reuse one event, so listeners copy the range they keep.
 */
public class SelectionEvent extends EventObject {

    public SelectionEvent(Object source) {
        super(source);
    }

    public Range getRange() {
        return mRange;
    }

    public void setRange(Range range) {
        mRange = range;
    }

    public int getReason() {
        return mReason;
    }

    public void setReason(int reason) {
        mReason = reason;
    }

    /**
     * Returns the replace event that caused the change, or null.
     */
    public ReplaceEvent getReplaceEvent() {
        return mReplaceEvent;
    }

    public void setReplaceEvent(ReplaceEvent replaceEvent) {
        mReplaceEvent = replaceEvent;
    }

    public boolean isCaretAtRangeEnd() {
        return mIsCaretAtRangeEnd;
    }

    public void setCaretAtRangeEnd(boolean isCaretAtRangeEnd) {
        mIsCaretAtRangeEnd = isCaretAtRangeEnd;
    }

    /**
     * The range is stored and returned as the same object and is never copied here.
     */
    private Range mRange;

    private int mReason;

    private ReplaceEvent mReplaceEvent;

    private boolean mIsCaretAtRangeEnd;
}
