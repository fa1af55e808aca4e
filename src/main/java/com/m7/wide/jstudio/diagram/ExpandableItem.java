/*
 * Draws one bean as a fixed-size JGo area and lets the user expand its neighbours. The area holds
 * a background rectangle painted by the node's painter, four link ports, an icon, a truncated name
 * label and up to three expander icons. The constructor builds these children while initializing
 * is set, then calls updateComponents to pick images and visibility from the expansion state, then
 * layoutChildren to place everything. A click on an expander flips its state and asks the
 * DiagramNode to add or remove referrers, references or children. It then relays out the view, may
 * collapse other nodes in the same layer, refreshes link labels and scrolls to the affected
 * region. Embedded child nodes are stacked below the header rectangle.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.jstudio.util.FontPreferences;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayoutNodeData;
import com.nwoods.jgo.layout.JGoNetwork;
import com.nwoods.jgo.layout.JGoNetworkNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A moveable node representing a single bean in the diagram.
 */
public class ExpandableItem extends JGoArea implements DiagramItem {

    /**
     * The left and right expanders show minus while expanded and plus while collapsed; images are
     * fetched through DiagramUtil.getImage with the owning view.
     */
    private static final String plusImageFileName = "plus.gif";

    private static final String minusImageFileName = "minus.gif";

    /**
     * The child expander shows the down arrow while children are expanded and the right arrow
     * while they are collapsed.
     */
    private static final String rightArrowImageFileName = "right-arrow.gif";

    private static final String downArrowImageFileName = "down-arrow.gif";

    /**
     * The height of the diagram item in pixels.
     */
    public static final int HEIGHT = 20;
    /**
     * The width of all diagram items.
     */
    public static final int WIDTH = 150;

    /**
     * The distance in pixels between the diagram item's label and its edges.
     */
    public static final int LABEL_INSET = 3;

    /**
     * The distance in pixels between the diagram item's icon and the diagram item's left edge.
     */
    public static final int ICON_LEFT_INSET = 5;

    /**
     * The distance in pixels between the diagram item's icon and the diagram item's top edge.
     */
    public static final int ICON_TOP_INSET = 3;

    /**
     * Zero insets, so every hitTest call in the mouse handlers tests against the icon's exact
     * bounding rectangle.
     */
    private static final Insets sImageInsets = new Insets(0, 0, 0, 0);

    // True if this item is the center item in the diagram.
    public boolean mIsCenter;

    // The JGo image that paints the icon
    // representing a bean or class.
    private JGoImage mIcon;
    /**
     * Each expander image is shown only when its matching mHas...Expander flag is true;
     * updateComponents keeps visibility and image in step with the flags and expansion state.
     */
    private JGoImage mRightExpandIcon;
    private JGoImage mLeftExpandIcon;
    private JGoImage mChildExpandIcon;
    private JGoText mLabel;

    /**
     * Ports are added as children of this area and moved to the middle of each rectangle edge in
     * layoutChildren; the left and right ports are where getLeftLinks and getRightLinks read links
     * from.
     */
    private JGoPort myTopPort = null;
    private JGoPort myRightPort = null;
    private JGoPort myBottomPort = null;
    private JGoPort myLeftPort = null;
    // Indicate current expansion state.
    private boolean mLeftExpanded;
    /**
     * Expansion state is flipped by doMouseClick and cleared by the collapse methods; it chooses
     * which expander image is loaded.
     */
    private boolean mRightExpanded;
    private boolean mChildrenExpanded;
    // Indicate which expander icons are used

    private boolean mHasLeftExpander;

    /**
     * The expander flags also change layout: each present expander's width is taken away from the
     * space left for the label.
     */
    private boolean mHasRightExpander;

    private boolean mHasChildExpander;

    // The rectangle whose painter paints the bean diagram item's background
    private JGoRectangle mRect;

    // The diagram node this item represents.
    private DiagramNode mDiagramNode;
    /**
     * The view is used for loading images, relaying out nodes, updating link labels and revealing
     * regions after a change.
     */
    private DiagramView mDiagramView;

