/*
 * Receives the SelectionEvent a pane fires each time its selection changes.
 */
package com.m7.wide.doceditor;

import java.util.EventListener;

/**
 * Listens to the selection changes of a pane.
 */
public interface SelectionListener extends EventListener {

    public void selectionChanged(SelectionEvent event);
}
