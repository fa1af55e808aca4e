package com.m7.swing;

import com.m7.wide.WideEnv;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A link label that runs an action: its text, icon, tooltip and enabled state come from the
 * action.
 */
public class ActionLabel extends LinkLabel
{
    private Action  mAction;

    private boolean  mRunBusy;

    public ActionLabel(Action  action)
    {
        super((String)action.getValue(Action.NAME), (Icon)action.getValue(Action.SMALL_ICON));

        mAction = action;
        setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
        setEnabled(action.isEnabled());
    }

    /**
     * Whether the action runs with the busy cursor of the host.
     */
    public void  setRunBusy(boolean  runBusy)
    {
        mRunBusy = runBusy;
    }

    protected void linkActivated()
    {
        final ActionEvent  event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
            (String)mAction.getValue(Action.ACTION_COMMAND_KEY));

        if (mRunBusy)
            {
            WideEnv.getEnv().runBusy(new Runnable()
                {
                public void run()
                    {
                    mAction.actionPerformed(event);
                    }
                });
            }
        else
            mAction.actionPerformed(event);
    }
}