    /**
     * Created on the first addEmbeddedNode call; null means no embedded nodes, and
     * getEmbeddedNodes returns an empty list in that case.
     */
    private List mEmbeddedNodes;

    /**
     * Constructs a diagram item that represents a single bean.
     * @param view the diagram view that contains this item
     * @param node the diagram node that represents the bean
     * @param context a DiagramNodeContext indicating the possible expansion options.
     */
    public ExpandableItem(DiagramView view, DiagramNode node, DiagramNodeContext context) {
        // Set instance variables

        mDiagramNode = node;
        mDiagramView = view;

        // While initializing is set, layoutChildren returns at once, so adding each child below
        // does not trigger a partial layout.
        setInitializing(true);

        // A positive referrer or refer-to level in the context means this item starts expanded in
        // that direction.
        mRightExpanded = context.mLevelReferTo > 0;
        mLeftExpanded = context.mLevelReferrer > 0;
        mChildrenExpanded = context.mExpandChildren;
        // An expander exists only if the context asks for it and the node really has those
        // relations; for example, mAddLeftExpander true on a node with no referrers gives no left
        // expander.
        mHasLeftExpander = context.mAddLeftExpander && mDiagramNode.hasReferrers();
        mHasRightExpander = context.mAddRightExpander && mDiagramNode.hasReferences();
        mHasChildExpander = context.mAddChildExpander && mDiagramNode.hasChildren();
        mIsCenter = context.mIsCenter;

        // Configure JGoArea

        setDraggable(node.canDrag());
        // Resizing is off because layout assumes the fixed WIDTH by HEIGHT header.
        setResizable(false);
        setSelectable(true);
        setAutoRescale(false);

        // Create and configure JGoRectangle to hold items
        mRect = new JGoRectangle() {

            /* (non-Javadoc)
             * @see com.nwoods.jgo.JGoRectangle#paint(java.awt.Graphics2D, com.nwoods.jgo.JGoView)
             */
            public void paint(Graphics2D g, JGoView view) {
                // The node's painter draws the background
                mDiagramNode.getPainter().paint(getBoundingRect(), g);
            }
        };
        // The background rectangle cannot be selected, resized or dragged on its own, so those
        // gestures act on the area as a whole.
        mRect.setSelectable(false);
        mRect.setResizable(false);
        mRect.setDraggable(false);
        mRect.setWidth(WIDTH);
        mRect.setHeight(HEIGHT);
        // Add this object as the top level JGoObject of this area.
        addObjectAtTail(mRect);

        // Create linking ports

        myTopPort = mDiagramNode.createPort(2);
        myRightPort = mDiagramNode.createPort(4);
        myBottomPort = mDiagramNode.createPort(6);
        myLeftPort = mDiagramNode.createPort(8);
        addObjectAtTail(myTopPort);
        addObjectAtTail(myRightPort);
        addObjectAtTail(myBottomPort);
        addObjectAtTail(myLeftPort);

        // Create label

        mLabel = new JGoText();

        // Auto-resize is off because the text is truncated by computeText to fit the width left
        // over in layoutChildren.
        mLabel.setTransparent(true);
        mLabel.setSelectable(false);
        mLabel.setResizable(false);
        mLabel.setAutoResize(false);

        // The "diagram" font set here is the same one whose metrics computeText uses, so the
        // truncated text fits what is drawn.
        mLabel.setFaceName(FontPreferences.getFontName("diagram"));
        mLabel.setFontSize(FontPreferences.getFontSize("diagram"));
        mLabel.setTextColor(Color.BLACK);
        mLabel.setMultiline(false);
        mLabel.setSelectable(false);
        addObjectAtTail(mLabel);

        // Create image

        mIcon = new JGoImage();
        mIcon.setSelectable(false);
        mIcon.setResizable(false);
        mIcon.setAutoRescale(false);
        addObjectAtTail(mIcon);

        // Create left expand icon
        mLeftExpandIcon = new JGoImage();
        mLeftExpandIcon.setSelectable(false);
        addObjectAtTail(mLeftExpandIcon);

        // Create right expand icon
        mRightExpandIcon = new JGoImage();
        mRightExpandIcon.setSelectable(false);
        addObjectAtTail(mRightExpandIcon);

        // Create element/property expand icon
        mChildExpandIcon = new JGoImage();
        mChildExpandIcon.setSelectable(false);
        addObjectAtTail(mChildExpandIcon);

        // Initializing is cleared before updateComponents, which sets and clears it again itself;
        // the explicit layoutChildren call then does the first full layout.
        setInitializing(false);

        // Calculate sub-component sizes/positions
        updateComponents();
        layoutChildren(null);

    }

