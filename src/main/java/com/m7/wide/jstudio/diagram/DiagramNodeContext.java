/*
 * Holds the layout settings for one diagram node: its type, two level numbers, whether to expand
 * children, which expanders to add, a center flag, the source node and the container it goes into.
 * Two lists of DiagramNode record the nodes it transitions to and from. getTransitionToBounds and
 * getTransitionFromBounds merge the bounding rectangles of those nodes into one rectangle. clone
 * copies the levels, flags and container into a new context with empty transition lists.
 */
package com.m7.wide.jstudio.diagram;

import com.nwoods.jgo.JGoObjectCollection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiagramNodeContext {

    public int mNodeType;
    public int mLevelReferrer;
    public int        mLevelReferTo;
    public boolean    mExpandChildren;
    public boolean    mAddLeftExpander;
    public boolean    mAddRightExpander;
    public boolean mAddChildExpander;

    /**
     * If this node is centered on, this flag should be set to true.
     */
    public boolean mIsCenter;

    public DiagramNode mSourceNode;
    public JGoObjectCollection mContainer;

    /**
     * Entries are cast to DiagramNode in getTransitionBounds, so any other element type fails
     * there with a ClassCastException. Nothing in this class adds to these lists.
     */
    List mTransitionToNodes   = new ArrayList();
    List mTransitionFromNodes = new ArrayList();

    /**
     * Leaves every field at its Java default (0, false, null) except the two transition lists.
     */
    DiagramNodeContext() {
    }

    public DiagramNodeContext(int nodeType, int referrer, int referTo,
                              boolean expandChildren,
                              boolean addChildExpander,
                              boolean addLeftExpander, boolean addRightExpander,
                              boolean isCenter) {
        mNodeType        = nodeType;
        mLevelReferrer   = referrer;
        mLevelReferTo    = referTo;
        mExpandChildren  = expandChildren;
        mAddLeftExpander = addLeftExpander;
        mAddRightExpander = addRightExpander;
        mAddChildExpander = addChildExpander;
        mIsCenter         = isCenter;
    }

    /**
     * Takes the container in place of the node type, so mNodeType stays 0 and mSourceNode stays
     * null. The child-expander flag comes before the left and right flags, as in the public
     * constructor.
     */
    DiagramNodeContext(int referrer, int referTo, boolean expandChildren,
                       boolean addChildExpander, boolean addLeftExpander,
                       boolean addRightExpander, boolean isCenter,
                       JGoObjectCollection container) {
        mLevelReferrer   = referrer;
        mLevelReferTo    = referTo;
        mExpandChildren  = expandChildren;
        mAddLeftExpander = addLeftExpander;
        mAddRightExpander = addRightExpander;
        mAddChildExpander = addChildExpander;
        mIsCenter         = isCenter;
        mContainer        = container;
    }

    public Rectangle getTransitionToBounds() {
        return getTransitionBounds(mTransitionToNodes);
    }

    public Rectangle getTransitionFromBounds() {
        return getTransitionBounds(mTransitionFromNodes);
    }

    /**
     * Starts from a copy of the first node's bounds so the rectangle returned by getBoundingRect
     * is never changed, then grows it to cover each node. For example, bounds (0,0,10,10) and
     * (20,5,10,10) give (0,0,30,15). An empty list returns null.
     */
    public Rectangle getTransitionBounds(List collection) {
        Rectangle rect = null;

        DiagramNode node = null;
        Rectangle bounds = null;
        for (Iterator iter = collection.iterator(); iter.hasNext(); ) {
            node = (DiagramNode) iter.next();
            bounds = node.getBoundingRect();
            if (rect == null) {
                rect = new Rectangle(bounds);
            }
            rect.add(bounds);
        }
        return rect;
    }

    /**
     * Builds a new context instead of calling super.clone; node type is 0, source node is null and
     * both transition lists start empty.
     */
    protected Object clone() {
        return new DiagramNodeContext(mLevelReferrer, mLevelReferTo,
                                      mExpandChildren, mAddChildExpander,
                                      mAddLeftExpander, mAddRightExpander,
                                      mIsCenter, mContainer);
    }
}
