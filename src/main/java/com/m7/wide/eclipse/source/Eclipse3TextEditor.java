/*
 * Text editor for the source pane that installs folding support on its source viewer and turns
 * projection on or off from a preference.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

public class Eclipse3TextEditor extends EclipseTextEditor {

    public Eclipse3TextEditor(EclipseSourcePane pane) {
        super( pane );
    }

    @Override
    protected ISourceViewer createSourceViewer(final Composite parent,
            final IVerticalRuler ruler, final int styles) {

        ISourceViewer sourceViewer = super.createSourceViewer(parent,ruler,styles);
        return sourceViewer;
    }

    @Override
    protected void createProjectionSupport(ISourceViewer sourceViewer) {
        // Casts the viewer to ProjectionViewer, so the superclass viewer must be one; any other
        // type fails with ClassCastException.
        ProjectionSupport ps = new ProjectionSupport(
                (ProjectionViewer)sourceViewer,getAnnotationAccess(),getSharedColors());
        ps.install();

        // Support is installed either way; the editor.source.enableFolding preference only decides
        // whether projection starts enabled.
        boolean isFoldingEnable = WideEnv.getEnv().getPreferenceManager()
                .getBoolean("editor.source.enableFolding");
        if(isFoldingEnable){
            ((ProjectionViewer) sourceViewer).enableProjection();
        }else{
            ((ProjectionViewer) sourceViewer).disableProjection();
        }

    }

}
