/*
 * Structured text viewer used by the source view, built with its rulers and style.
 */
package com.m7.wide.eclipse.source;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;

/**
 * The structured text viewer of the source view.
 */
public class AdaptedStructuredTextViewer extends StructuredTextViewer {
    /**
     * Arguments are passed to the superclass unchanged: vertical ruler, overview ruler, whether
     * the overview shows annotations, and SWT style bits.
     */
    public AdaptedStructuredTextViewer(Composite parent, IVerticalRuler verticalRuler,
            IOverviewRuler overviewRuler, boolean showAnnotationsOverview, int styles) {
        super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
    }
}
