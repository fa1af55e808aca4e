/*
 * A check-box action whose checked state lives in the variable palette contributor's sync flag,
 * not in the action. When syncing is on, running it finds the document element for the active
 * pane's selection and passes it to the contributor as the new target.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.mldoc.DocumentElement;

import org.eclipse.jface.action.Action;

/**
 * @see JspVariablePaletteContributor
 */
public class SyncVarSelectionAction extends Action {
    
    private JspVariablePaletteContributor mVarContributor;
    
    public SyncVarSelectionAction(
            JspVariablePaletteContributor varContributor) {
        super(
                NitroxResourceUtil.getInstance()
                    .getMessage(ResourceKeys.baseName(),
                            "vars.syncSelAction"),
                AS_CHECK_BOX);
        mVarContributor = varContributor;
    }
    
    public void run() {
        // When syncing is off, running the action does nothing, so unchecking never changes the
        // target element.
        if (mVarContributor.isSyncSel()) {
            DocEditor docEditor = mVarContributor.docEditor;
            DocumentElement newElem = DocEditorUtil.getRangeElement(
                    docEditor.getDocument(),
                    docEditor.getActivePane().getSelectionRange());
            // The element is taken from the selection range in the document shown by the
            // contributor's doc editor.
            mVarContributor.targetElementChanged(newElem);
        }
    }
    
    public boolean isChecked() {
        return mVarContributor.isSyncSel();
    }

    public void setChecked(boolean checked) {
        // The contributor is updated before the superclass, so isChecked already reports the new
        // value when the superclass records the change.
        mVarContributor.setSyncSel(checked);
        super.setChecked(checked);
    }
}
