/*
 * A single-method listener; every kind of editor event arrives through handleEditorEvent.
 */
package com.m7.wide.doceditor;

import java.util.EventListener;

/**
 * Listens to the events of a document editor (activated, pane changed, variables changed, tag
 * libraries changed, closed).
 */
public interface DocEditorListener extends EventListener {

    public void handleEditorEvent(DocEditorEvent event);
}
