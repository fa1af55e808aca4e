/*
 * Cut is a copy followed by a deletion: the selection goes to the clipboard first, then is
 * replaced with an empty string.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;

public class CutAction extends CopyAction
{
    public CutAction(String id, String name)
    {
        super(id, name);
    }

    public void run(EditorPane pane)
    {
        super.run(pane);
        DocEditorUtil.replace(pane, pane.getSelectionRange(), "");
    }
}
