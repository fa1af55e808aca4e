/*
 * Draws one artifact of the explorer diagram as a composite area: an optional icon, a label cut to
 * fit the width, optional plus/minus expander images on the left and right, a rectangle painted by
 * a stock painter behind them, and four ports for links. The constructor builds the children while
 * the area is marked initializing, so layoutChildren does nothing until setObject fills them and
 * clears that flag. A click on an expander asks the owning XaminerView to add linked nodes, or
 * removes them recursively, then lays out the document again, repositions link labels and scrolls.
 * Subclasses answer the questions about the artifact.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.util.DebugUtil;
import com.m7.util.StringUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.diagram.DiagramRectPainter;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.FontPreferences;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

/**
 * A graph node in a diagram.
 *
 * <p>
 * Nodes are linked together through their ports.
 *
 */
abstract class XaminerNode extends JGoArea
{

    public XaminerNode(Object artifact, XaminerView panel,
            boolean isCenter, boolean addLeftExpander, boolean leftExpanded,
            boolean addRightExpander, boolean rightExpanded)
    {
        // Keeps layoutChildren from running while children are still being added; setObject at the
        // end of the constructor clears the flag and runs the first layout.
        setInitializing(true);

        mRightExpanded = rightExpanded;
        mLeftExpanded = leftExpanded;
        mHasLeftExpander = addLeftExpander;
        mHasRightExpander = addRightExpander;

        mPanel = panel;
        mIsCenter = isCenter;
        mIcon = new JGoImage();
        mIcon.setResizable(false);
        mIcon.setAutoRescale(false);
        mIcon.setSelectable(false);
        addObjectAtTail(mIcon);
        setAutoRescale(false);

        mLabel = new JGoText();
        mLabel.setTransparent(true);
        mLabel.setSelectable(false);
        mLabel.setResizable(false);
        mLabel.setWidth(WIDTH);
        addObjectAtTail(mLabel);
        if (mHasLeftExpander)
        {
            mLeftExpandIcon = new JGoImage();
            mLeftExpandIcon.setSelectable(false);
            addObjectAtTail(mLeftExpandIcon);
            // The expander image is created and laid out even when it is hidden, so an artifact
            // with no referrers keeps the same geometry.
            mLeftExpandIcon.setVisible(hasReferrers(artifact));
        }
        if (mHasRightExpander)
        {
            mRightExpandIcon = new JGoImage();
            mRightExpandIcon.setSelectable(false);
            addObjectAtTail(mRightExpandIcon);
            mRightExpandIcon.setVisible(hasReferences(artifact));
        }
        // Each port takes its side as both from and to spot; its actual location is set later by
        // layoutChildren.
        myTopPort = createPort(JGoObject.TopCenter);
        myRightPort = createPort(JGoObject.RightCenter);
        myBottomPort = createPort(JGoObject.BottomCenter);
        myLeftPort = createPort(JGoObject.LeftCenter);
        // Painting is delegated to the stock painter over this rectangle's own bounds, so it
        // follows whatever width and height layoutChildren gives it.
        mRect = new JGoRectangle() {
            public void paint(Graphics2D g, JGoView view) {
                getRectPainter().paint(getBoundingRect(), g);
            }
        };
        // Added after the icon and label, but setObject later sends it to the back and brings the
        // label to the front so the painted box sits behind them.
        addObjectAtTail(mRect);
        addObjectAtTail(myTopPort);
        addObjectAtTail(myRightPort);
        addObjectAtTail(myBottomPort);
        addObjectAtTail(myLeftPort);
        setDraggable(false);
        setResizable(false);
        setSelectable(true);

        // Must be the last step: it needs every child above to exist, and it ends initialization
        // and triggers the first layout.
        setObject(artifact);
    }


    private DiagramRectPainter getRectPainter()
    {
        // Stock painter 4 for the center node, 0 otherwise.
        int type = mIsCenter ? 4 : 0;
        return DiagramRectPainter.getStockPainter(type);
    }


    /**
     * Decides at construction whether the left expander is visible.
     */
    protected abstract boolean hasReferrers(Object artifact);


    /**
     * Decides at construction whether the right expander is visible.
     */
    protected abstract boolean hasReferences(Object artifact);


    /**
     * A null result means no icon, and layout then places the label at the left edge instead.
     * Calls with a String file name resolve to the private static overload below, not to this
     * method.
     */
    protected abstract Image getImage(Object artifact);


