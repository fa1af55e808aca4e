/*
 * Annotation access for the source view, configured from marker annotation preferences.
 */
package com.m7.wide.eclipse.source.annotation;

import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;

/**
 * Annotation access of the source view: annotation types, layers and painting
 * follow the marker annotation preferences.
 */
public class MleAnnotationAccess extends DefaultMarkerAnnotationAccess {
    /**
     * The preferences are handed to the superclass unchanged.
     */
    public MleAnnotationAccess(MarkerAnnotationPreferences preferences) {
        super(preferences);
    }
}
