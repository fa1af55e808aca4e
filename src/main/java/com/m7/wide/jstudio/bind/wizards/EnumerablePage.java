/*
 * Wizard page where the user picks a collection-valued reference through a bind dialog limited to
 * enumerable types, and sees the pick in a read-only text field. A successful pick completes the
 * page, passes the reference to the iteration-variable page and moves the wizard forward. Moving
 * forward stays blocked while no reference has been chosen.
 */
package com.m7.wide.jstudio.bind.wizards;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.SpringTableHelper;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.bind.BindDialog;
import com.m7.wide.jstudio.bind.DataTypeFilter;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.ValueReference;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Prompts user for an enumerable code-ref, needed for
 * the iteration-over-a-collection wizard during bind.
 */
class EnumerablePage extends WizardPage
{
    private Document mDocument;
    private int mInsertionOffset;
    /**
     * Page that receives the chosen collection so it can derive the iteration variable's type.
     */
    private IterVarNameTypePage mIterVarNameTypePage;
    private JTextField mValRefField;
    private JButton mBrowseButton;
    /**
     * Null until the bind dialog returns a reference.
     */
    private ValueReference mEnumerableValRef;
    
    public EnumerablePage(Document document, int insertionOffset,
                          IterVarNameTypePage iterVarNameTypePage)
    {
        super("EnumerablePage");
        mDocument = document;
        mInsertionOffset = insertionOffset;
        mIterVarNameTypePage = iterVarNameTypePage;
        
        setTitle(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "iterWizard.enumerable.title"));  
        setDescription(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "iterWizard.enumerable.desc"));  
        // Stays incomplete until browsing returns a reference.
        setPageComplete(false);
    }
    
    /**
     * Pushes the current reference into the name/type page so its type is filled in before that
     * page is shown.
     */
    public WizardPage getNextPage()
    {
        mIterVarNameTypePage.setValRef(getEnumerableValRef());
        return super.getNextPage();
    }
    
    /**
     * Requires both the base rule and a chosen reference.
     */
    public boolean canFlipToNextPage()
    {
        boolean canFlip = super.canFlipToNextPage();
        
        if (!canFlip)
            return false;
        
        return (getEnumerableValRef() != null);
    }
    
    protected void createContents()
    {
        setLayout(new BorderLayout());
        
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        SpringTableHelper tableHelper = new SpringTableHelper(panel);
        panel.setBorder(FieldsWizardPages.getPageMargins());
        
        mBrowseButton = new JButton(NitroxResourceUtil.getInstance().
            getMessage(ResourceKeys.baseName(), "browseLabel"));
        mValRefField = new JTextField(25);
        // Read-only, so the value can be set only through the browse button.
        mValRefField.setEditable(false);
        
        panel.add(new JLabel(NitroxResourceUtil.getInstance().
            getMessage(ResourceKeys.baseName(), "iterWizard.enumerable.label")));
        panel.add(mValRefField);
        panel.add(mBrowseButton);

        tableHelper.addRow(3);
        tableHelper.layout(0, 0, 10, 10);
        
        mBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                browseEnumerable();
            }
        });
        
        add(panel, BorderLayout.CENTER);
    }
    
    private void browseEnumerable()
    {
        // The DataTypeFilter restricts the dialog to enumerable data types.
        BindDialog dlg = new BindDialog(mDocument, mInsertionOffset, 
            1, 
            new DataTypeFilter("enumerable"));
        dlg.setVisible(true);
        
        // Cancelling keeps the previous choice and page state.
        if (dlg.isCancelled())
            return;
        
        mEnumerableValRef = dlg.getValueRef();
        mValRefField.setText((mEnumerableValRef != null) ? 
            mEnumerableValRef.toString() : "");
        // A null result clears the field and makes the page incomplete again.
        setPageComplete(mEnumerableValRef != null);
        
        // Moves forward on its own; getNextPage also passes the reference to the name/type page.
        if (mEnumerableValRef != null)
            getWizardDialog().showPage(getNextPage());
    }
    
    public ValueReference getEnumerableValRef()
    {
        return mEnumerableValRef;
    }
}
