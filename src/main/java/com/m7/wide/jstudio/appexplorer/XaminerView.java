package com.m7.wide.jstudio.appexplorer;

import com.m7.util.SwingUtil;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Base class for all graphs (diagram) shown in the project tree.
 */
public abstract class XaminerView extends JPanel {

    protected XaminerNode mArtifactNode;
    protected Object mNodeObject;

    public XaminerView() {
        initContent();
    }


    /**
     * Return the view controlled by this panel.
     *
     * @return The controlled view.
     */
    public JGoView getJGoView() {
        return mDependencyComponent;
    }


    /**
     * Initialize panel content.
     */
    protected void initContent() {
        // removeAll lets a repeated call replace the component. The document is always taken from
        // the new component.
        removeAll();

        mDependencyComponent = new DependencyComponent();
        mGraphicsDocument = mDependencyComponent.getDocument();

        setLayout(new BorderLayout());
        add(mDependencyComponent, BorderLayout.CENTER);
        invalidate();
        validate();
    }


    /**
     * The constructor registers no listener. Selection, opening and context menus work only after
     * init is called.
     */
    public void init() {
        // Add listener to the view, in order to manage user selection.
        mDependencyComponent.addViewListener(new JGoViewListener() {
            public void viewChanged(JGoViewEvent e) {
                switch(e.getHint()) {
                    case 22: {
                        // Object clicked: select the object.
                        JGoObject obj = e.getJGoObject();
                        // The click may land on a child such as the icon or label. The top-level
                        // object is the node.
                        obj = obj.getTopLevelObject();
                        if (isRightClick(e) && obj instanceof XaminerNode) {
                            // Right click on a node.
                            showNodeContextMenu(e, (XaminerNode)obj);
                        } else if (obj instanceof XaminerNode){
                            // Left click on the object.
                            mDependencyComponent.getSelection().selectObject(obj);
                        }
                        break;
                    }
                    case 23: {
                        // Object double clicked: open it.
                        JGoObject obj = e.getJGoObject();
                        obj = obj.getTopLevelObject();
                        if (obj instanceof XaminerNode) {
                            XaminerNode node = (XaminerNode)obj;
                            node.openObject();
                        }
                        break;
                    }
                    case 24: {
                        // Click on the background (remove object
                        // selection).
                        mDependencyComponent.getSelection().clearSelection();

                        if (isRightClick(e)) {
                                showViewContextMenu(e);
                        }

                        break;
                    }
                }
            }
        });
    }


    protected void showViewContextMenu(JGoViewEvent event) {
        JPopupMenu viewMenu = getViewMenu();
        Point point = event.getPointViewCoords();
        SwingUtil.showPopupMenu(viewMenu, this,
                (int) (point.getX() + getLocation().getX()),
                (int) (point.getY() + getLocation().getY()));
    }


    private JPopupMenu getViewMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new ZoomInAction(mDependencyComponent));
        menu.add(new ZoomOutAction(mDependencyComponent));
        menu.add(new ZoomNormalAction(mDependencyComponent));
        return menu;
    }


    protected abstract void showNodeContextMenu(JGoViewEvent event,
            XaminerNode node);


    /**
     * Both the extended and the older button-3 mask are checked, so either form of the modifiers
     * counts as a right click.
     */
    private boolean isRightClick(JGoViewEvent event) {
        if ((event.getModifiers() & InputEvent.BUTTON3_DOWN_MASK) == 0 &&
                (event.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
            return false;
        }
        return true;
    }


    public void initNodes(Object nodeObject) {
        // A null object leaves the view unchanged.
        if (nodeObject == null)
            return;
        // Save cursor, and set a busy state for the view (for large selections
        // it may take some time to create node).
        Cursor oldcursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Disable refresh while working.
        mGraphicsDocument.setSuspendUpdates(true);

        mNodeObject = nodeObject;
        mArtifactNode = createNode(nodeObject);

        // layout the nodes in the view
        layoutNodes();
        // Enable refresh after the layout.
        mGraphicsDocument.setSuspendUpdates(false);

        // Restore cursor.
        setCursor(oldcursor);

        // Scroll view to the artifact.
        if (!mDependencyComponent.getViewRect().isEmpty()) {
            mDependencyComponent.scrollRectToVisible(mArtifactNode
                    .getBoundingRect());
        }
        mDependencyComponent.getSelection().selectObject(mArtifactNode);

    }


    protected abstract XaminerNode createNode(Object artifact);


    /**
     * Add all referrers to the selected XaminerNode.
     */
    protected abstract boolean addTransitionsInto(XaminerNode node);


    /**
     * Add all references to the selected XaminerNode.
     */
    protected abstract XaminerNode addTransitionsFrom(XaminerNode node);


    /**
     * The whole document is laid out again, not only the newly added nodes. The separations come
     * from mHorizSeparation and mVertSeparation.
     */
    public void layoutNodes() {
        JGoLayeredDigraphAutoLayout l =
            new JGoLayeredDigraphAutoLayout(
                    mGraphicsDocument,
                    mHorizSeparation,
                    mVertSeparation,
                    3,
                    0,
                    2,
                    1,
                    4,
                    1);
        l.performLayout();
    }


    public void dispose() {
    }


    public JComponent getRootComponent() {
        return mDependencyComponent;
    }


    /**
     * Reveal a rectangle in the view.
     * <p>
     * This method does not align the top-left corner of the rectangle to the
     * top-left corner of the view, but scrolls as little as possible in order
     * to see the whole given rectangle (relatively to the view size).
     * <p>
     *
     * @param contentRect The rectangle to reveal, in content coordinates.
     *
     */
    public void revealRect(Rectangle contentRect) {
        Rectangle viewRect = mDependencyComponent.getViewRect();
        if (containsRect(viewRect, contentRect))
            return;
        Dimension size = mDependencyComponent.getExtentSize();
        int newx;
        // The rectangle's far edge is aligned with the view's far edge. For example, view x=0
        // width 500 and rect x=520 width 100 give newx = 0+(620-0-500) = 120. A rectangle at least
        // as wide as the view is aligned by its left edge instead.
        if (contentRect.width < size.width) {
            newx = viewRect.x +
                    (contentRect.x + contentRect.width - viewRect.x -
                    viewRect.width);
        } else {
            newx = contentRect.x;
        }
        int newy;
        if (contentRect.height < size.height) {
            newy = viewRect.y + (contentRect.y + contentRect.height - viewRect.y -
                    viewRect.height);
        } else {
            newy = contentRect.y;
        }
        mDependencyComponent.setViewPosition(newx, newy);
    }


    private boolean containsRect(Rectangle rect, Rectangle obj) {
        int width = rect.width;
        int height = rect.height;
        int W = obj.width;
        int H = obj.height;
        // An empty view rectangle, or a target of negative size, counts as not contained, so
        // revealRect scrolls. Edges are inclusive.
        if ((width <= 0) || (height <= 0) || (W < 0) || (H < 0)) {
            return false;
        }
        int x = rect.x;
        int y = rect.y;
        int X = obj.x;
        int Y = obj.y;
        return ((X >= x) && (Y >= y) && ((X + W) <= (x + width)) &&
                ((Y + H) <= (y + height)));
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // DATA
    //
    ////////////////////////////////////////////////////////////////////////////
    DependencyComponent mDependencyComponent;
    protected int mHorizSeparation = 28;
    protected int mVertSeparation = 6;
    static FontMetrics sMetrics;
    static ImageIcon sLinkIcon;
    protected JGoDocument mGraphicsDocument;

}
