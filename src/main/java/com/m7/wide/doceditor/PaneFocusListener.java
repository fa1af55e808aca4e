/*
 * Receives one PaneFocusEvent when a pane gains the focus and another when it loses it.
 */
package com.m7.wide.doceditor;

import java.util.EventListener;

/**
 * Listens to the focus changes of a pane.
 */
public interface PaneFocusListener extends EventListener {

    public void focusGained(PaneFocusEvent event);

    public void focusLost(PaneFocusEvent event);
}
