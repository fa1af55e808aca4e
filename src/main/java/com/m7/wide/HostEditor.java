/*
 * The calls a document editor makes on its host editor part: pane switching, dirty flag, saving
 * with optional confirmation, action sync and focus.
 */
package com.m7.wide;

/**
 * The host side (an IDE editor part) of a document editor.
 */
public interface HostEditor {

    public void activatePane(int paneIndex);

    public boolean isDirty();

    public void makeDirty(boolean dirty);

    public void save(boolean confirm);

    /**
     * Updates the host's actions (menus, tool bars) from the editor's action states.
     */
    public void syncActions();

    public void requestFocus();
}
