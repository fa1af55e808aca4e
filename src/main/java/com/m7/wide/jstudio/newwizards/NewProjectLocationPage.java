/*
 * Collects the new project's name and directory, plus compiler compliance and context root for
 * EXISTING_SOURCE projects, and checks them against the wizard's NewProjectController.
 * createContents builds the controls for the creation kind current at that time, and initControls
 * wires the name listener and the browse button. Each time the page is entered, entering resets
 * the fields if the creation kind or example URL changed, then usually calls syncDefaultDir. The
 * flag mIsDefaultDir decides whether the directory follows the typed name or stays where browsing
 * put it. Every path ends in validatePage, which alone marks the page complete.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.SwingDataObject;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.SpringTableHelper;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard page where the project location (name + directory) is chosen.
 * 
 */
class NewProjectLocationPage extends WizardPage {
    private JTextField   mProjectNameField;
    private JTextField   mProjectDirField;
    private JButton      mBrowseButton;
    /**
     * Created only for EXISTING_SOURCE projects, so it stays null for other kinds; getContextRoot
     * then falls back to EMPTY_CONTEXT_ROOT.
     */
    private JTextField   mContextRootField;
    private JComboBox    mCompilerComplianceCombo;
    
    // true, if mProjectDirField contains the default value.
    private boolean mIsDefaultDir;
    
    // info about last state, used to optimize texts when the creation kind changes.
    private ProjectCreationKindState mCurrCreationState;
    
    /**
     * Serves as the initial context root text and as the result whenever the field is absent or
     * blank.
     */
    private static final String EMPTY_CONTEXT_ROOT = "/";
    
