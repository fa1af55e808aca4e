/*
 * Menu action that switches the variables palette between all variables and only those used in the
 * document. It does this by calling the contributor's toggleShowUsedVarFilter, and only when an
 * editor and a palette viewer page are present.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.design.CorePaletteViewerPage;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jstudio.bind.VariablesView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;

public class ShowUsedVarsAction extends Action {
    private static final String SHOW_USED_VARS_ONLY_IMAGE
        = "icons/showUsedVars.gif"; //$NON-NLS-1$
    
    /**
     * The contributor whose filter is toggled; its docEditor field and palette page are checked
     * first.
     */
    private JspVariablePaletteContributor jspVarContributor;
    
    public ShowUsedVarsAction(JspVariablePaletteContributor jspVarContributor) {
        ImageDescriptor icon 
            = StudioPaletteContributor.getImageDescriptorFromRoot(SHOW_USED_VARS_ONLY_IMAGE);
        setImageDescriptor(icon);
        setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                                                            "vars.showUsedVarsOnlyMenuItem")); //$NON-NLS-1$
        setToolTipText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                                                                   "vars.showUsedVarsOnlyToolTip")); //$NON-NLS-1$
        // Starts unchecked; run toggles the filter in the contributor but does not change this
        // checked state.
        setChecked(false);

        this.jspVarContributor = jspVarContributor;
    }
    
    /**
     * Same message source as NewExternalVariableAction.
     */
    protected String getNotAvailMessage() {
        return VariablesView.getNotAvailMessage();
    }
    
    /**
     * Each run flips the filter, so the first run turns used-only mode on and the next turns it
     * off. Nothing happens when the contributor has no editor or its palette is not a
     * CorePaletteViewerPage; the page is used only for that check.
     */
    public void run() {
        CorePaletteViewerPage paletteViewPage = jspVarContributor.getPaletteViewerPage();
        DocEditor docEditor = null;
        
        docEditor = jspVarContributor.docEditor;
        if (docEditor != null && paletteViewPage != null) {
            jspVarContributor.toggleShowUsedVarFilter();
        }
    }
    
    public void selectionChanged(IAction action,
                                 ISelection selection) {
    }
    
}
