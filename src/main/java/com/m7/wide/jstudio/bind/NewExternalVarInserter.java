/*
 * Asks the user for a new external variable's name and type through a one-page wizard, then
 * inserts a declaration element at the editor's selection. insert runs the wizard and returns with
 * no change if it is cancelled. Otherwise it builds an ExternalVarDeclElem from the page's values,
 * computes its source, and replaces an empty range at the selection start with a fragment holding
 * it. The inner page class sets a localized title and description and adds an HTML pane whose link
 * opens a longer help text in an information dialog.
 */
package com.m7.wide.jstudio.bind;

import com.m7.swing.wizard.WizardDialog;
import com.m7.util.SwingUtil;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.bind.wizards.VarNameTypePage;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.elemkit.ExternalVarDeclElem;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class NewExternalVarInserter
{
   /**
    * Supplies both the target document and the selection offset each time insert runs.
    */
   private EditorPane mEditorPane;
   
   public NewExternalVarInserter(EditorPane editorPane)
   {
      mEditorPane = editorPane;
   }
   
   public void insert() 
   {
      // The wizard page gets the same document that later receives the new element.
      Document doc = mEditorPane.getDocument();
      
      // Interact with the user and query him for the variable info.
      VarNameTypePage nameTypePage = new ExternalVarNameTypePage(doc);
      
      // Bring up the dialog and interact with the user
      if (!WizardDialog.interact(nameTypePage, NitroxResourceUtil
            .getInstance().getMessage(ResourceKeys.actionsBaseName(),
                  "newXVar.windowTitle")))
         return; // canceled
      
      // Create the extern-var element 
      ExternalVarDeclElem varDeclElem = new ExternalVarDeclElem(
         nameTypePage.getVarName(), 
         nameTypePage.getVarType(),
         doc);
      
      // Runs before the element is wrapped in a fragment and handed to the document's modifier.
      varDeclElem.computeSourceCode();
      
      // Empty range at the start of the current selection.
      Range range = new Range(mEditorPane.getSelectionRange().mOffset, 0);
      
      // Finally, insert the element.
      doc.getModifier().replace(range, new DocFragmentElem(varDeclElem));
   }
   
   // ============= INNER CLASSES ================
   
   private static class ExternalVarNameTypePage extends VarNameTypePage
   {
      ExternalVarNameTypePage(Document doc)
      {
         super(doc);
         
         setTitle(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(),
            "newXVar.title"));
         setDescription(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.actionsBaseName(),
            "newXVar.desc"));
      }
      
      /**
       * Calls the base page first so its contents panel exists before the extra pane is added to
       * it.
       */
      protected void createContents()
      {
         super.createContents();
         
         // Add the "Tell Me More" pane
         
         JTextPane tellMeMorePane = SwingUtil.createHtmlPane(
            NitroxResourceUtil.getInstance().getMessage(
               ResourceKeys.actionsBaseName(),
               "newXVar.tellMeMore"));
         
         tellMeMorePane.addHyperlinkListener(new HyperlinkListener()
         {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
               // Only a click on the link opens the help; hover enter and exit events are ignored.
               if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
               {
                  // Show a little help dialog.
                  JTextPane descPane = SwingUtil.createHtmlPane(
                     NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.actionsBaseName(),
                        "newXVar.longDesc"));
                  
                  JScrollPane scrollPane = new JScrollPane(descPane);
                  // A fixed preferred size keeps a long description scrollable instead of
                  // stretching the dialog.
                  scrollPane.setPreferredSize(new Dimension(400, 250));
                  
                  MessageDialog dlg = new MessageDialog(
                     MessageDialog.INFORMATION, MessageDialog.OK, scrollPane);
                  dlg.interact();
               }
            }
         });
         
         // The 15-pixel top inset separates the help pane from the page's existing fields.
         getContentPanel().add(tellMeMorePane, new Insets(15, 0, 0, 0));
      }
   }
}
