/*
 * Lets a diagram piece report its owning node and width.
 */
package com.m7.wide.jstudio.diagram;

public abstract interface DiagramItem
{
    public abstract DiagramNode getNode();
    public abstract int getWidth();

}
