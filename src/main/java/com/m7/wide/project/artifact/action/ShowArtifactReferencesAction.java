/*
 * Shows references for one selected artifact, where a file item is first resolved to its artifact
 * through the project's artifact retriever. computeState and run both do that resolution;
 * computeState enables the action only for a single item whose resolved artifact has an owner, and
 * run does nothing unless the action is enabled.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;

public class ShowArtifactReferencesAction extends ArtifactAction
{

    /**
     * Identifier constant; the constructor still takes its id from the caller.
     */
    public static final String ID = "m7.artifact.showreferences";

    public ShowArtifactReferencesAction (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        boolean enable = items.length == 1;
        IArtifact artifact = null;
        if(enable)
        {
            if(items[0].isFile())
            {
                IArtifactRetriever retr = items[0].getProject().getArtifactRetriever();
                // Without a retriever, or when retrieval throws, the artifact stays null and the
                // action is disabled; the exception is only logged.
                if(retr != null)
                {
                    try
                    {
                        artifact = retr.getFileArtifact(items[0].getFile());
                    }
                    catch (ArtifactException e)
                    {
                        LogMgr.getUnhandledExceptionLogger().error(e);
                    }
                }
            }
            else
            {
                artifact = items[0].getArtifact();
            }
        }
        setEnabled(enable && artifact != null && artifact.getOwner() != null);
    }

    public void run (ArtifactItem[] items)
    {
        if(isEnabled())
        {
            IArtifact artifact = null;
            if(items[0].isFile())
            {
                IArtifactRetriever retr = items[0].getProject().getArtifactRetriever();
                if(retr != null)
                {
                    try
                    {
                        artifact = retr.getFileArtifact(items[0].getFile());
                    }
                    catch (ArtifactException e)
                    {
                        LogMgr.getUnhandledExceptionLogger().error(e);
                    }
                }
            }
            else
            {
                artifact = items[0].getArtifact();
            }
            // The artifact goes in the first argument with null second and the flag true; the
            // referers action uses the reverse arrangement.
            WideEnv.getEnv().showArtifactReferences(artifact, null, true);
        }
    }

}
