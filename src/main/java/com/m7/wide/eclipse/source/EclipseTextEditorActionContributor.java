/*
 * Adds a content-assist entry to the workbench Edit menu and points it at the active text editor's
 * action registered under the MleAssistProposal id.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;

public class EclipseTextEditorActionContributor extends TextEditorActionContributor{
    private RetargetTextEditorAction fContentAssist;
    
    public EclipseTextEditorActionContributor(){
        super();
        // The bundle prefix makes the action read its label, tooltip and description from the
        // MleAssistProposal.* keys.
        fContentAssist = new RetargetTextEditorAction(
                Plugin.getDefault().getResourceBundle(),
                "MleAssistProposal.");
        // Binds the entry to the standard content-assist command, so that command's key binding
        // triggers it.
        fContentAssist.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
    }
/* (non-Javadoc)
 * @see org.eclipse.jface.action.ActionBarContributor#contributeToMenu(org.eclipse.jface.action.IMenuManager)
 */
public void contributeToMenu(IMenuManager menu) {
    super.contributeToMenu(menu); 
    IMenuManager editMenu= menu.findMenuUsingPath("edit"); 
    editMenu.appendToGroup("additions",fContentAssist);
}

/* (non-Javadoc)
 * @see org.eclipse.ui.part.EditorActionBarContributor#setActiveEditor(org.eclipse.ui.IEditorPart)
 */
public void setActiveEditor(IEditorPart part) {
    super.setActiveEditor(part);
    // For an editor that is not a text editor, getAction receives null and returns null, so the
    // entry is retargeted to nothing and becomes disabled.
    ITextEditor textEditor= null;
    if (part instanceof ITextEditor)
        textEditor= (ITextEditor)part;
    IAction action= getAction(textEditor, "MleAssistProposal");
    fContentAssist.setAction(action);    
    if ( action != null )
        fContentAssist.setAccelerator(action.getAccelerator());    
}

}
