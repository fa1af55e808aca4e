/*
 * Editor action that is enabled only while the pane reports its document out of sync, and when run
 * asks the pane to synchronize it.
 */
package com.m7.wide.jstudio.action.debug;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

public class SyncDocAction extends EditorAction {
    
    public SyncDocAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void computeState(EditorPane pane) {
        setEnabled(pane.isDocumentOutOfSync());
    }

    @Override
    public void run(EditorPane pane) {
        pane.syncDocument();
    }
}
