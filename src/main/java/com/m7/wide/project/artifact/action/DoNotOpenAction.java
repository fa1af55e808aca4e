/*
 * Action whose computeState always disables it and whose run does nothing, whatever items are
 * given.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.project.artifact.ArtifactItem;

public class DoNotOpenAction extends ArtifactAction
{

    public DoNotOpenAction (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        setEnabled(false);
    }

    public void run (ArtifactItem[] item)
    {
    }
}