    /**
     * Refreshes label colour, bean icon, and expander visibility and images from the current
     * flags. It sets initializing so these changes do not trigger layout, and it never calls
     * layoutChildren, so positions are only updated when the caller lays out.
     */
    protected void updateComponents() {
        setInitializing(true);

        recomputeLabelColors();

        // Display the item's icon.
        Image image = mDiagramNode.getImage();
        // With no node image, the icon is left as it was, and its current width is what
        // layoutChildren reserves.
        if (image != null) {
            mIcon.loadImage(image, true);
            mIcon.setSize(image.getWidth(null), image.getHeight(null));
        }

        // Configure the left expander icon
        mLeftExpandIcon.setVisible(mHasLeftExpander);
        if (mHasLeftExpander) {
            if (mLeftExpanded) {
                image = DiagramUtil.getImage(mDiagramView, minusImageFileName);
            } else {
                image = DiagramUtil.getImage(mDiagramView, plusImageFileName);
            }

            mLeftExpandIcon.loadImage(image, true);
            mLeftExpandIcon.setSize(image.getWidth(null), image.getHeight(null));
            mLeftExpandIcon.setSelectable(false);
        }

        // Configure the right expander icon
        mRightExpandIcon.setVisible(mHasRightExpander);
        if (mHasRightExpander) {
            if (mRightExpanded) {
                image = DiagramUtil.getImage(mDiagramView, minusImageFileName);
            } else {
                image = DiagramUtil.getImage(mDiagramView, plusImageFileName);
            }

            mRightExpandIcon.loadImage(image, true);
            mRightExpandIcon.setSize(image.getWidth(null), image.getHeight(null));
            mRightExpandIcon.setSelectable(false);
        }

        // Configure the child expander icon
        mChildExpandIcon.setVisible(mHasChildExpander);
        if (mHasChildExpander) {
            if (mChildrenExpanded) {
                image = DiagramUtil.getImage(mDiagramView, downArrowImageFileName);
            } else {
                image = DiagramUtil.getImage(mDiagramView, rightArrowImageFileName);
            }

            mChildExpandIcon.loadImage(image, true);
            mChildExpandIcon.setSize(image.getWidth(null), image.getHeight(null));
            mChildExpandIcon.setSelectable(false);
        }

        // The label is brought to the front so it paints over the icons, and the rectangle goes to
        // the back as the background.
        bringObjectToFront(mLabel);
        sendObjectToBack(mRect);

        setInitializing(false);

    }

    /**
     * Returns the diagram node that represents the bean whose name this item
     * displays.
     * @return the diagram node
     */
    public DiagramNode getNode() {
        return mDiagramNode;
    }

    /**
     * Truncates the node's display name to availWidth pixels, using the diagram font metrics
     * through DiagramUtil.computeText.
     */
    private void computeText(int availWidth) {
        String name = mDiagramNode.getDisplayName();
        mLabel.setText(DiagramUtil.computeText(FontPreferences.getFontMetrics("diagram"), availWidth, name));
    }

    /**
     * Removes the left and right expanders but keeps the child expander, then refreshes their
     * visibility.
     */
    protected void disableExpanders() {
        mHasRightExpander = false;
        mHasLeftExpander = false;
        updateComponents();
    }

