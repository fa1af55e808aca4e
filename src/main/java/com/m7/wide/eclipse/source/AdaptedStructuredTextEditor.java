package com.m7.wide.eclipse.source;

import org.eclipse.wst.sse.ui.StructuredTextEditor;

/**
 * The WTP structured text editor as the plug-in's editors embed it: as the
 * source page of its multi-page editor, or of the XML editor.
 */
public class AdaptedStructuredTextEditor extends StructuredTextEditor {
}
