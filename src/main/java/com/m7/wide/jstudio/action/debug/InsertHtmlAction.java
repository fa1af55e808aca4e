/*
 * Lets the user type an HTML snippet in a dialog and parses it in a scratch document that shares
 * the edited document's URL and web app. It then replaces the current selection with copies of the
 * parsed body's children. The action is always enabled. Cancelling the dialog or a parse failure
 * leaves the document untouched. The nested dialog class owns the text area and reports
 * cancellation through its base dialog.
 */
package com.m7.wide.jstudio.action.debug;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InsertHtmlAction extends EditorAction {

    public InsertHtmlAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void computeState(EditorPane pane) {
        setEnabled(true);
    }

    @Override
    public void run(EditorPane pane) {
        // Returns null only when the dialog was cancelled, so an empty but confirmed input still
        // goes on to be parsed.
        String html = TextAreaDialog.inputString("Insert Html...");
        if (html == null) {
            return;
        }
        // Wrapping in a body tag makes the snippet land under the content root read below, so
        // input like <b>x</b> becomes one child of that root.
        html = "<body>" + html + "</body>";
        
        Document doc = pane.getDocument();
        Document parsedDoc;
        try {
            parsedDoc = DocumentFactory.createDocument(doc.getDocumentUrl(),
                doc.getWebApp(), false);
            parsedDoc.setText(html);
        } catch (DocumentException e) {
            // On a parse error the stack trace is printed and the edit is abandoned without any
            // message to the user.
            e.printStackTrace();
            return;
        }
        
        // Use a set of fragment tags
        DocFragmentElem fragment = new DocFragmentElem(parsedDoc); 
        DocumentElement contentRoot = parsedDoc.getContentRootTag();    // BODY        
        int count = contentRoot.getChildrenCount();
        for (int i = 0; i < count; ++i) {
            // Children are cloned so the fragment does not take nodes owned by the scratch
            // document, and the implied flag is cleared on each copy.
            DocumentElement child = (DocumentElement) contentRoot.getChild(i).clone();
            child.setImplied(false);
            fragment.appendChild(child);
        }
        
        doc.getModifier().replace(pane.getSelectionRange(), fragment);
    }

    /**
     * inputString reads the result right after setVisible, so it depends on setVisible blocking
     * until the dialog is closed.
     */
    private static class TextAreaDialog extends OkDialog {
        private JTextArea mTextArea = new JTextArea(10, 60);

        public TextAreaDialog(String title) {
            super(title);

            mTextArea.setLineWrap(true);
            mTextArea.setWrapStyleWord(true);
            
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JScrollPane(mTextArea), BorderLayout.CENTER);
            addCenter(panel);
            
            // pack must come after the panel is added so the dialog is sized to the 10-row by
            // 60-column text area.
            pack();
        }

        public static String inputString(String title) {
            TextAreaDialog dlg = new TextAreaDialog(title);
            dlg.setVisible(true);
            if (dlg.isCancelled()) {
                return null;
            }

            return dlg.mTextArea.getText();
        }
    }

}
