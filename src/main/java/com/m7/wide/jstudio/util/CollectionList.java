/*
 * Shows a collection's elements in a list and gives each row its own tool tip. setCollection
 * copies the elements into a new Vector, so later changes to the collection show only when it is
 * called again. Registering with the shared ToolTipManager is what makes the list ask
 * getToolTipText at all.
 */
package com.m7.wide.jstudio.util;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ToolTipManager;

/**
 * CollectionList is a JList showing the elements of a Collection, in its iteration order.
 * Subclasses give the tool tip of each element.
 */
public class CollectionList extends JList
{
    public CollectionList(Collection collection)
    {
        setCollection(collection);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public void setCollection(Collection collection)
    {
        setListData(new Vector(collection));
    }

    public String getToolTipText(MouseEvent event)
    {
        int index = locationToIndex(event.getPoint());
        // locationToIndex returns the nearest row even for a point below the last one, so the
        // bounds check keeps empty space from showing the last row's tip.
        if (index < 0 || !getCellBounds(index, index).contains(event.getPoint()))
        {
            return null;
        }
        return getToolTipText(getModel().getElementAt(index));
    }

    /**
     * Returns the tool tip of an element; none by default.
     */
    protected String getToolTipText(Object obj)
    {
        return null;
    }
}
