/*
 * Lets the user create or edit one mapping from a project folder to a web-app URI in a wizard
 * dialog. edit clones the given mapping, removes the edited entry from the list used for conflict
 * checks, and runs an EditorPage whose createContents builds the controls. Browsing for a folder
 * and typing a URI change the clone and rerun checkPageComplete, which rejects a folder already
 * mapped or nested with another mapping and keeps the page incomplete until both values are set.
 * edit must set mMapping and mEditorPage before the dialog builds the page, because the controls
 * and checks read both.
 */
package com.m7.wide.jstudio.project;

import com.m7.swing.GridPanel;
import com.m7.swing.wizard.WizardDialog;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.util.TextFieldListener;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.WebAppFolderMapper.MappingInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class FolderMappingEditor
{
    private String                     mProjectName;
    private List                       mCurrMappings;  // List<MappingInfo> with current mappings
    private MappingInfo                mMapping;       // mapping being edited
    /**
     * True when the mapping to edit has no project name yet.
     */
    private boolean                    mIsNew;
    private EditorPage                 mEditorPage;    // Wizard page containing input fields

    private JTextField                 mFolderField;
    private JButton                    mFolderButton;
    private JComboBox                  mWebAppURICombo;


    /**
     * The list is kept by reference; it is copied only when an existing mapping is edited.
     */
    public FolderMappingEditor(List currMappings, String thisProjName)
    {       
        mCurrMappings  = currMappings;
        mProjectName   = thisProjName;
    }

    public MappingInfo edit(MappingInfo mappingToEdit)
    {
        // All edits go to the clone, which is what edit returns.
        mMapping = (MappingInfo)mappingToEdit.clone();
        mIsNew = (mappingToEdit.getProjectName() == null);
        
        if (!mIsNew)
        {
            // Copied before removing the edited mapping, so the caller's list is untouched. The
            // removal stops checkPageComplete from reporting the mapping as conflicting with
            // itself; only the first equal entry is removed.
            mCurrMappings = new ArrayList(mCurrMappings);
            for (Iterator iter = mCurrMappings.iterator(); iter.hasNext(); )
            {
                MappingInfo mapping = (MappingInfo)iter.next();
                if (mapping.equals(mappingToEdit))
                {
                    iter.remove();
                    break;
                }
            }
        }
        else if (mCurrMappings.isEmpty())
        {
            // if it's a new mapping first default uri to "/" to make it easier
            // for user to setup initial mapping
            mMapping.setWebAppUri("/");
        }

        String rsrcKey = (mIsNew)? "folderMappings.newMapping" : "folderMappings.editMapping";
        String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), rsrcKey);

        mEditorPage = new EditorPage(title);
        // Returns null when interact returns false; otherwise the edited clone.
        if (!WizardDialog.interact(mEditorPage, title))
            return null;

        return mMapping;
    }

    private void createControls()
    {
        // Folder field and associated button

        mFolderField = new JTextField();
        // Read-only: the folder changes only through the browse button.
        mFolderField.setText(mMapping.getFolderDisplayStr());
        mFolderField.setEditable(false);

        mFolderButton = new JButton(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "browseLabel"));
        mFolderButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    browseFolder();
                }
            });

        // Web App URI combo box

        mWebAppURICombo = new JComboBox(new String[] { "/", "/WEB-INF" });
        // Editable, so any URI can be typed besides the two offered.
        mWebAppURICombo.setEditable(true);
        mWebAppURICombo.setSelectedItem(mMapping.getWebAppUri());
        SwingUtil.addEditableComboListener(mWebAppURICombo,
            new TextFieldListener()
            {
                public void textChanged(String text)
                {
                    // Empty text is stored as null, which makes the page incomplete.
                    mMapping.setWebAppUri(StringUtil.nullIfEmpty(text));
                    checkPageComplete();
                }
            });

        // Sets the error and completeness for the starting values; mEditorPage already exists
        // because this runs from its createContents.
        checkPageComplete();
    }

    private void browseFolder()
    {
        List projectFolders = WideEnv.getEnv().getHostProjectMgr().getOpenProjectsLocation();
        // The locations of open projects are passed to the folder chooser as file URLs.
        URL[] urls = new URL[projectFolders.size()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = FileUtil.getFileUrl((File)projectFolders.get(i));

        File selFolder = mMapping.getFolder();
        // The chooser opens on the current folder, or on this project's folder when none is set
        // yet.
        if (selFolder == null)
            selFolder = WideEnv.getEnv().getHostProjectMgr().getProjectFolder(mProjectName);

        File newFolder = WideEnv.getEnv().getDialogManager().chooseFolder(selFolder, urls, null);
        if (newFolder == null)
            return;

        File projectFolder = WideEnv.getEnv().getHostProjectMgr().getProjectFolder(newFolder);
        // The chosen folder must lie inside an open project.
        assert(projectFolder != null);
        String projectName = WideEnv.getEnv().getHostProjectMgr().getProjectName(projectFolder);
        mMapping.setProjectName(projectName);

        // Choosing the project folder itself stores "./"; a subfolder stores the path
        // FileUtil.getRelative gives from the project folder.
        String projectUri = (projectFolder.equals(newFolder))?
            "./" : FileUtil.getRelative(projectFolder, newFolder);
        mMapping.setProjectUri(projectUri);

        mFolderField.setText(mMapping.getFolderDisplayStr());
        checkPageComplete();
    }

    private void checkPageComplete()
    {
        String  error = null;
        boolean valid = true;

        File folder = mMapping.getFolder();

        // The loop stops at the first conflict. With an existing mapping for the web folder inside
        // the app project, picking that same folder gives the "exists" message, while picking the
        // app project folder or a folder below web gives the "overlaps" message.
        if (folder != null)
        {
            for (Iterator iter = mCurrMappings.iterator(); iter.hasNext(); )
            {
                MappingInfo mi = (MappingInfo)iter.next();
                if (folder.equals(mi.getFolder()))
                {
                    error = NitroxResourceUtil.getInstance().getMessage(
                                ResourceKeys.actionsBaseName(),
                                "folderMappings.mappingExists",
                                mMapping.getFolderDisplayStr());
                    break;
                }

                if (FileUtil.isParentFile(folder, mi.getFolder()) ||
                    FileUtil.isParentFile(mi.getFolder(), folder))
                {
                    error = NitroxResourceUtil.getInstance().getMessage(
                                ResourceKeys.actionsBaseName(),
                                "folderMappings.folderOverlaps",
                                mMapping.getFolderDisplayStr(),
                                mi.getFolderDisplayStr());
                    break;
                }
            }

            // A missing URI only counts once the folder is set and free of conflicts; it marks the
            // page incomplete without an error message.
            if (error == null && mMapping.getWebAppUri() == null)
                valid = false;
        }
        else
        {
            valid = false;
        }

        mEditorPage.setError(error);
        // Complete only when a folder is set, no mapping conflicts and the URI is non-null.
        mEditorPage.setPageComplete (valid && error == null);
    }

    /* -- helper classes -- */

    private class EditorPage extends WizardPage
    {
        public EditorPage(String title)
        {
            setTitle(title);
            setDescription(NitroxResourceUtil.getInstance()
                            .getMessage(ResourceKeys.actionsBaseName(), "folderMappings.mappingEditorDesc"));
            // Incomplete until createControls runs the first check.
            setPageComplete(false);
        }

        protected void createContents()
        {
            setLayout(new BorderLayout());
            setBorder(EMPTY_BORDER);

            final byte COUNT_COLUMNS = 3;
            GridPanel panel = new GridPanel(COUNT_COLUMNS);

            // The controls are created here, so they exist only once the page builds its contents.
            createControls();    // creates the field/button fields to show in panel...

            panel.add(new JLabel(NitroxResourceUtil.getInstance()
                                  .getMessage(ResourceKeys.actionsBaseName(), "folderMappings.folderLabel")));
            panel.add(mFolderField, 1, 0, 0, 1.0, 0.0);
            panel.add(mFolderButton);

            panel.add(new JLabel(NitroxResourceUtil.getInstance()
                                  .getMessage(ResourceKeys.actionsBaseName(), "folderMappings.uriLabel")));
            panel.add(mWebAppURICombo, 2);

            add(panel, BorderLayout.NORTH);
        }

        public Dimension getPreferredSize()
        {
            // Fixed preferred size of 480 by 150.
            return new Dimension(480, 150);
        }
    }
}
