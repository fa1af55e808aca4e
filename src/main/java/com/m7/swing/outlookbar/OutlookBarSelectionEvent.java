/*
 * Carries an item and a help flag, both fixed at construction, to OutlookBarSelectionListener
 * callbacks; JOutlookBar relays these events unchanged.
 */
package com.m7.swing.outlookbar;

import java.util.EventObject;

public class OutlookBarSelectionEvent extends EventObject {

    private Object mItem;

    private boolean mHelp;

    public OutlookBarSelectionEvent(Object source, Object item, boolean help) {
        super(source);
        mItem = item;
        mHelp = help;
    }

    public Object getItem() {
        return mItem;
    }

    public boolean isHelp() {
        return mHelp;
    }

}
