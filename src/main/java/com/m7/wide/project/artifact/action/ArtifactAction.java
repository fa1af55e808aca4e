/*
 * Base for actions over a selection of artifact items: the generic hooks cast their untyped
 * context to an item array and pass it to computeState or run, and two actions are equal when
 * their ids are equal.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.action.WideAction;
import com.m7.wide.project.artifact.ArtifactItem;

public abstract class ArtifactAction extends WideAction
{

    public ArtifactAction (String id, String name)
    {
        super(id, name);
        setEnabled(false);
    }

    public abstract void computeState (ArtifactItem[] items);

    public abstract void run (ArtifactItem[] items);

    /**
     * A context that is not an ArtifactItem array throws ClassCastException here.
     */
    protected void genericComputeState (Object contextObj)
    {
        computeState((ArtifactItem[]) contextObj);
    }

    protected void genericRun (Object contextObj)
    {
        run((ArtifactItem[]) contextObj);
    }


    public boolean equals (Object obj)
    {
        boolean eq = false;
        if(obj != null && (obj instanceof ArtifactAction))
        {
            eq = getId().equals(((ArtifactAction) obj).getId());
        }
        return eq;
    }

    public int hashCode ()
    {
        return getId().hashCode();
    }
}
