/*
 * Swing action bound to one artifact at construction, with a localized name and a dependency icon
 * from the artifact resources; performing it opens the artifact dependency viewer and selects that
 * artifact.
 */
package com.m7.wide.project.artifact.action;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IArtifactDependencyViewer;
import com.m7.wide.project.artifact.resources.ResourceKeys;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowDependenciesSwingAction extends AbstractAction
{
    private IArtifact mArtifact;

    public ShowDependenciesSwingAction (IArtifact artifact)
    {
        super(CoreResourceUtil.getInstance()
            .getMessage(ResourceKeys.baseName(), "artifact.show.dependencies.action.name"));
        putValue(Action.SMALL_ICON,
            new ImageIcon(ImageCache.getImage(null, "dependency.gif", ResourceKeys.baseClass())));
        mArtifact = artifact;
        // A null artifact leaves the action disabled, and actionPerformed checks again in case it
        // is fired anyway.
        setEnabled(mArtifact != null);
    }

    public void actionPerformed (ActionEvent e)
    {
        if(mArtifact != null)
        {
            IArtifactDependencyViewer viewer = WideEnv.getEnv().createArtifactDependencyViewer();
            // When the environment returns no viewer the action does nothing.
            if(viewer != null)
            {
                viewer.setVisible();
                viewer.select(mArtifact);
            }
        }
    }
}
