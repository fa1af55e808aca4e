/*
 * Searchable tree for the outline view whose cells and tooltips come from an OutlineLabelProvider,
 * with the default provider used when none is given. A custom renderer colours unselected
 * server-script nodes dark blue and applies the provider's text and icon only when they are
 * non-null. Tooltips appear only when both this tree's flag and the "outlineView.showToolTips"
 * preference are on.
 */
package com.m7.wide.docoutline;

import com.m7.swing.SearchableTree;
import com.m7.util.ColorUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.DocumentElement;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

// ***************************************************************
//  OutlineTree
// ---------------------------------------------------------------
/**
 * This is a subclass of SearchableTree that renders outline nodes
 * through an OutlineLabelProvider.
 *
 */
public class OutlineTree extends SearchableTree
{
    /**
     * Never null after construction, since a default provider replaces a null argument.
     */
    private OutlineLabelProvider mLabelProvider;
    private boolean mShowToolTips = true;

    public OutlineTree (TreeModel model)
    {
        this (model, null);
    }

    public OutlineTree (TreeModel model, OutlineLabelProvider labelProvider)
    {
        super (model);

        if (labelProvider == null)
        {
            labelProvider = new OutlineLabelProvider();
        }

        mLabelProvider = labelProvider;
        // Setting a non-null tooltip registers the tree with Swing's tooltip manager, so
        // getToolTipText(MouseEvent) is consulted for each hover.
        setToolTipText ("");
        setCellRenderer (new ElemCellRenderer());
    }


    /**
     * Sets whether or not tooltips will be shown over nodes in this tree.
     */
    public void setShowToolTips (boolean b)
    {
        mShowToolTips = b;
    }


    // Returns the tooltip of the node under the mouse, if tooltips are enabled.
    public String getToolTipText (MouseEvent e)
    {
        if (!mShowToolTips)
        {
            return null;
        }

        // The preference is read on every hover, so changing it takes effect without rebuilding
        // the tree.
        if (!WideEnv.getEnv().getPreferenceManager().getBoolean ("outlineView.showToolTips"))
        {
            return null;
        }
        
        JTree tree = (JTree)e.getComponent();
        TreePath path = tree.getPathForLocation (e.getX(), e.getY());

        if (path == null)
        {
            return null;
        }

        // Assumes every tree node is an OutlineNode; the provider may return null, which shows no
        // tooltip.
        return mLabelProvider.getToolTipText ((OutlineNode)path.getLastPathComponent());
    }


    private class ElemCellRenderer extends DefaultTreeCellRenderer
    {
        public ElemCellRenderer()
        {}


        /**
         * The super call first resets colours, text and icon for this row, because the renderer
         * component is reused across rows. Provider results then override text and icon only when
         * non-null, so a null keeps toString and the default icon.
         */
        public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel,
                                                       boolean expanded, boolean leaf, int row,
                                                       boolean hasFocus)
        {
            // reset defaults
            Component result = super.getTreeCellRendererComponent (tree, value, sel,
                                                                   expanded, leaf, row, hasFocus);

            OutlineNode node = (OutlineNode)value;
            DocumentElement element = node.getElement();

            // The dark-blue colour is skipped for selected rows so the selection colours stay
            // readable.
            if (!sel && (element != null) &&
                (element.getType() == DocumentElement.SERVER_SCRIPT_ELEMENT))
            {
                setForeground (ColorUtil.getColorByName ("darkblue"));
            }
            
            String text = mLabelProvider.getText (node);

            if (text != null)
            {
                setText (text);
            }

            Image image = mLabelProvider.getImage (node);

            if (image != null)
            {
                setIcon (new ImageIcon (image));
            }

            return result;
        }
    }
}