    /* (non-Javadoc)
     * @see com.nwoods.jgo.JGoArea#doMouseClick(int, java.awt.Point, java.awt.Point, com.nwoods.jgo.JGoView)
     */
    @Override
    public boolean doMouseClick(int modifiers, Point dc, Point vc, JGoView view) {
        // A click is tested against the left, right and child expanders in that order; the first
        // visible one hit handles it.
        if (mHasLeftExpander && hitTest(mLeftExpandIcon, dc, sImageInsets)) {

            /*
             * Toggle the referrers of this node in the diagram.
             */
            mLeftExpanded = !mLeftExpanded;
            DiagramNodeContext context = null;
            // changed is true when adding returned a context or when removal reported a change;
            // the icon is swapped whether or not anything changed.
            boolean changed = false;
            if (mLeftExpanded) {
                context = mDiagramNode.addReferrers();
                changed = (context != null);
            } else {
                changed = mDiagramNode.removeReferrers();
            }

            // Update the expand icon
            Image image;
            if (mLeftExpanded) {
                image = DiagramUtil.getImage(mDiagramView, minusImageFileName);
            } else {
                image = DiagramUtil.getImage(mDiagramView, plusImageFileName);
            }
            mLeftExpandIcon.loadImage(image, true);

            // Only a real change relays out the view, optionally collapses same-layer neighbours,
            // refreshes link labels and scrolls.
            if (changed) {

                // Recompute node positions

                JGoNetwork network = mDiagramView.layoutNodes();
                // In single-expansion mode, expanding or collapsing referrers here collapses the
                // referrers of the other nodes in the same layout layer.
                if (!mDiagramView.shouldAllowMultipleExpansions()) {
                    collapseOtherReferrersInLayer(network);
                }

                // Update LinksLabels

                mDiagramView.updateLinkLabels();

                // Reveal the newly added nodes

                if (context != null) {
                    Rectangle bounds = context.getTransitionToBounds();
                    mDiagramView.revealRect(bounds);
                } else {
                    mDiagramView.revealRect(getBoundingRect());
                }
            }
            // Returning true consumes the click so the area's default handling does not also run.
            return true;
        } else if (mHasRightExpander && hitTest(mRightExpandIcon, dc, sImageInsets)) {
            /*
             * Toggle the nodes referenced from this node in the diagram.
             */
            mRightExpanded = !mRightExpanded;
            DiagramNodeContext context = null;
            boolean changed = false;
            if (mRightExpanded) {
                context = mDiagramNode.addReferences();
                changed = (context != null);
            } else {
                changed = mDiagramNode.removeReferences();
            }

            // Update the expand icon
            Image image;
            if (mRightExpanded) {
                image = DiagramUtil.getImage(mDiagramView, minusImageFileName);
            } else {
                image = DiagramUtil.getImage(mDiagramView, plusImageFileName);
            }
            mRightExpandIcon.loadImage(image, true);

            if (changed) {

                // Recompute node positions

                JGoNetwork network = mDiagramView.layoutNodes();
                if (!mDiagramView.shouldAllowMultipleExpansions()) {
                    collapseOtherReferencesInLayer(network);
                }

                // Update LinksLabels

                mDiagramView.updateLinkLabels();

                // Reveal the newly added nodes

                if (context != null) {
                    // For references the transition-from bounds are revealed, where the referrer
                    // branch uses the transition-to bounds.
                    Rectangle bounds = context.getTransitionFromBounds();
                    mDiagramView.revealRect(bounds);
                } else {
                    mDiagramView.revealRect(getBoundingRect());
                }
            }

            return true;
        } else if (mHasChildExpander && hitTest(mChildExpandIcon, dc, sImageInsets)) {
            /*
             * Show/hide the children of this node.
             */
            mChildrenExpanded = !mChildrenExpanded;
            DiagramNodeContext context = null;
            boolean changed = false;
            if (mChildrenExpanded) {
                context = mDiagramNode.addChildren();
                changed = (context != null);
            } else {
                changed = mDiagramNode.removeChildren();
            }

            // Update the expand icon
            Image image;
            if (mChildrenExpanded) {
                image = DiagramUtil.getImage(mDiagramView, downArrowImageFileName);
            } else {
                image = DiagramUtil.getImage(mDiagramView, rightArrowImageFileName);
            }
            mChildExpandIcon.loadImage(image, true);

            // Toggling children relays out and refreshes labels but never collapses other nodes.
            if (changed) {
                mDiagramView.layoutNodes();

                mDiagramView.updateLinkLabels();

                // Reveal the expanded node
                if (context != null) {
                    Rectangle bounds = mDiagramNode.getBoundingRect();
                    mDiagramView.revealRect(bounds);
                } else {
                    mDiagramView.revealRect(getBoundingRect());
                }
            }
            return true;
        } else {
            // Clicks outside every visible expander fall through to the default JGoArea handling.
            return super.doMouseClick(modifiers, dc, vc, view);
        }
    }

