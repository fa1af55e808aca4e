/*
 * Chooses the annotation model for a source view's editor input.
 */
package com.m7.wide.eclipse.source.annotation;

import com.m7.wide.eclipse.jstudio.WideDocEditorInput;

import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Creates the annotation models of the source views.
 */
public class Factory {
    /**
     * The model of a workspace file shows the file's markers; an input of another
     * kind (a jar entry) gets an empty model.
     */
    public static IAnnotationModel newMleAnnotationModel(WideDocEditorInput input) {
        // An input that is also a file input gets a model bound to that file's resource markers.
        if (input instanceof IFileEditorInput) {
            return new ResourceMarkerAnnotationModel(((IFileEditorInput) input).getFile());
        }
        // A plain model, which starts with no annotations.
        return new AnnotationModel();
    }
}