    public NewProjectLocationPage() {
        super("NewProjectLocationPage");
        
        setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                             "newProject.locationPage.title"));
        // The page stays incomplete until validatePage accepts a name and a directory.
        setPageComplete(false);
    }
    
    /**
     * Returns the name of the project to be created.
     */
    public String getProjectName() {
        String name = mProjectNameField.getText();
        if (name != null) 
            name = name.trim();
        // A name of only spaces, e.g. "   ", trims to "" and becomes null, so validatePage treats
        // it as missing.
        if (name != null && name.length() == 0)
            name = null;
        return name;
    }
    
    /**
     * Returns the context root of the project to be created.
     */
    public String getContextRoot() {
        if (mContextRootField == null)
            return EMPTY_CONTEXT_ROOT;
        String name = mContextRootField.getText();
        if (name != null) 
            name = name.trim();
        if (name != null && name.length() == 0)
            name = null;
        // Blank or absent input yields "/", so callers never receive null or an empty string.
        if (name == null)
            name = EMPTY_CONTEXT_ROOT;
        return name;
    }

    /**
     * Returns the directory at which the project is to be created.
     */
    public File getProjectDirectory() {
        // The field is read-only, so its text comes only from browseProjectDir, syncDefaultDir or
        // the clearing in entering; empty text means no directory chosen yet.
        String dirStr = mProjectDirField.getText();
        if (dirStr == null || dirStr.length() == 0)
            return null;
        return new File(dirStr);
    }
    
    /**
     * Returns the compiler compliance of the new project to be created
     * as a string.
     */
    public String getCompilerComliance() {
        // Returns the data of the selected SwingDataObject, whose default selection is set in
        // createContents.
        SwingDataObject sdo = (SwingDataObject) mCompilerComplianceCombo.getSelectedItem();
        return (String) sdo.getData();
    }
    
    private NewProjectWizard getProjectWizard() {
        return (NewProjectWizard) getWizard();
    }
    
    private NewProjectController getController() {
        return getProjectWizard().getController();
    }
    
    private void syncDesc() {
        NewProjectWizard wizard = getProjectWizard();
        
        int kind = wizard.getProjectCreationKind();
        
        String descKey;
        String arg = null;
        // Any kind other than EXISTING_SOURCE is treated as EXAMPLE when assertions are off.
        if (kind == NewProjectWizard.EXISTING_SOURCE) {
            descKey = "newProject.locationPage.existingAppDesc";
        } else {
            assert(kind == NewProjectWizard.EXAMPLE);
            descKey = "newProject.locationPage.sampleAppDesc";
            arg = wizard.getExampleDisplayName();
        }
        
        String desc;
        // A null display name falls back to the message form without an argument.
        if (arg == null) {
            desc = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                               descKey);
        } else {
            desc = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                               descKey, arg);
        }
        setDescription(desc);
    }
    
    /**
     * Checks the validity of the page and returns true if there is no errors.
     * Calls setError().
     */
    private boolean validatePage() {
        // Checks run in order: missing name or directory, a name the controller already knows, the
        // controller's location check, and finally a non-empty target directory. Only the last is
        // a warning that still lets the page complete.
        String error = null;
        
        String projectName = getProjectName();
        File   projectDir  = getProjectDirectory();
        
        boolean isWarning = false;
        if (projectName == null || projectDir == null) {
            // Missing input shows the plain description instead of an error and blocks completion.
            syncDesc();
            setPageComplete(false);
            return false;
        } else if (getController().projectExists(projectName)) {
            error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                                "newProject.locationPage.projectExists");
        } else {
        
            error = getController().validateProjectLocation(projectName, projectDir);
            
            if (error == null) {
                // By default we want to warn the user if the project dir is not 
                // empty. Not *a* stop.
                if (getProjectWizard().getProjectCreationKind() != NewProjectWizard.EXISTING_SOURCE) {
                    // list() returns null for a directory that does not exist yet, so a new
                    // directory passes without a warning.
                    String[] files = projectDir.list();
                    if (files != null && files.length != 0) {
                        error = NitroxResourceUtil.getInstance().getMessage(
                                ResourceKeys.actionsBaseName(),
                                "newProject.locationPage.dirNotEmpty");
                        isWarning = true;
                    }
                }
            }
        }
        
        // A real error blocks completion; a warning is shown but falls through to
        // setPageComplete(true).
        if (error != null) {
            if (!isWarning) {
                // This is a real error.
                setMessage(error, 3);
                setPageComplete(false);
                return false;
            } else {
                // Warning.
                setMessage(error, 2);
            }
        } else {
            setError(null);
        }
        
        setPageComplete(true);
        return true;
    }
    
    private void initControls() {
        // The directory can change only through code, so no listener on this field is needed.
        mProjectDirField.setEditable(false);
        
        addProjectNameListener();
        
        mBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseProjectDir();
            }
        });
        
        if (mContextRootField != null) {
            mContextRootField.setText(EMPTY_CONTEXT_ROOT);
        }
    }
    
    /**
     * While the directory follows the name, syncDefaultDir rebuilds it and revalidates; otherwise
     * only validation runs.
     */
    private void projectNameChanged() {
        if (mIsDefaultDir)
            syncDefaultDir();
        else
            validatePage();
    }
    
    private void addProjectNameListener() {
        mProjectNameField.getDocument().addDocumentListener(new DocumentListener() {
             public void insertUpdate(DocumentEvent e) {
                projectNameChanged();
            }
            public void removeUpdate(DocumentEvent e) {
                projectNameChanged();
            }
            // changedUpdate reports attribute changes, not text edits, so it is ignored.
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }
    
    private void browseProjectDir() {
        File dir = WideEnv.getEnv().getDialogManager().chooseFolder(getProjectDirectory(),
                                                                    null, /* title */null);
        // A cancelled chooser leaves the fields and the validation state unchanged.
        if (dir == null) {
            return; // cancelled
        }
        mProjectDirField.setText(dir.getPath());
        // The flag must be cleared before the name is set below; otherwise the name listener would
        // call syncDefaultDir and overwrite the chosen folder.
        mIsDefaultDir = false;
        
        // The project name is taken from the folder name and made unique; setting the text also
        // fires the listener, which revalidates.
        String projName = nonExistingProjectName(dir.getName());
        mProjectNameField.setText(projName);
        validatePage();
    }
    
    private void syncDefaultDir() {
        // With name "shop" and default directory D, the field becomes D/shop; without a name it is
        // D itself.
        File defaultDir = getController().getNewProjectDefaultDirectory();
        String projectName = getProjectName();
        if (projectName != null) {
            defaultDir = new File(defaultDir, projectName);
        }
        mProjectDirField.setText(defaultDir.getPath());
        // Name edits now keep the directory in step with the name until the user browses.
        mIsDefaultDir = true;
        validatePage();
    }
    
    private String nonExistingProjectName(String projectName) {
        // Suffixes start at 2: if "demo" and "demo-2" exist, the result is "demo-3". The loop ends
        // only when the controller reports a free name.
        int i = 2;
        String result = projectName;
        while (getController().projectExists(result)) {
            result = projectName + '-' + (i++);
        }
        return result;
    }
    
    @Override
    protected void createContents() {
        setLayout(new BorderLayout());
        setBorder(EMPTY_BORDER);
        
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        SpringTableHelper tableHelper = new SpringTableHelper(panel);

        mProjectDirField = new JTextField(25);
        mBrowseButton = new JButton(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                                                "browseLabel"));
        panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                                         "newProject.locationPage.directory")));
        panel.add(mProjectDirField);
        panel.add(mBrowseButton);
        tableHelper.addRow(3);
        
        mProjectNameField = new JTextField(25);
        panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                                         "newProject.locationPage.projectName")));
        panel.add(mProjectNameField);
        tableHelper.addRow(2);
        
        // The creation kind is read once here, so the extra compliance and context-root rows exist
        // only if the page is first built for EXISTING_SOURCE.
        if (getProjectWizard().getProjectCreationKind() == NewProjectWizard.EXISTING_SOURCE) {
            SwingDataObject DEFAULT_COMPLIANCE = new SwingDataObject("1.5", "5.0");
            SwingDataObject[] comboObjects = {
                    new SwingDataObject("1.3"),
                    new SwingDataObject("1.4"),
                    DEFAULT_COMPLIANCE,
                    new SwingDataObject("1.6", "6.0")
            };
            mCompilerComplianceCombo = new JComboBox(comboObjects);
            // The combo preselects the "1.5" entry.
            mCompilerComplianceCombo.setSelectedItem(DEFAULT_COMPLIANCE);

            panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                                             "newProject.locationPage.compilerCompliance")));
            panel.add(mCompilerComplianceCombo);
            tableHelper.addRow(2);
            
            mContextRootField = new JTextField(25);
            panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                    "newProject.locationPage.contextRoot")));
            panel.add(mContextRootField);
            tableHelper.addRow(2);
        }
        
        tableHelper.layout(0, 0, 10, 10);
        
        initControls();
        
        add(panel, BorderLayout.NORTH);
    }
    
    /**
     * Snapshot of the creation choices seen at the last entry into the page, compared in entering.
     */
    private static class ProjectCreationKindState {
        int mCreationKind;
        URL mExampleUrl; /* or null */
    }

    @Override
    public void entering() {
        super.entering();

        NewProjectWizard wizard = getProjectWizard();
        
        // Returning to the page with the same kind and example URL keeps whatever the user typed.
        if (mCurrCreationState != null
                && mCurrCreationState.mCreationKind == wizard.getProjectCreationKind()
                && ObjectUtil.equalObjects(mCurrCreationState.mExampleUrl, wizard.getExampleUrl())) {
            // No changes.
            return;
        }
        mCurrCreationState = new ProjectCreationKindState();
        mCurrCreationState.mCreationKind = wizard.getProjectCreationKind();
        mCurrCreationState.mExampleUrl = wizard.getExampleUrl();
        
        syncDesc();
        
        // Cleared first so that the name assignments below only trigger validation and do not
        // rebuild the directory.
        mIsDefaultDir = false;
        
        if (wizard.getProjectCreationKind() == NewProjectWizard.EXISTING_SOURCE) {
            
            // No default directory is set for existing sources, so the page stays incomplete until
            // the user browses to a folder.
            mProjectDirField.setText("");
            
            // The user should choose this name with care.
            mProjectNameField.setText("");
            
            if (mContextRootField != null) {
                mContextRootField.setText(EMPTY_CONTEXT_ROOT);
            }
        } else {    
    
            String wizardProjectName;
            
            if (wizard.getProjectCreationKind() == NewProjectWizard.EXAMPLE) {
                // A default name from the wizard wins; otherwise the name comes from the example
                // URL's file name without its extension, with two spellings of one substring
                // replaced by "workshop".
                wizardProjectName = wizard.getExampleDefaultProjectName();
                if (wizardProjectName == null) {
                    wizardProjectName = FileUtil.removeFileExtension(
                            UrlUtil.getUrlFileName(wizard.getExampleUrl()));
                    wizardProjectName = StringUtil.strReplace(wizardProjectName, "nitroX", "workshop");
                    wizardProjectName = StringUtil.strReplace(wizardProjectName, "nitrox", "workshop");
                }
                // Made unique against existing projects before it is shown.
                String projName = nonExistingProjectName(wizardProjectName);
                mProjectNameField.setText(projName);
            } else {    
                mProjectDirField.setText("");
                // The user should choose this name with care.
                mProjectNameField.setText("");
                if (mContextRootField != null) {
                    mContextRootField.setText(EMPTY_CONTEXT_ROOT);
                }
            }
            // Both non-existing-source branches end with the directory placed under the
            // controller's default directory, which also sets mIsDefaultDir and validates.
            syncDefaultDir();
        }
    }
}