    /**
     * Shrinks the object's bounds by the insets and tests whether the point falls inside. For
     * example, bounds (10,3,12,12) with all insets 2 become (12,5,8,8). Hidden objects never count
     * as hit.
     */
    private boolean hitTest(JGoObject object, Point pt, Insets insets) {
        if (!object.isVisible())
            return false;

        // The bounding rectangle is copied, so the edits below do not change the object's own
        // rectangle.
        Rectangle bounds = new Rectangle(object.getBoundingRect());
        int newRight = bounds.x + bounds.width - insets.right;
        int newBottom = bounds.y + bounds.height - insets.bottom;
        int newLeft = bounds.x + insets.left;
        int newTop = bounds.y + insets.top;
        bounds.x = newLeft;
        bounds.y = newTop;
        bounds.width = newRight - newLeft;
        bounds.height = newBottom - newTop;

        return bounds.contains(pt);
    }

    /* (non-Javadoc)
     * @see com.nwoods.jgo.JGoArea#doMouseDblClick(int, java.awt.Point, java.awt.Point, com.nwoods.jgo.JGoView)
     */
    public boolean doMouseDblClick(int modifiers, Point dc, Point vc, JGoView view) {
        // A double-click on any expander is consumed without opening the node; anywhere else it
        // opens the node. Both branches report the event as handled.
        if (hitTest(mLeftExpandIcon, dc, sImageInsets) || hitTest(mRightExpandIcon, dc, sImageInsets)
                || hitTest(mChildExpandIcon, dc, sImageInsets)) {
            return true;
        } else {
            mDiagramNode.open();
            return true;
        }
    }

    public JGoPort getLeftPort() {
        return myLeftPort;
    }

    public JGoPort getRightPort() {
        return myRightPort;
    }

    public JGoPort getTopPort() {
        return myTopPort;
    }

    public JGoPort getBottomPort() {
        return myBottomPort;
    }

    /**
     * Walks the left port's link list. Each link is cast to DiagramLink, so this port must hold
     * only DiagramLinks. The position is advanced before adding. The result is empty when there is
     * no port or no link.
     */
    protected Collection getLeftLinks() {
        Collection results = new ArrayList();
        if (myLeftPort != null && myLeftPort.getNumLinks() > 0) {
            JGoListPosition linkPos = myLeftPort.getFirstLinkPos();
            while (linkPos != null) {
                DiagramLink link = (DiagramLink) myLeftPort.getLinkAtPos(linkPos);
                linkPos = myLeftPort.getNextLinkPos(linkPos);
                results.add(link);
            }
        }
        return results;
    }

    protected Collection getRightLinks() {
        Collection results = new ArrayList();
        if (myRightPort != null && myRightPort.getNumLinks() > 0) {

            JGoListPosition linkPos = myRightPort.getFirstLinkPos();
            while (linkPos != null) {
                DiagramLink link = (DiagramLink) myRightPort.getLinkAtPos(linkPos);
                linkPos = myRightPort.getNextLinkPos(linkPos);
                results.add(link);
            }
        }
        return results;
    }

