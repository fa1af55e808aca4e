/*
 * Lets the user pick one of several content generators from a combo box, and remembers the pick in
 * the preference store under a key built from the project name and a caller-supplied
 * differentiator. The combo lists display names in the same order as the generator list, so a
 * combo index maps straight back to a list entry. When the page is built, a stored display name
 * reselects the matching entry, and each later combo action writes the current choice back.
 * Wizards read the choice through getGenerator, which works only after createContents has run.
 */
package com.m7.wide.jstudio.bind.wizards;

import com.m7.swing.RowPanel;
import com.m7.swing.wizard.WizardPage;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.generator.DocContentGenerator;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

public class ChooseGeneratorPage extends WizardPage
{
    /**
     * Generator list whose order defines the combo indices; each entry is cast to
     * DocContentGenerator.
     */
    private List mGenerators;
    private Document mDocument;
    private RowPanel mContentPanel;
    private JComboBox mGeneratorsCombo;
    private WebApp mWebApp;
    /**
     * Appended to the preference key so that different wizards in one project keep separate
     * choices, for example "enum" and "fields".
     */
    private String mPrefKeyDifferentiator;

    public ChooseGeneratorPage(List generators, WebApp webApp, String prefKeyDifferentiator)
    {
        super("ChooseGeneratorPage");
        mGenerators = generators;
        mWebApp = webApp;
        mPrefKeyDifferentiator = prefKeyDifferentiator;
        
        setTitle(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(), "chooseFieldsGeneratorPage.title"));
        setDescription(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(), "chooseFieldsGeneratorPage.desc"));
        // Complete from the start, because a combo built from a non-empty array already selects
        // its first item.
        setPageComplete(true);
    }
    
    public Document getDocument()
    {
        return mDocument;
    }
    
    /**
     * Returns null when the combo is disabled or has no selection. Otherwise the selected index is
     * used directly as a list index, which works because getDisplayNames keeps list order.
     */
    public DocContentGenerator getGenerator()
    {
        DocContentGenerator result = null;
        
        if (mGeneratorsCombo.isEnabled())
        {
            int index = mGeneratorsCombo.getSelectedIndex();
            if (index > -1)
                result = (DocContentGenerator)mGenerators.get(index);
        }
        
        return result;
    }
    
    public RowPanel getContentPanel()
    {
        return mContentPanel; 
    }
    
    /**
     * Collects display names in list order, so name i belongs to generator i.
     */
    private String[] getDisplayNames()
    {
        int count = mGenerators.size();
        List displayNames = new ArrayList();
        DocContentGenerator generator;
        
        for (int i = 0; i < count; i++)
        {
            generator = (DocContentGenerator)mGenerators.get(i);
            displayNames.add(generator.getDisplayName());
        }
        
        return (String[])displayNames.toArray(new String[0]);
    }
    
    /**
     * For project "shop" and differentiator "enum", the key is "contentGenerator.shop.enum".
     */
    private String getPrefKey()
    {
        return "contentGenerator." +
            mWebApp.getProject().getProjectName() + '.' + 
            mPrefKeyDifferentiator;
    }
    
    protected void createContents()
    {
        final int INDENT = 16;
        
        setLayout(new BorderLayout());
        setBorder(EMPTY_BORDER);
        
        mContentPanel = new RowPanel();

        mGeneratorsCombo = new JComboBox(getDisplayNames());

        // account for remembered choice
        String prefValue = WideEnv.getEnv().
            getPreferenceManager().getString(getPrefKey());
        // Null means nothing was stored, and the combo keeps its default first item. If display
        // names repeat, the first match wins.
        if (prefValue != null)
        {
            int count = mGenerators.size();
            DocContentGenerator generator;
            
            for (int i = 0; i < count; i++)
            {
                generator = (DocContentGenerator)mGenerators.get(i);
                if (prefValue.equals(generator.getDisplayName()))
                {
                    mGeneratorsCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        
        // Registered after the restore above, so selecting the remembered item does not write the
        // preference again.
        mGeneratorsCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String prefValue = null;
                DocContentGenerator generator = getGenerator();
                
                if (generator != null)
                    prefValue = generator.getDisplayName();
                
                // Stores null when no generator is selected.
                WideEnv.getEnv().getPreferenceManager().setString(
                    getPrefKey(), prefValue);
            }
        });
        
        RowPanel generatorPanel = new RowPanel(0);
        // Indents the combo 16 pixels from the left edge.
        generatorPanel.add(mGeneratorsCombo, new Insets(0, INDENT, 0, 0));
        mContentPanel.add(generatorPanel);
        
        add(mContentPanel, BorderLayout.NORTH);        
    }
}
