/*
 * Opens editors for the selected items: an artifact opens at its location, a plain file opens
 * through a file URL, and directories are skipped. computeState enables the action when at least
 * one item passes the same tests that run applies.
 */
package com.m7.wide.project.artifact.action;

import com.m7.util.FileUtil;
import com.m7.wide.Location;
import com.m7.wide.WideEnv;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;

public class OpenAction extends ArtifactAction
{

    public OpenAction (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        ArtifactItem item;
        IArtifact artifact;
        boolean canOpen = false;
        // Stops at the first openable item; for example items [directory, file] give false, then
        // true, and the loop breaks with the action enabled.
        for (int i = 0; i < items.length; i++)
        {
            item = items[i];
            if(item.isArtifact())
            {
                artifact = item.getArtifact();
                // A null or missing artifact skips to the next item without changing canOpen.
                if(artifact == null || artifact.isMissing())
                    continue;
                canOpen = artifact.getLocation() != null;
            }
            else if(item.isFile())
            {
                canOpen = !item.getFile().isDirectory();
            }
            if(canOpen)
                break;
        }
        setEnabled(canOpen);
    }

    public void run (ArtifactItem[] items)
    {
        ArtifactItem item;
        IArtifact artifact;
        Location location;
        // Each qualifying item opens its own editor, so selecting three files opens three.
        for (int i = 0; i < items.length; i++)
        {
            item = items[i];
            if(item.isArtifact())
            {
                artifact = items[i].getArtifact();
                if(artifact != null && !artifact.isMissing())
                {
                    location = artifact.getLocation();
                    if(location != null)
                    {
                        WideEnv.getEnv().openEditor(location);
                    }
                }
            }
            else if(item.isFile() && !item.getFile().isDirectory())
            {
                WideEnv.getEnv().openEditor(new Location(FileUtil.getFileUrl(item.getFile())));
            }
        }
    }
}