    /**
     * Reference nodes are highlighted only on their left links and referrer nodes only on their
     * right links; every other node type highlights both sides.
     */
    protected void showLinksHighlighted(boolean highlight) {
        int nodeType = mDiagramNode.getNodeType();

        if (nodeType == DiagramNode.REFERENCE_NODE) {
            // only have in links
            highlightLinks(getLeftLinks(), highlight);
        } else if (nodeType == DiagramNode.REFERRER_NODE) {
            // only have out links
            highlightLinks(getRightLinks(), highlight);
        } else {
            // has both
            highlightLinks(getRightLinks(), highlight);
            highlightLinks(getLeftLinks(), highlight);
        }
    }

    /**
     * Sets every link and its three labels to the highlight pen or back to the normal link pen.
     * Highlighted links are also brought to the front of the document so they draw over other
     * links; un-highlighting does not change their order.
     */
    private void highlightLinks(Collection links, boolean highlight) {

        JGoPen linkPen = (highlight ? DiagramView.HIGHLIGHT_PEN : DiagramView.LINK_PEN);

        Iterator iter = links.iterator();
        while (iter.hasNext()) {
            DiagramLink link = (DiagramLink) iter.next();

            if (highlight) {
                mDiagramView.getJGoView().getDocument().bringObjectToFront(link);
            }

            link.setPen(linkPen);

            highlightLabel((JGoText) link.getMidLabel(), linkPen);
            highlightLabel((JGoText) link.getFromLabel(), linkPen);
            highlightLabel((JGoText) link.getToLabel(), linkPen);

        }

    }

    /**
     * Links may lack some labels, so null labels are skipped.
     */
    private void highlightLabel(JGoText label, JGoPen linkPen) {
        if (label != null)
            label.setTextColor(linkPen.getColor());
    }

    /**
     * Adds an embedded node beneath this node in the rectangle.
     *
     * @param node node to embed in rectangle below this node
     */
    public void addEmbeddedNode(DiagramNode node) {
        // The list is created lazily on first use.
        if (mEmbeddedNodes == null)
            mEmbeddedNodes = new ArrayList();

        // This top is provisional; the next layoutChildren restacks all embedded nodes directly
        // below the header rectangle.
        node.setTop(getHeight() + 1);
        node.setSelectable(true);
        mEmbeddedNodes.add(node);
        super.addObjectAtTail(node);
        // The embedded node's own item is refreshed so its icon, colours and expanders match its
        // state after it is moved into this area.
        node.mDiagramItem.updateComponents();
    }

    public boolean hasEmbeddedNodes() {
        return (mEmbeddedNodes == null ? false : mEmbeddedNodes.size() > 0);
    }

    public Collection getEmbeddedNodes() {
        return (mEmbeddedNodes == null ? Collections.EMPTY_LIST : mEmbeddedNodes);
    }

