package com.m7.wide.tagedit;

import javax.swing.event.ChangeEvent;

/**
 * Callback for attribute editors, told when a value changes and when an editor gains focus.
 */
public interface AttrEditorListener {
    public void attrChanged(ChangeEvent e);
    public void attrFocusGained(AttrEditor ed);
}
