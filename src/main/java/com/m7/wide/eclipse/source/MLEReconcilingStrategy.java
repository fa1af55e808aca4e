/*
 * Reconciler strategy that, on each full-region reconcile, brings the EclipseSourcePane back in
 * line with the text. If the pane's document is out of sync it resyncs it; otherwise it refreshes
 * error markers once the document has modifications. Incremental reconcile with a dirty region
 * does nothing.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;

public class MLEReconcilingStrategy implements IReconcilingStrategy {
    private IDocument mDocument;
    private EclipseSourcePane mSourcePane;

    public MLEReconcilingStrategy(final EclipseSourcePane srcPane) {
        mSourcePane = srcPane;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#setDocument(org.eclipse.jface.text.IDocument)
     */
    public void setDocument(final IDocument document) {
        mDocument = document;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse
     * .jface.text.reconciler.DirtyRegion, org.eclipse.jface.text.IRegion)
     */
    public void reconcile(final DirtyRegion dirtyRegion, final IRegion subRegion) {}

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
     */
    public void reconcile(final IRegion partition) {
        // With no pane there is nothing to update.
        if(mSourcePane==null){
            return;
        }
        try {
            // Syncing takes priority over refreshing markers. Markers are refreshed only when the
            // pane is in sync and its document's modification count is non-zero, so an unmodified
            // document is skipped.
            if(mSourcePane.isDocumentOutOfSync()) {
                // sync the document to reflect current document changes
                mSourcePane.syncDocument();
            } else if(mSourcePane.getDocument().getModifCount()!=0) {
                mSourcePane.refreshErrorMarkers();
            }
        } catch(Throwable ex) {
            // Failures are logged rather than thrown back to the reconciler.
            LogMgr.getUnhandledExceptionLogger().error(
                    "MLEReconcilingStrategy.reconcile",ex);
        }
    }

}