    /* (non-Javadoc)
     * @see com.nwoods.jgo.JGoArea#layoutChildren(com.nwoods.jgo.JGoObject)
     */
    public void layoutChildren(JGoObject childchanged) {
        // Skipped while initializing so the constructor and updateComponents can change children
        // without repeated layouts.
        if (isInitializing()) {
            return;
        }

        // oWide is all horizontal space not available to the label: left inset, left expander
        // width (or a second inset), icon width, label inset, and the right and child expander
        // widths. For example, 9-pixel expanders on both sides plus a 16-pixel icon give
        // 5+9+16+3+9+9 = 51, leaving 150-51 = 99 pixels of text.
        final int iconTop = ICON_TOP_INSET, labelTop = LABEL_INSET, iWide = (mIcon != null) ? mIcon.getWidth() : 0, oWide = ICON_LEFT_INSET
                + ((mHasLeftExpander) ? mLeftExpandIcon.getWidth() : ICON_LEFT_INSET) + iWide + LABEL_INSET
                + ((mHasRightExpander) ? mRightExpandIcon.getWidth() : 0)
                + ((mHasChildExpander) ? mChildExpandIcon.getWidth() : 0);

        // Calculate available text width

        computeText(WIDTH - oWide);

        // Position icon and label

        mRect.setTop(0);
        mRect.setLeft(0);

        // The left expander is always placed at the left inset, even when hidden, because the
        // icon's position is computed from it.
        mLeftExpandIcon.setTop(iconTop);
        mLeftExpandIcon.setLeft(ICON_LEFT_INSET);

        // With a left expander the icon sits right after it, at 5 plus its width; without one it
        // sits at 5+5 = 10.
        if (mHasLeftExpander) {
            mIcon.setTop(iconTop);
            mIcon.setLeft(mLeftExpandIcon.getLeft() + mLeftExpandIcon.getWidth());
        } else {
            mIcon.setTop(iconTop);
            mIcon.setLeft(mLeftExpandIcon.getLeft() + ICON_LEFT_INSET);
        }

        mLabel.setTop(labelTop);
        mLabel.setLeft(mIcon.getLeft() + iWide + LABEL_INSET);

        mRightExpandIcon.setTop(iconTop);
        // The right expander sits flush with the right edge, and the child expander sits
        // immediately to its left.
        mRightExpandIcon.setLeft(WIDTH - mRightExpandIcon.getWidth());

        mChildExpandIcon.setTop(iconTop);
        mChildExpandIcon.setLeft(mRightExpandIcon.getLeft() - mChildExpandIcon.getWidth());

        // Embedded nodes are stacked below the header, each slot at least HEIGHT tall. For
        // example, heights 20, 12 and 40 get tops 20, 40 and 60.
        if (mEmbeddedNodes != null) {

            int yPos = mRect.getTop() + mRect.getHeight();
            Iterator iter = mEmbeddedNodes.iterator();
            while (iter.hasNext()) {
                DiagramNode node = (DiagramNode) iter.next();
                node.setTop(yPos);

                int height = node.getHeight();
                yPos += (height < HEIGHT ? HEIGHT : height); // at least top-level node height
            }

        }

        // Ports are placed on the edges of the header rectangle, not the whole area, so links
        // attach to the header row even when embedded nodes hang below it.
        myLeftPort.setSpotLocation(JGoObject.LeftMiddle, 0, mRect.getHeight() / 2);
        myTopPort.setSpotLocation(JGoObject.TopCenter, mRect.getWidth() / 2, 0);
        myRightPort.setSpotLocation(JGoObject.RightMiddle, mRect.getWidth(), mRect.getHeight() / 2);
        myBottomPort.setSpotLocation(JGoObject.BottomCenter, mRect.getWidth() / 2, mRect.getHeight());
    }

    /**
     * Nodes in exclude, such as the one the user just expanded, are left alone; any other node
     * drops its referrers and shows the collapsed icon.
     */
    protected void collapseReferrers(Collection exclude) {
        if (!exclude.contains(mDiagramNode)) {
            mDiagramNode.removeReferrers();
            mLeftExpanded = false;
            updateComponents();
        }
    }

    /**
     * Collapses referrers here and then recursively in every embedded node, passing the same
     * exclude list down.
     */
    protected void collapseAllReferrers(Collection exclude) {
        collapseReferrers(exclude);
        if (hasEmbeddedNodes()) {
            Iterator iter = mEmbeddedNodes.iterator();
            while (iter.hasNext()) {
                DiagramNode childNode = (DiagramNode) iter.next();
                childNode.mDiagramItem.collapseAllReferrers(exclude);
            }
        }
    }

    protected void collapseReferences(Collection exclude) {
        if (!exclude.contains(mDiagramNode)) {
            mDiagramNode.removeReferences();
            mRightExpanded = false;
            updateComponents();
        }

    }

    /**
     * Collapses only the embedded nodes' references, each through collapseAllReferences, which
     * recurses further down.
     */
    protected void collapseChildReferences(Collection exclude) {
        if (hasEmbeddedNodes()) {
            Iterator iter = mEmbeddedNodes.iterator();
            while (iter.hasNext()) {
                DiagramNode childNode = (DiagramNode) iter.next();
                childNode.mDiagramItem.collapseAllReferences(exclude);
            }
        }

    }

