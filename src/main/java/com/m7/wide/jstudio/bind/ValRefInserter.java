/*
 * Inserts a value reference into an editor pane at a given offset. insert first offers the
 * reference to each enabled plugin's content provider and stops at the first one that reports it
 * handled the insertion. Otherwise getFragment builds a fragment: through a wizard dialog for
 * enumerable types, or for types with display fields that are not dates, or else as a plain
 * val-ref element. That fragment is placed at the offset, and a cancelled wizard yields null, so
 * nothing is inserted.
 */
package com.m7.wide.jstudio.bind;

import com.m7.swing.wizard.WizardDialog;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.jstudio.bind.wizards.EnumVarWizard;
import com.m7.wide.jstudio.bind.wizards.FieldsWizard;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.generator.DocContentProvider;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.WebAppPlugin;

import java.util.List;

/**
 * Inserts a value reference into a document at a given offset, letting
 * enabled plugins handle the insertion first
 */
public class ValRefInserter {
  
  private Document mDocument;
  private ValueReference mValRef;
  
  public ValRefInserter(Document doc, ValueReference valRef) {
    mDocument = doc;
    mValRef = valRef;
  }
  
  public void insert(int offset, EditorPane pane) {
    // Plugins are tried in array order; once one provider returns true, later plugins and the
    // built-in fragment path are skipped entirely.
    WebAppPlugin[] plugins = mDocument.getWebApp().getPlugins();
    for (int i = 0; i < plugins.length; i++) {
      if (!plugins[i].isEnabled()) {
        continue;
      }
      DocContentProvider provider = plugins[i].getDocContentProvider();
      if (provider == null) {
        continue;
      }
      if (provider.insertValueRef(mValRef, pane, offset)) {
        return; //this plugin's content provider has handled the insertion of this value reference
      }
    }
    
    DocFragmentElem fragmentElem = getFragment(offset);
    if (fragmentElem != null) {
      DocEditorUtil.replace(pane, new Range(offset, 0), fragmentElem); //0 length doesn't "replace" anything
      // Focus is requested only when a fragment was actually inserted; a cancelled wizard leaves
      // focus where it was.
      pane.requestFocus(true);
    }
  }
  
  private DocFragmentElem getFragment(int offset) {
    DataType type = mValRef.getType();
    // The enumerable test comes first, so an enumerable type that also has display fields still
    // gets the enum wizard rather than the fields wizard.
    if (type != null && type.isEnumerable()) {
      List enumVarGenerators = DocContentProvider.getAllEnumVarGenerators(
          mDocument, mValRef);
      EnumVarWizard wizard = new EnumVarWizard(enumVarGenerators, mDocument,
                                               mValRef, offset);
      if (WizardDialog.interact(wizard)) {
        return wizard.getFragment();
      } else {
        return null;
      }
    } else if (type != null && !type.getDisplayFields().isEmpty() && !type.isDate()) {
      List fieldsGenerators = DocContentProvider.getAllFieldsGenerators(
          mDocument, mValRef);
      FieldsWizard wizard = new FieldsWizard(fieldsGenerators, mDocument,
                                             mValRef, offset);
      if (WizardDialog.interact(wizard)) {
        return wizard.getFragment();
      } else {
        return null;
      }
    } else {
      //create val-ref
      DocumentElement valRefElem = BindingUtil.createValRefElem(mValRef, mDocument, null);
      // The assert only fires when assertions are enabled; without them a null element falls
      // through to the final return null, and insert then does nothing.
      assert valRefElem != null;
      if (valRefElem != null) {
        return new DocFragmentElem(valRefElem);
      }
    }
    return null;
  }
  
}
