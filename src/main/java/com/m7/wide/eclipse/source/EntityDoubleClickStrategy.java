/*
 * Selects the whole document partition under the caret on a double-click, instead of the default
 * word selection.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.LogMgr;

import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.swt.graphics.Point;

public class EntityDoubleClickStrategy extends DefaultTextDoubleClickStrategy{
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.ITextDoubleClickStrategy#doubleClicked(org.eclipse.jface.text.ITextViewer)
     */
    public void doubleClicked(ITextViewer viewer) {  
        Point range = viewer.getSelectedRange();
        int offset = range.x; // Start offset
        // A negative start offset means there is no selection to work from.
        if (offset < 0) // Check if nothing selected
            return;

        try {           

            IDocument document= viewer.getDocument();     
            ITypedRegion partition = document.getPartition(offset);
            // Checked only when assertions are enabled; otherwise a partition of any type is
            // selected whole.
            assert ("mle-entity".equals(partition.getType()));                                
            
            viewer.setSelectedRange(partition.getOffset(), partition.getLength());            
            
        } catch (Throwable t) {            
            // Failures such as a bad offset are logged, and the selection is left as it was.
            LogMgr.getUnhandledExceptionLogger().error("doubleClicked failed",t);
        }
    }
}
