/*
 * Marks the views that can be parents of other views; it adds no behavior, but ElemView accepts
 * only this type as a parent.
 */
package com.m7.wide.mleditor;

import com.m7.wide.mldoc.DocumentElement;

/**
 * Base of the views that hold other views: block views and line views.
 */
public abstract class ContainerElemView extends ElemView {

    protected ContainerElemView(DocumentElement elem, BlockView parentView) {
        super(elem, parentView);
    }
}
