/*
 * Forwards activation of one editor to its handleActivation, whether the editor part itself is
 * activated or its window regains focus while it is the page's active editor. stopListening and
 * resumeListening bracket the editor's own writes, so those do not look like outside changes; all
 * other part and shell events are ignored.
 */
package com.m7.wide.eclipse.jstudio;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Tells the editor when it is activated, as a part or with its window, so it
 * can check its file for outside changes. Paused while the editor writes the
 * file itself.
 */
public class EditorActivationListener implements IPartListener, ShellListener {
    private DynamicMultiPageEditor mEditor;
    /**
     * Starts true; while false, both activation paths do nothing.
     */
    private boolean mIsListening = true;

    public EditorActivationListener(DynamicMultiPageEditor editor) {
        mEditor = editor;
    }

    public void stopListening() {
        mIsListening = false;
    }

    public void resumeListening() {
        mIsListening = true;
    }

    public void partActivated(IWorkbenchPart part) {
        if (mIsListening && part == mEditor) {
            mEditor.handleActivation();
        }
    }

    public void shellActivated(ShellEvent e) {
        // A window can be activated for any of its editors, so only the one active in the page
        // counts; getSite is null before the editor is initialised.
        if (mIsListening && mEditor.getSite() != null
                && mEditor.getSite().getPage().getActiveEditor() == mEditor) {
            mEditor.handleActivation();
        }
    }

    public void partBroughtToTop(IWorkbenchPart part) {
    }

    public void partClosed(IWorkbenchPart part) {
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
    }

    public void shellClosed(ShellEvent e) {
    }

    public void shellDeactivated(ShellEvent e) {
    }

    public void shellDeiconified(ShellEvent e) {
    }

    public void shellIconified(ShellEvent e) {
    }
}
