/*
 * Carries the pane whose focus changed as the event source, which getEditorPane casts back to
 * EditorPane.
 */
package com.m7.wide.doceditor;

import java.util.EventObject;

/**
 * Tells that a pane gained or lost the focus.
 */
public class PaneFocusEvent extends EventObject {

    public PaneFocusEvent(EditorPane pane) {
        super(pane);
    }

    public EditorPane getEditorPane() {
        return (EditorPane)getSource();
    }
}
