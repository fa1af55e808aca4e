/*
 * Carries a value reference dragged from the variables palette. Instead of returning a fragment to
 * drop, getFragment schedules a ValRefInserter on the Swing event thread to insert the reference
 * at the offset of the transfer's target range.
 */
package com.m7.wide.jstudio.bind;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.ValueReference;

import javax.swing.SwingUtilities;

public class VarPaletteTransferable extends FragmentTransferable {

  ValueReference valRef = null;
  Document doc = null;
  EditorPane activePane = null;

  public VarPaletteTransferable(ValueReference valRef, Document doc, EditorPane activePane) {
    super(null);
    this.valRef = valRef;
    this.doc = doc;
    this.activePane = activePane;
  }

  @Override
  protected DocFragmentElem getFragment() {
    if(valRef == null) {
      return null;
    }
    // The insertion is posted with invokeLater, so it runs after the current transfer call
    // returns; any wizard dialog that ValRefInserter opens, and the read of getTargetRange, happen
    // at that later time.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ValRefInserter inserter = new ValRefInserter(doc, valRef);
        Range targetRange = getTargetRange();
        inserter.insert(targetRange.mOffset, 
                        activePane);
      }
    });
    // The value reference reaches the document only through the scheduled runnable, not through a
    // fragment returned here.
    return null;
  }
}