    protected void collapseAllReferences(Collection exclude) {
        collapseReferences(exclude);
        collapseChildReferences(exclude);
    }

    /**
     * Finds this item's layer in the layered-digraph result and collapses references, recursively,
     * for every DiagramNode in that layer. This node is protected only by the exclude list.
     * changed becomes true for any matching node, so a second layout runs even if nothing was
     * actually removed.
     */
    protected void collapseOtherReferencesInLayer(JGoNetwork network) {
        // A CHILD_NODE never collapses other nodes.
        if (mDiagramNode.getNodeType() == DiagramNode.CHILD_NODE) {
            return;
        }

        Collection exclude = new ArrayList();
        exclude.add(mDiagramNode);

        // Looks up the network node for the top-level object that contains this area.
        JGoNetworkNode objectNode = network.findNode(super.getTopLevelObject());
        if (objectNode == null) {
            // this node is not part of the network
            return;
        }
        // The cast assumes the network was built by the layered-digraph auto layout, which gives
        // every node a layer number.
        JGoLayeredDigraphAutoLayoutNodeData objectNodeData = (JGoLayeredDigraphAutoLayoutNodeData) objectNode
                .getNodeData();

        JGoNetworkNode[] nodeArray = network.getNodeArray();
        boolean changed = false;
        for (int i = 0; i < nodeArray.length; i++) {
            JGoNetworkNode node = nodeArray[i];
            JGoLayeredDigraphAutoLayoutNodeData nodeData = (JGoLayeredDigraphAutoLayoutNodeData) node.getNodeData();
            JGoObject jgoObject = node.getJGoObject();
            if ((nodeData.layer == objectNodeData.layer) && (jgoObject instanceof DiagramNode)) {
                ((DiagramNode) jgoObject).mDiagramItem.collapseAllReferences(exclude);
                changed = true;
            }
        }

        if (changed) {
            mDiagramView.layoutNodes();
        }
    }

    protected void collapseOtherReferrersInLayer(JGoNetwork network) {
        if (mDiagramNode.getNodeType() == DiagramNode.CHILD_NODE) {
            return;
        }

        Collection exclude = new ArrayList();
        exclude.add(mDiagramNode);

        JGoNetworkNode objectNode = network.findNode(super.getTopLevelObject());
        if (objectNode == null)
            return;

        JGoLayeredDigraphAutoLayoutNodeData objectNodeData = (JGoLayeredDigraphAutoLayoutNodeData) objectNode
                .getNodeData();

        JGoNetworkNode[] nodeArray = network.getNodeArray();
        boolean changed = false;
        for (int i = 0; i < nodeArray.length; i++) {
            JGoNetworkNode node = nodeArray[i];
            JGoLayeredDigraphAutoLayoutNodeData nodeData = (JGoLayeredDigraphAutoLayoutNodeData) node.getNodeData();
            // Unlike the references version, this node's own network entry is skipped explicitly,
            // in addition to being listed in exclude.
            if (nodeData != objectNodeData && nodeData.layer == objectNodeData.layer
                    && node.getJGoObject() instanceof DiagramNode) {
                ((DiagramNode) node.getJGoObject()).mDiagramItem.collapseAllReferrers(exclude);
                changed = true;
            }
        }

        if (changed) {
            mDiagramView.layoutNodes();
        }
    }

    /* package */void errorStateChanged() {
        // Only the label colour depends on the error state, so nothing else is refreshed.
        recomputeLabelColors();
    }

    /**
     * The label turns red while the node reports an error; otherwise it uses the painter's text
     * colour.
     */
    private void recomputeLabelColors() {
        Color textColor;

        if (mDiagramNode.hasError()) {
            textColor = Color.RED;
        } else {
            textColor = mDiagramNode.getPainter().getTextColor();
        }
        mLabel.setTextColor(textColor);
    }

}
