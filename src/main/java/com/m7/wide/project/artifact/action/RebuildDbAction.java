/*
 * Asks the user whether to rebuild a project's artifact database and, on a yes answer, runs a
 * ProjectArtifactBuilder for that project. The instance methods accept only a single selected
 * project artifact, turn its URL into a folder and hand off to the static run, which can also be
 * called with a folder directly.
 */
package com.m7.wide.project.artifact.action;

import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.project.ProjectArtifactBuilder;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.resources.ResourceKeys;

import java.io.File;

public class RebuildDbAction extends ArtifactAction
{

    public RebuildDbAction (String id, String name)
    {
        super(id, name);
    }

    public void computeState (ArtifactItem[] items)
    {
        setEnabled(canRun(items));
    }

    /**
     * Used by both computeState and run, so run checks the selection itself and ignores anything
     * but exactly one project artifact.
     */
    private boolean canRun (ArtifactItem[] items)
    {
        return (items != null &&
            items.length == 1 &&
            items[0].isArtifact() &&
            items[0].getArtifact() instanceof ProjectArtifact);
    }

    public void run (ArtifactItem[] items)
    {
        if(canRun(items))
        {
            File projectFolder = UrlUtil.getUrlFile(((ProjectArtifact) items[0].getArtifact()).getFullPathUrl());
            run(projectFolder);
        }

    }

    public static void run (File projectFolder)
    {
        WebProject project = ProjectManager.getProjectManager().getProject(projectFolder);
        // The folder must already map to a project in the manager; the assert checks this only
        // when assertions are enabled.
        assert (project != null);
        String msg = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "error.rebuild.db",
            project.getProjectName());
        MessageDialog dlg = new MessageDialog(MessageDialog.INFORMATION, MessageDialog.YES_NO, msg);
        // rebuild only when the user confirms the dialog
        if(dlg.interact() == MessageDialog.YES_RESULT)
        {
            final ProjectArtifactBuilder builder = new ProjectArtifactBuilder(project);
            builder.build();
        }
    }
}
