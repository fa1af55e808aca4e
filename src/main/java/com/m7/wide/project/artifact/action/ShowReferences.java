/*
 * Opens the artifact dependency viewer for exactly one artifact or file item, resolving a file to
 * its artifact through the project's retriever and then selecting that artifact in the viewer, the
 * same steps the dependencies action takes.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IArtifactDependencyViewer;

public class ShowReferences extends ArtifactAction
{
    public ShowReferences (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        // Enabling only checks the item kind; the artifact is resolved later, in run.
        setEnabled(items.length == 1 && (items[0].isArtifact() || items[0].isFile()));
    }

    public void run (ArtifactItem[] items)
    {
        if(items.length == 1 && (items[0].isArtifact() || items[0].isFile()))
        {
            IArtifact artifact = null;
            if(items[0].isArtifact())
            {
                artifact = items[0].getArtifact();
            }
            else if(items[0].isFile())
            {
                IArtifactRetriever retriever = items[0].getProject().getArtifactRetriever();
                try
                {
                    artifact = retriever.getFileArtifact(items[0].getFile());
                }
                catch (ArtifactException e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(e);
                }
            }

            // If retrieval threw, the logged failure leaves artifact null and no viewer is
            // created.
            if(artifact != null)
            {
                IArtifactDependencyViewer viewer = WideEnv.getEnv().createArtifactDependencyViewer();
                viewer.setVisible();
                viewer.select(artifact);
            }
        }
    }
}
