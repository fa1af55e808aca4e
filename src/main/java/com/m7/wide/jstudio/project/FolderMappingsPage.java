package com.m7.wide.jstudio.project;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.WebAppFolderMapper.MappingInfo;

import java.awt.BorderLayout;
import java.io.File;

/**
 * Wizard page for accepting folder mapping information for the new Nitrox project.
 */
public class FolderMappingsPage extends WizardPage
{
    private FolderMappingsPanel mMappingsPanel;
    private String mProjectName;
    private File mProjectFolder;

    public FolderMappingsPage()
    {
        super("NewProjectMappingPage");

        setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                 "newProject.mappingPage.title"));
        setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                       "newProject.mappingPage.desc"));
        setPageComplete(false);
    }

    /**
     * Valid only after entering has created the panel.
     */
    public MappingInfo[] getMappings()
    {
        assert(mMappingsPanel != null);
        return mMappingsPanel.getMappings();
    }

    /**
     * Must be called before the page is entered. Another folder or name drops the panel, so that
     * entering builds it again for them.
     */
    public void setInitialMappingsInfo(File projectFolder, String projectName)
    {
        if (mMappingsPanel != null && !(projectFolder.equals(mProjectFolder) && projectName.equals(mProjectName)))
        {
            remove(mMappingsPanel);
            mMappingsPanel = null;
        }
        mProjectFolder = projectFolder;
        mProjectName = projectName;
    }

    protected void createContents()
    {
        setLayout(new BorderLayout());
        setBorder(EMPTY_BORDER);
    }

    public void entering()
    {
        super.entering();

        // the panel is kept while the folder and name stay
        if (mMappingsPanel !=  null)
            return;

        // Built on first entry rather than in createContents, so values passed to
        // setInitialMappingsInfo are already in place.
        mMappingsPanel = new FolderMappingsPanel(mProjectFolder, mProjectName)
        {
            protected void setError(String error)
            {
               FolderMappingsPage.this.setError(error);
               // Any error blocks completion; a null error clears it and allows completion.
               FolderMappingsPage.this.setPageComplete(error == null);
            }

            protected void setWarning(String error)
            {
               FolderMappingsPage.this.setWarning(error);
               FolderMappingsPage.this.setPageComplete(true);  // not an error, want to show warning but enable Finish
            }
         };

        add(mMappingsPanel, BorderLayout.CENTER);

        // The panel is added after the page already exists, so layout is redone.
        invalidate();
        validate();
    }
}
