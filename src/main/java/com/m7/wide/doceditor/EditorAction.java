/*
 * Adapts the generic WideAction hooks to editor panes: genericComputeState and genericRun cast the
 * context object to EditorPane and call the typed methods, so any other object throws
 * ClassCastException.
 */
package com.m7.wide.doceditor;

import com.m7.wide.action.WideAction;

/**
 * An action run on an editor pane. The context object of the generic calls is the pane.
 */
public abstract class EditorAction extends WideAction {

    public EditorAction(String id, String name) {
        super(id, name);
    }

    /**
     * Sets the enabled (and checked) state of the action for the pane.
     */
    public abstract void computeState(EditorPane pane);

    public abstract void run(EditorPane pane);

    protected void genericComputeState(Object contextObj) {
        computeState((EditorPane)contextObj);
    }

    protected void genericRun(Object contextObj) {
        run((EditorPane)contextObj);
    }
}
