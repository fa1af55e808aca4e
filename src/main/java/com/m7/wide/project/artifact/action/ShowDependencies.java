/*
 * Opens the artifact dependency viewer with the single selected item's artifact selected in it,
 * resolving a file item through the project's retriever first. computeState enables it for one
 * artifact or file item without resolving anything, so run repeats that check and does nothing
 * when resolution fails.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IArtifactDependencyViewer;

public class ShowDependencies extends ArtifactAction
{
    public ShowDependencies (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        // Directories are not excluded here; whether one resolves to an artifact is left to run.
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
                // A retrieval failure is logged and leaves artifact null, so no viewer is created.
                try
                {
                    artifact = retriever.getFileArtifact(items[0].getFile());
                }
                catch (ArtifactException e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(e);
                }
            }

            if(artifact != null)
            {
                IArtifactDependencyViewer viewer = WideEnv.getEnv().createArtifactDependencyViewer();
                viewer.setVisible();
                viewer.select(artifact);
            }
        }
    }
}
