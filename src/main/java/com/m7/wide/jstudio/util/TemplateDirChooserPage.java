/*
 * Wizard page that shows a read-only default template directory and lets the user type or browse
 * for an optional overriding directory, stored as a path relative to the project folder. The
 * constructor only stores its inputs. The Swing fields are built in createContents, so they stay
 * null until the page's contents are created. Every edit of the overriding field, typed or set by
 * Browse, runs overridingDirFieldChanged. That method updates the stored path, and it marks the
 * page incomplete with an error whenever the path does not exist under the project folder.
 * getOverridingDirUri returns the latest value, with empty meaning that no override was chosen.
 */
package com.m7.wide.jstudio.util;

import com.m7.swing.GridPanel;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.util.TextFieldListener;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.project.WebProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 *  Standard page to let user choose a template directory.
 */
public class TemplateDirChooserPage extends WizardPage
{
    private JTextField mDefaultDirField;
    private JTextField mOverridingDirField;
    private JButton mOverridingDirBrowseButton;
    private WebProject mProject;
    private File mDefaultDir;
    private String mOverridingDirUri;
    private String mLongDesc;

    public TemplateDirChooserPage(WebProject project, File defaultDir, String overridingDirUri, String longDesc)
    {
        mProject = project;
        mDefaultDir = defaultDir;
        // An empty starting value is normalised to null, so the field starts blank and null
        // consistently means "no override".
        mOverridingDirUri = StringUtil.nullIfEmpty(overridingDirUri);
        mLongDesc = longDesc;

        setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "templDirChooser.title"));
        setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "templDirChooser.desc"));

    }

    /**
     *  Returns the user's choice of directory.
     */
    public String getOverridingDirUri()
    {
        // The value is project-relative and null when the field is empty; it reflects the last
        // edit even if that edit failed validation.
        return StringUtil.nullIfEmpty(mOverridingDirUri);
    }

    /**
     *  Creates all the controls.
     */
    private void createControls()
    {
        mDefaultDirField = new JTextField();
        mDefaultDirField.setEditable(false);
        mDefaultDirField.setText(mDefaultDir.getPath());

        mOverridingDirField = new JTextField();
        if (mOverridingDirUri != null)
        {
            // The text is set before the listener is attached, so a starting value is not
            // validated until the user edits the field.
            mOverridingDirField.setText(mOverridingDirUri);
        }
        SwingUtil.addTextFieldListener(mOverridingDirField, new TextFieldListener()
        {
            public void textChanged(String text)
            {
                overridingDirFieldChanged();
            }
        });

        mOverridingDirBrowseButton = SwingUtil.createCompactButton(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "browseLabel"));
        mOverridingDirBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The chooser opens on the current override resolved against the project folder,
                // or with no starting folder when there is none. The project folder URL is passed
                // in the chooser's URL array.
                File initial = (mOverridingDirUri != null) ? new File(mProject.getProjectFolder(), mOverridingDirUri) : null;
                File f = WideEnv.getEnv().getDialogManager().chooseFolder(initial, new URL[] { mProject.getProjectFolderUrl() }, null);
                if (f != null)
                {
                    // The chosen folder is stored relative to the project folder. Setting the text
                    // fires the field listener, so a browsed value is validated the same way as a
                    // typed one.
                    String uri = FileUtil.getRelative(mProject.getProjectFolder(), f);
                    mOverridingDirField.setText(uri);
                }
            }
        });
    }

    /**
     *  Overriding dir text field changed. Validate it.
     */
    private void overridingDirFieldChanged()
    {
        String error = null;

        // The stored value tracks the field on every keystroke, not only when the page is
        // finished.
        mOverridingDirUri = StringUtil.nullIfEmpty(mOverridingDirField.getText());
        // An empty field passes, which means the default directory is used; a non-empty one must
        // name an existing path under the project folder.
        if (mOverridingDirUri != null)
        {
            File overridingDir = new File(mProject.getProjectFolder(), mOverridingDirUri);
            if (!overridingDir.exists())
            {
                error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "templDirChooser.badDir", overridingDir.getPath());
            }
        }

        // A null error clears any earlier message and lets the page complete again.
        setError(error);
        setPageComplete(error == null);
    }

    /**
     *  Creates the page contents.
     */
    protected void createContents()
    {
        setLayout(new BorderLayout());
        setBorder(EMPTY_BORDER);

        GridPanel panel = new GridPanel(2);

        // createControls must run before the fields are added to the grid below, because it
        // creates them.
        createControls();

        panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "templDirChooser.defaultLabel")), 2);
        panel.add(mDefaultDirField, 2, 0, -3);

        panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(), "templDirChooser.overridingLabel")), 2, 0, 10);
        panel.add(mOverridingDirField, 1, 0, -3, true, false);
        panel.add(mOverridingDirBrowseButton);

        // The long description, if any, is rendered as HTML in a scroll pane under the directory
        // rows.
        if (mLongDesc != null)
        {
            JTextPane pane = SwingUtil.createHtmlPane(mLongDesc);
            panel.add(new JScrollPane(pane),
                      2, 0, 20, false, true);
        }

        add(panel, BorderLayout.CENTER);
    }
}
