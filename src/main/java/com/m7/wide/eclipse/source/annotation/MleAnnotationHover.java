package com.m7.wide.eclipse.source.annotation;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

/**
 * Ruler hover of the source view: the messages of the annotations on the line.
 */
public class MleAnnotationHover extends DefaultAnnotationHover {
}
