/*
 * Shows referers of one selected artifact, resolving a file item to its artifact through the
 * project's retriever. It follows the references action except that run passes the artifact as the
 * second argument of showArtifactReferences with the first null and the flag false, and
 * computeState also sets the action's image.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.resources.ResourceKeys;

public class ShowArtifactRefereresAction extends ArtifactAction
{

    public static final String ID = "m7.artifact.showreferers";


    public ShowArtifactRefereresAction (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        // An empty or multi-item selection disables the action without resolving anything.
        boolean enable = items.length == 1;
        IArtifact artifact = null;
        if(enable)
        {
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
        }
        // An artifact with no owner keeps the action disabled even when it was found.
        setEnabled(enable && artifact != null && artifact.getOwner() != null);
        // The image resource is looked up on every computeState call, whether or not the action
        // ends up enabled.
        setImageUrl(ResourceKeys.baseClass().getResource("showRefs.gif"));
    }


    public void run (ArtifactItem[] items)
    {
        // Relies on the last computeState for the selection; the item is resolved again here
        // rather than cached.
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
            WideEnv.getEnv().showArtifactReferences(null, artifact, false);
        }
    }
}
