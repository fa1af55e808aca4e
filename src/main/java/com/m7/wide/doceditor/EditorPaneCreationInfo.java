/*
 * A holder used when building a multi-pane editor; both values are fixed at construction and only
 * read back.
 */
package com.m7.wide.doceditor;

/**
 * Describes one pane of a multi-pane editor: the pane, and whether it is shown together with the
 * source pane in a compound pane.
 */
public class EditorPaneCreationInfo {

    public EditorPaneCreationInfo(EditorPane pane, boolean isCompound) {
        mPane = pane;
        mIsCompound = isCompound;
    }

    public EditorPane getPane() {
        return mPane;
    }

    public boolean isCompound() {
        return mIsCompound;
    }

    private EditorPane mPane;

    private boolean mIsCompound;
}
