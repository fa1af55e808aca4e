/*
 * Receives OutlookBarSelectionEvents; JOutlookBar both implements this and notifies registered
 * ones.
 */
package com.m7.swing.outlookbar;

import java.util.EventListener;

public interface OutlookBarSelectionListener extends EventListener {

    void valueChanged(OutlookBarSelectionEvent event);
}
