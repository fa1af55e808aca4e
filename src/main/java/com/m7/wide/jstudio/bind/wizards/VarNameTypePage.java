package com.m7.wide.jstudio.bind.wizards;

import com.m7.swing.RowPanel;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.SpringTableHelper;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.DialogManager;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard page to enter the name and the datatype of the variable.
 *
 */
public class VarNameTypePage extends WizardPage {

    /** The document being edited. */
    private Document mDocument;

    /** The content panel being edited. */
    private RowPanel mContentPanel;

    /** The name field. */
    private JTextField mNameField;

    /** The type field. */
    private JTextField mTypeField;

    /** The browse button. */
    private JButton mBrowseButton;

    /**
     * Constructor.
     *
     * @param document a mldoc document
     */
    public VarNameTypePage(Document document) {
        // The wizard framework identifies this page by this name.
        super("VarNameTypePage");
        mDocument = document;
        // This page is created not complete and becomes complete
        // once a valid name and type are entered
        setPageComplete(false);
    }

    /**
     * Return the document being edited.
     *
     * @return a Document
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * Get the variable name.
     *
     * @return a String, or null if the field is empty
     */
    public String getVarName() {
        String name = mNameField.getText();
        // An empty field is reported as null, so callers and checkPageComplete treat a blank field
        // as missing. Text holding only whitespace is not trimmed and stays a name.
        if (name != null && name.length() == 0) {
            name = null;
        }
        return name;
    }

    /**
     * Set the variable name.
     *
     * @param name a String
     */
    public void setVarName(String name) {
        // Requires createContents to have run first, because the fields are only created there.
        mNameField.setText(name);
    }

    /**
     * Get the type name.
     *
     * @return a String, or null if the field is empty
     */
    public String getVarType() {
        String type = mTypeField.getText();
        if (type != null && type.length() == 0) {
            type = null;
        }
        return type;
    }

    /**
     * Set the type name.
     *
     * @param type a String
     */
    public void setVarType(String type) {
        mTypeField.setText(type);
    }

    /**
     * Allow/disallow type change.
     *
     * @param allow true if type is allowed to be changed
     */
    public void allowTypeChange(boolean allow) {
        // Locks both ways of changing the type, typing and the browse dialog, together. Requires
        // createContents to have run.
        mTypeField.setEditable(allow);
        mBrowseButton.setEnabled(allow);
    }

    /**
     * Get the content panel.
     *
     * @return a RowPanel
     */
    public RowPanel getContentPanel() {
        return mContentPanel;
    }

    /**
     * Check the complete state of this page.
     */
    private void checkPageComplete() {
        String name = getVarName();
        String typeName = getVarType();
        String error = null;
        boolean valid = true;
        // The page is complete only when both fields are non-empty and the type resolves to a
        // known data type. When a field is empty, no error text is shown.
        if (name != null && typeName != null) {
            WebApp webApp = mDocument.getWebApp();
            DataType dt = webApp.getDataType(typeName, null);
            // Unknown type names are reported through isUnknown on the returned DataType, not
            // through a null result.
            if (dt.isUnknown()) {
                error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                        "varPage.invalidType", dt.getName());
                valid = false;
            }
        } else {
            valid = false;
        }
        // Passing null clears any error left from an earlier check.
        setError(error);
        setPageComplete(valid);
    }

    /**
     * Initialize controls.
     */
    private void initControls() {
        // Add listeners to know when page is complete
        addTextFieldListener(mNameField);
        // Must run after both fields exist, which is why createContents calls initControls after
        // building them.
        addTextFieldListener(mTypeField);
        // Add listener to open the data type selector
        mBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseType();
            }
        });
    }

    /**
     * Add a document listener to a text field.
     *
     * @param field a JTextField
     */
    private void addTextFieldListener(JTextField field) {
        field.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                checkPageComplete();
            }

            public void removeUpdate(DocumentEvent e) {
                checkPageComplete();
            }

            // For plain text fields this fires only on attribute changes, so text edits are caught
            // by insertUpdate and removeUpdate alone.
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /**
     * Browse the type of the variable.
     */
    private void browseType() {
        String initialName = mTypeField.getText();
        WebApp webApp = mDocument.getWebApp();
        String typeName = WideEnv.getEnv().getDialogManager().chooseType(webApp, initialName, null,
                DialogManager.CONSIDER_TYPES);
        // A cancelled or empty choice leaves the current type untouched.
        if (typeName != null && typeName.length() != 0) {
            mTypeField.setText(typeName);
            checkPageComplete();
        }
    }

    /**
     * This method defines the contents of this wizard page.
     */
    @Override
    protected void createContents() {
        // Set layout
        setLayout(new BorderLayout());
        // Add a border
        setBorder(EMPTY_BORDER);
        // Create content panel
        mContentPanel = new RowPanel();
        // Create table layout
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        SpringTableHelper tableHelper = new SpringTableHelper(panel);
        // "Name" row
        mNameField = new JTextField(25);
        panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "varPage.name")));
        panel.add(mNameField);
        // The cell count must equal the components added since the last row: a label and the name
        // field.
        tableHelper.addRow(2);
        mBrowseButton = new JButton(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "browseLabel"));
        mTypeField = new JTextField(25);
        panel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "varPage.type")));
        panel.add(mTypeField);
        panel.add(mBrowseButton);
        // Three cells here: the label, the type field and the browse button.
        tableHelper.addRow(3);
        // Make compact grid layout
        tableHelper.layout(0, 0, 10, 10);
        // Initialize controls
        initControls();
        // Add panel to content panel
        mContentPanel.add(panel);
        // Add content panel
        add(mContentPanel, BorderLayout.NORTH);
    }
}
