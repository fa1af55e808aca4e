/*
 * First page of the wizard. It shows a checkable tree of the form document's variables, rooted at
 * the form bean chosen in the wizard. When the user leaves the page, it turns each checked field
 * into a FormWizard.InputFieldInfo and stores that list on the wizard for the next page to read.
 */
package com.m7.wide.jstudio.tags.form;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.bind.CheckedVariablesTree;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.ValueReference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class FieldPage extends WizardPage
{
    /**
     * Created in createContents, and dereferenced by both entering and exited.
     */
    private CheckedVariablesTree mTree;
    /**
     * The bean reference the tree was last rooted at. entering compares against it, so the tree is
     * reset only when the wizard's bean actually changes.
     */
    private ValueReference     mValRef;
    private TagElem            mFormElem;
    
    public FieldPage(TagElem formElem)
    {
        super("FieldPage");
        mFormElem = formElem;
        setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys
                .actionsBaseName(), "formwiz.fields.title"));
        setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys
                .actionsBaseName(), "formwiz.fields.desc"));
    }
    
    protected void createContents()
    {
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(EMPTY_BORDER);

        mTree = new CheckedVariablesTree(mFormElem.getDocument());
        // A fixed preferred size keeps the page layout from growing or shrinking with the tree's
        // content.
        JScrollPane scroller = new JScrollPane(mTree)
        {
            public Dimension getPreferredSize()
            {
                return new Dimension(200, 120);
            }
        };

        panel.add(scroller, new GridBagConstraints(0, 1, 2, 1, 1, 1, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                new Insets(4, 4, 4, 4), 0, 0));
        
        add(panel, BorderLayout.CENTER);
    }
    
    public void entering()
    {
        ValueReference valRef = ((FormWizard)getWizard()).getFormBeanValRef();
        // A null reference, or one with no variable, leaves the tree as it was. An unchanged
        // reference keeps the fields the user already checked.
        if(valRef != null && valRef.getVariable() != null && 
                    !valRef.equals(mValRef))
        {
            mValRef = valRef;
            mTree.setValRef(mValRef, true);
        }
        
        super.entering();
    }
    
    public void exited()
    {
        // Each pass builds a fresh list with default input types and replaces whatever the wizard
        // held. Choices made on InputTypePage are therefore reset if the user comes back here and
        // leaves again.
        List fields = mTree.getFields();
        List inputTypes = new ArrayList(fields.size());
        
        Iterator iter = fields.iterator();
        while(iter.hasNext())
        {
            ValueReference ref = (ValueReference)iter.next();
            FormWizard.InputFieldInfo obj = 
                new FormWizard.InputFieldInfo(ref);
            
            inputTypes.add(obj);
        }
            
        ((FormWizard)getWizard()).setInputFieldsInfo(inputTypes);
        super.exited();
    }
}