    /**
     * A true result turns the label red in setObject.
     */
    protected abstract boolean hasError();


    /**
     * Text for the label; computeText shortens it until it fits the free width.
     */
    protected abstract String getObjectDisplayName();


    /**
     * Get a string which describes the object, used for the tool tip.
     */
    protected abstract String getObjectDescription();

    /**
     * Invoked by XaminerView when the node is double clicked.
     */
    protected abstract void openObject();


    /**
     * Disable the expansion graphics.
     * <p>
     * Refresh the node in order to redraw it.
     */
    protected void disableExpanders() {
        // The icons may be null when a side never had an expander, hence the checks; clearing the
        // flags then makes setObject and layoutChildren leave out their widths.
        if (mRightExpandIcon != null)
            mRightExpandIcon.setVisible(false);
        if (mLeftExpandIcon != null)
            mLeftExpandIcon.setVisible(false);
        mHasRightExpander = false;
        mHasLeftExpander = false;
        setObject(mArtifact);
    }


    /**
     * Each expander's hit area is its bounds grown by 5 pixels on every side, so a 9x9 image at
     * (0, 2) answers clicks from (-5, -3) to (14, 16). A hit on a visible expander flips its
     * state, swaps the plus and minus image even when nothing changed, and returns true to consume
     * the click; other clicks go to the superclass.
     */
    public boolean doMouseClick( int modifiers, Point dc, Point vc, JGoView view )
    {
        Rectangle leftrect = null;
        if (mHasLeftExpander)
        {
            leftrect = new Rectangle(mLeftExpandIcon.getBoundingRect());
            leftrect.x -= 5;
            leftrect.y -= 5;
            leftrect.width += 10;
            leftrect.height += 10;
        }
        Rectangle rightrect = null;
        if (mHasRightExpander)
        {
            rightrect = new Rectangle(mRightExpandIcon.getBoundingRect());
            rightrect.x -= 5;
            rightrect.y -= 5;
            rightrect.width += 10;
            rightrect.height += 10;
        }
        if (mHasLeftExpander && mLeftExpandIcon.isVisible() && leftrect.contains( dc ))
        {
            mLeftExpanded = !mLeftExpanded;
            boolean changed = false;
            if (mLeftExpanded)
            {
                // The view reports whether any referrer node was added; collapsing instead removes
                // the whole chain hanging off the left port.
                changed = mPanel.addTransitionsInto(this);
            }
            else
                changed = removeReferrers(view);
            Image image = null;
            if (mLeftExpanded)
                image = getImage(minusImageFileName);
            else
                image = getImage(plusImageFileName);
            mLeftExpandIcon.loadImage(image, true);
            if (changed)
            {
                // Layout must come before label positioning, because labels are placed along the
                // links' new routes.
                mPanel.layoutNodes();
                updateLinkLabels(view);
                mPanel.revealRect(getBoundingRect());
            }
            return true;
        }
        else if (mHasRightExpander && mRightExpandIcon.isVisible() && rightrect.contains( dc ))
        {
            mRightExpanded = !mRightExpanded;
            boolean changed = false;
            XaminerNode first = null;
            if (mRightExpanded)
            {
                // The view returns the first node it added, or null when nothing was added.
                first = mPanel.addTransitionsFrom(this);
                changed = (first != null);
            }
            else
                changed = removeReferences(view);
            Image image = null;
            if (mRightExpanded)
                image = getImage(minusImageFileName);
            else
                image = getImage(plusImageFileName);
            mRightExpandIcon.loadImage(image, true);
            if (changed)
            {
                mPanel.layoutNodes();
                updateLinkLabels(view);
                if (first != null)
                {
                    // A 1x1 rectangle at the top-right corner of the first added node, so
                    // revealRect scrolls only far enough to bring that corner into view.
                    Rectangle r = new Rectangle(new Point(first.getBoundingRect().x + first.getBoundingRect().width,
                                                          first.getBoundingRect().y),
                                                new Dimension(1, 1));
                    mPanel.revealRect(r);
                }
                else
                {
                    mPanel.revealRect(getBoundingRect());
                }
            }
            return true;
        }
        else
            return super.doMouseClick(modifiers, dc, vc, view);
    }
	/**
	 * Update all of the link labels now that we've laid everything out.
	 */
	private void updateLinkLabels(JGoView view) {
		// Walks every top-level object of the document, not just links touching this node, because
		// the layout may have moved any of them.
		JGoDocument doc = view.getDocument();
		for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos)) {
			JGoObject object = doc.getObjectAtPos(pos);
			if (object instanceof JGoLabeledLink) {
				((JGoLabeledLink) object).positionLabels();
			}
		}
	}

    /**
     * Ports are tiny (3x3) and use the same spot for incoming and outgoing links, so links attach
     * at the middle of the chosen side.
     */
    public JGoPort createPort( int spot )
    {
        JGoPort port = new JGoPort();
        port.setStyle(0);
        port.setSize(3, 3);
        port.setFromSpot(spot);
        port.setToSpot(spot);
        port.setAutoRescale(false);
        return port;
    }


    public Object getObject() {
        return mArtifact;
    }


    /**
     * Label color is set only for error or center nodes; other nodes keep the label's current
     * color. Initialization is cleared just before layoutChildren, which would otherwise return at
     * once.
     */
    public void setObject( Object artifact ) {
        mArtifact = artifact;

        mLabel.setAutoResize(false);
        mLabel.setFaceName(FontPreferences.getFontName("diagram"));
        mLabel.setFontSize(FontPreferences.getFontSize("diagram"));
        mLabel.setMultiline(false);
        mLabel.setSelectable(false);
        if (hasError())
            mLabel.setTextColor(Color.RED);
        else
            if (mIsCenter)
        {
            mLabel.setTextColor(getRectPainter().getTextColor());
        }
        Image image = getImage(artifact);
        // With no image the icon stays null, and getIconWidth then reports 0 so label and port
        // positions shift left.
        if (image == null)
            mIcon = null;
        else
        {
            mIcon = new JGoImage();
            mIcon.loadImage(image, true);
            mIcon.setSize(image.getWidth(null), image.getHeight(null));
            mIcon.setSelectable(false);
            addObjectAtTail(mIcon);
        }
        if (mHasLeftExpander)
        {
            if (mLeftExpanded)
                image = getImage(minusImageFileName);
            else
                image = getImage(plusImageFileName);
            // Plus means collapsed and minus means expanded, for both sides.
            mLeftExpandIcon.loadImage(image, true);
            mLeftExpandIcon.setSize(image.getWidth(null), image.getHeight(null));
            mLeftExpandIcon.setSelectable(false);
        }
        if (mHasRightExpander)
        {
            if (mRightExpanded)
                image = getImage(minusImageFileName);
            else
                image = getImage(plusImageFileName);
            mRightExpandIcon.loadImage(image, true);
            mRightExpandIcon.setSize(image.getWidth(null), image.getHeight(null));
            mRightExpandIcon.setSelectable(false);
        }
        bringObjectToFront(mLabel);
        sendObjectToBack(mRect);
        mRect.setSelectable(false);
        mRect.setResizable(false);
        mRect.setDraggable(false);
        setInitializing(false);
        layoutChildren(null);
    }


    /**
     * Images are loaded through the shared cache under its global owner, resolved against the
     * resources base class.
     */
    private static Image getImage(String fileName) {
        Image result =
                ImageCache.getImage(ImageCache.GLOBAL_OWNER, fileName,
                    ResourceKeys.baseClass());
        return result;
    }


    /**
     * Depth-first: each node reached through the left port first removes its own referrers, then
     * it, any to-label of the link and the link leave the document. The next position is read
     * before those removals. Returns true when at least one link was handled.
     */
    private boolean removeReferrers(JGoView view) {
        boolean changed = false;
        if (getLeftPort() != null && getLeftPort().getNumLinks() > 0)
        {
            JGoListPosition linkPos = getLeftPort().getFirstLinkPos();
            while (linkPos != null)
            {
                changed = true;
                JGoLink link = getLeftPort().getLinkAtPos(linkPos);
                JGoPort other = link.getOtherPort(getLeftPort());
                XaminerNode node = (XaminerNode) other.getParentNode();
                node.removeReferrers(view);
                linkPos = getLeftPort().getNextLinkPos(linkPos);
                view.getDocument().removeObject(node);
                if (link instanceof JGoLabeledLink) {
                	JGoObject label = ((JGoLabeledLink) link).getToLabel();
                	if (label != null) {
                		((JGoLabeledLink) link).setToLabel(null);
                		view.getDocument().removeObject(label);
                	}
                }
                view.getDocument().removeObject(link);
            }
        }
        return changed;
    }


    /**
     * Same recursive removal as removeReferrers but through the right port; every link there is
     * cast to JGoLabeledLink, and the next position is read before recursing.
     */
    private boolean removeReferences(JGoView view) {
        boolean changed = false;
        if (getRightPort() != null && getRightPort().getNumLinks() > 0)
        {
            JGoListPosition linkPos = getRightPort().getFirstLinkPos();
            while (linkPos != null)
            {
                changed = true;
                JGoLabeledLink link =
                    (JGoLabeledLink) (getRightPort().getLinkAtPos(linkPos));
                JGoPort other = link.getOtherPort(getRightPort());
                XaminerNode node = (XaminerNode) other.getParentNode();
                linkPos = getRightPort().getNextLinkPos(linkPos);
                node.removeReferences(view);
                view.getDocument().removeObject(node);
                JGoObject label = link.getToLabel();
                if (label != null) {
                	link.setToLabel(null);
                	view.getDocument().removeObject(label);
                }
                view.getDocument().removeObject(link);
            }
        }
        return changed;
    }


    /**
     * Free width is the node width minus icon, both expander widths and twice the inset; e.g.
     * width 120, icon 16, two 9-pixel expanders: 120 - 16 - 9 - 9 - 6 = 80 pixels. Longer names
     * are cut one character at a time until they fit or become empty.
     */
    private void computeText() {
        if (sMetrics == null) {
            // Metrics are taken from the panel once the diagram font is set.
            mPanel.setFont(FontPreferences.getFont("diagram"));
            sMetrics = mPanel.getFontMetrics(mPanel.getFont());
        }
        String str = getObjectDisplayName();
        int width = sMetrics.stringWidth(str);
        int availWidth =
            getWidth() - getIconWidth() -
            (mHasRightExpander ? mRightExpandIcon.getWidth() : 0) -
            (mHasLeftExpander ? mLeftExpandIcon.getWidth() : 0) - (2 * LABEL_INSET);

        if (width > availWidth) {
            int len = str.length() - 1;
            while (str.length() > 0 && sMetrics.stringWidth(str) > availWidth) {
                str = StringUtil.truncate(str, --len);
            }
        }
        mLabel.setText(str);
    }


    public JGoPort getTopPort() {
        return myTopPort;
    }


    public JGoPort getLeftPort() {
        return myLeftPort;
    }


    public JGoPort getRightPort() {
        return myRightPort;
    }


    /**
     * Places children left to right: left expander at 0, icon after it and label after the icon
     * plus inset; e.g. a 9-wide expander and 16-wide icon put the icon at 9 and the label at 28.
     * Without a left expander the icon sits at 2.
     */
    public void layoutChildren(JGoObject childchanged) {
        if ( isInitializing() )
            return;
        computeText();
        if (mIcon != null)
            mIcon.setTop(2);
        if (mHasLeftExpander)
        {
            if ( mIcon != null ) {
				mIcon.setLeft(mLeftExpandIcon.getWidth());
			}
            mLeftExpandIcon.setLeft(0);
            mLeftExpandIcon.setTop((mIcon == null) ? 0 : mIcon.getTop());
            mLabel.setLeft(mLeftExpandIcon.getWidth() + getIconWidth() +
                    LABEL_INSET);
        }
        else
        {
            if ( mIcon != null ) {
				mIcon.setLeft(2);
			}
            mLabel.setLeft(2 + getIconWidth() + LABEL_INSET);
        }
        int labelTop = (mIcon == null) ? 0 : mIcon.getTop();
        if (mHasRightExpander)
        {
            mRightExpandIcon.setTop(labelTop);
            mRightExpandIcon.setLeft(getWidth() - mRightExpandIcon.getWidth());
        }
        mLabel.setTop(labelTop);
        mRect.setWidth(getWidth());
        mRect.setHeight(20);

        // Compute ports so links are displayed and routed properly.
        int iconTop = (mIcon == null) ? 0 : mIcon.getTop();
        int iconLeft = (mIcon == null) ? 0 : mIcon.getLeft();
        // Side ports sit at the vertical middle of the area, while top and bottom ports are
        // centered over the icon; e.g. icon left 9 and width 16 put them at x 17.
        myLeftPort.setSpotLocation(JGoObject.LeftCenter, 0, getTop() +
                (getHeight() / 2));
        myTopPort.setSpotLocation(JGoObject.TopCenter, iconLeft +
                (getIconWidth() / 2), iconTop);
        myRightPort.setSpotLocation(JGoObject.RightCenter, getWidth(),
                getTop() + (getHeight() / 2));
        myBottomPort.setSpotLocation(JGoObject.BottomCenter, iconLeft +
                (getIconWidth() / 2), getTop() + getHeight());
    }


    /**
     * Returns 0 for a missing icon, so callers need no null check.
     */
    private int getIconWidth() {
        int iconWidth = (mIcon == null) ? 0 : mIcon.getWidth();
        return iconWidth;
    }


    /**
     * In a debug build with Caps Lock on, the artifact's toString is turned into a table with
     * alternating tokens as bold name and value cells. The replacements keep pairs aligned:
     * "type:\n" becomes "type: \n" so a blank value still yields a token, and ":/" loses its colon
     * so it does not split a value.
     */
    public String getToolTipText() {
        String desc = getObjectDescription();
        String result = "";
        // Enhance tooltip with object details, if we are in DEBUG mode and the "CAPS LOCK"
        // is ON.
        if (DebugUtil.isDebugBuild() && Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
        {
            String str = mArtifact.toString();
            // manage breaks
            str = StringUtil.strReplaceAll(str, ":\n", ": \n");
            str = StringUtil.strReplaceAll(str, "name:", "name: ");
            str = StringUtil.strReplaceAll(str, ":/", "/");
            result += "<hr>" + "<table>";
            StringTokenizer tz = new StringTokenizer(str, ":\n", false);
            for (int i=0; tz.hasMoreTokens(); i++)
            {
                boolean isName = i%2 == 0;
                if (isName) result += "<tr>";
                String prefix = isName ? "<b><font color='#00008B'>" : "";
                String suffix = isName ? "</b></font>" : "";
                result += "<td>" + prefix + tz.nextToken() + suffix + "</td>";
                if (!isName) result += "</tr>";
            }
            result += "</table>";
        }
        return "<html>" + desc + result + "</html>";
    }


    public JGoPort getBottomPort() {
        return myBottomPort;
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // DATA
    //
    ////////////////////////////////////////////////////////////////////////////
    /**
     * The artifact bound to this node.
     */
    public Object mArtifact;
    /**
     * A flag saying if this node represents the center node of a map.
     */
    public boolean mIsCenter;
    /**
     * Replaced by setObject; null when the artifact has no image.
     */
    private JGoImage mIcon;
    /**
     * Created only when a right expander was requested at construction; every use is guarded by
     * mHasRightExpander.
     */
    private JGoImage mRightExpandIcon;
    private JGoImage mLeftExpandIcon;
    /**
     * Fixed at WIDTH wide; its text comes from computeText.
     */
    private JGoText mLabel;
    /**
     * Created in the constructor and positioned by layoutChildren.
     */
    private JGoPort myTopPort = null;
    private JGoPort myRightPort = null;
    private JGoPort myBottomPort = null;
    private JGoPort myLeftPort = null;
    /**
     * Current toggle state, which also picks the minus or plus image.
     */
    private boolean mLeftExpanded;
    private boolean mRightExpanded;
    /**
     * A flag saying if this node has a "+/-" for expansion on the left.
     */
    private boolean mHasLeftExpander;
    /**
     * Do exactly as {@link #mHasLeftExpander} but for the right expander.
     */
    private boolean mHasRightExpander;
    /**
     * Drawn by the stock painter at the node width and a fixed height of 20.
     */
    private JGoRectangle mRect;
    /**
     * Shared by all nodes and taken from the panel's diagram font on first use; later font changes
     * do not refresh it.
     */
    private static FontMetrics sMetrics;
    /**
     * The view that adds linked nodes, lays out the document and scrolls.
     */
    protected XaminerView mPanel;

    /**
     * Width of the label.
     */
    private static final int WIDTH = 120;
    /**
     * Gap between the icon and the label; also subtracted twice from the label's free width.
     */
    private static final int LABEL_INSET = 3;
    /**
     * Image names resolved through ImageCache.
     */
    private static final String plusImageFileName = "plus.gif";
    private static final String minusImageFileName = "minus.gif";

}
