/*
 * JList that makes each item look like a hover button and reports clicks to registered selection
 * listeners. Mouse handlers track the hovered index (`mCurrentIndex`) and the pressed index
 * (`mPressedIndex`), then repaint. The inner renderer reads those two fields to choose a lowered
 * bevel for hover and a raised bevel while pressed. When a `HelpProvider` is set, items with a
 * help id show a help icon at the left edge on hover. A click inside that icon's strip is reported
 * with the help flag set, and the press look is not shown.
 */
package com.m7.swing.outlookbar;

import com.m7.swing.HelpProvider;
import com.m7.swing.LabelProvider;
import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.doceditor.ImageCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class ItemList extends JList
{
    private LabelProvider mLabelProvider;
    private HelpProvider mHelpProvider;
    /**
     * Index under the pointer, or -1 when the pointer is outside the list. The renderer uses it in
     * place of the list's selection state.
     */
    private int mCurrentIndex = -1;
    /**
     * Index pressed with the left button and not yet released, or -1 for none.
     */
    private int mPressedIndex = -1;
    private List mListeners = new ArrayList(2);

    private static Icon HELP_ICON;
    private static Icon EMPTY_ICON;

    private static Border EMPTY_BORDER;
    private static Border BUTTON_BORDER;
    private static Border BUTTON_PRESSED_BORDER;

    /**
     * Runs once, when the class is loaded. The bevel colors come from the look and feel active at
     * that moment.
     */
    static
    {
        Image image;
        image = ImageCache.getImage(null, "helpSmall.gif", ResourceKeys.baseClass());
        HELP_ICON = new ImageIcon(image);
        image = ImageCache.getImage(null, "emptySmall.gif", ResourceKeys.baseClass());
        EMPTY_ICON = new ImageIcon(image);


        Color colorShadow = UIManager.getColor("Button.shadow");
        Color colorDkShadow = UIManager.getColor("Button.darkShadow");
        Color colorLight = UIManager.getColor("Button.light");
        Color colorHighlight = UIManager.getColor("Button.highlight");

        // Unhovered cells use a plain padded border, with two extra pixels on the left.
        EMPTY_BORDER = BorderFactory.createEmptyBorder(2, 4, 2, 2);
        Border borderEmpty = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        BUTTON_BORDER = BorderFactory.createBevelBorder(
                BevelBorder.LOWERED,
                colorShadow, colorDkShadow, colorLight, colorHighlight);

        BUTTON_BORDER = new CompoundBorder(BUTTON_BORDER, borderEmpty);

        BUTTON_PRESSED_BORDER = BorderFactory.createBevelBorder(
                BevelBorder.RAISED,
                colorShadow, colorDkShadow, colorLight, colorHighlight);
        BUTTON_PRESSED_BORDER = new CompoundBorder(
                BUTTON_PRESSED_BORDER, borderEmpty);
    }

    public ItemList(Object[] items,
                    LabelProvider labelProvider,
                    TransferHandler handler)
    {
        super(items);

        mLabelProvider = labelProvider;
        // With no handler, dragging stays off.
        if(handler != null)
        {
            setDragEnabled(true);
            setTransferHandler(handler);
        }
        setSelectionMode(
                ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        setCellRenderer(new ItemRenderer());
        // Hovering also moves the list selection. The repaint happens only when the hovered index
        // actually changes.
        addMouseMotionListener(new MouseMotionAdapter()
                {
                    public void mouseMoved(MouseEvent e)
                    {
                        int nIndex = locationToIndex(e.getPoint());
                        if (mCurrentIndex != nIndex)
                        {
                            setSelectedIndex(nIndex);
                            mCurrentIndex = nIndex;
                            repaint();
                        }
                    }
                });

        addMouseListener(new MouseListener()
                {
                    public void mouseEntered(MouseEvent e)
                    {
                        // Clears any press left over from an earlier press whose release happened
                        // outside the list.
                        if (mPressedIndex != -1)
                        {
                            mPressedIndex = -1;
                            repaint();
                        }

                        setCursor(Cursor.getPredefinedCursor(
                                  Cursor.HAND_CURSOR));
                    }

                    public void mouseExited(MouseEvent e)
                    {
                        if (mCurrentIndex != -1)
                        {
                            mCurrentIndex = -1;
                            repaint();
                        }

                        setCursor(Cursor.getDefaultCursor());
                    }

                    public void mousePressed(MouseEvent e)
                    {
                        if (SwingUtilities.isLeftMouseButton(e))
                        {
                            int nIndex = locationToIndex(e.getPoint());
                            if (nIndex < 0)
                                return;

                            Object value = getModel().getElementAt(nIndex);

                            // A press on the help icon strip is left unmarked, so only the help
                            // action is shown, with no button-press look.
                            if (mPressedIndex != nIndex)
                            {
                                if (!onHelpIcon(value, e.getPoint().x))
                                {
                                    mPressedIndex = nIndex;
                                    repaint();
                                }
                            }
                        }
                    }

                    public void mouseReleased(MouseEvent e)
                    {
                        if (SwingUtilities.isLeftMouseButton(e) &&
                            mPressedIndex != -1)
                        {
                            mPressedIndex = -1;
                            repaint();
                        }
                    }

                    public void mouseClicked(MouseEvent e)
                    {
                        if (SwingUtilities.isLeftMouseButton(e))
                        {
                            int nIndex = locationToIndex(e.getPoint());
                            if (nIndex < 0)
                                return;

                            Object value = getModel().getElementAt(nIndex);

                            // Each left click notifies the listeners, including a click on the
                            // item already hovered. The flag tells them whether the click hit the
                            // help strip.
                            fireItemChanged(value,
                                    onHelpIcon(value, e.getPoint().x));
                        }
                    }
                });
    }

    public void setHelpProvider(HelpProvider helpProvider)
    {
        mHelpProvider = helpProvider;
    }

    /**
     * Items without a help id get their label provider's tooltip. Items with a help id get none,
     * wherever the pointer is.
     */
    public String getToolTipText(MouseEvent event)
    {
        int nIndex = locationToIndex(event.getPoint());
        if (nIndex >= 0)
        {
            Object value = getModel().getElementAt(nIndex);

            if (mHelpProvider == null ||
                mHelpProvider.getHelpId(value) == null)
            {
                return mLabelProvider.getToolTipText(value);
            }
            else if (inHelpIconX(event.getPoint().x))
            {
                return null;
            }
        }

        return null;
    }

    private boolean onHelpIcon(Object item, int nX)
    {
        return (mHelpProvider != null &&
                mHelpProvider.getHelpId(item) != null && inHelpIconX(nX));
    }

    private boolean inHelpIconX(int nX)
    {
        // With a left inset of 0 and a 16-pixel icon, x values below 18 count as on the icon.
        return (nX < getInsets().left + HELP_ICON.getIconWidth() + 2);
    }

    public void addOutlookBarSelectionListener(
        OutlookBarSelectionListener listener)
    {
        // Adding a listener already present does nothing, so each listener is notified at most
        // once per click.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeOutlookBarSelectionListener(
        OutlookBarSelectionListener listener)
    {
        mListeners.remove(listener);
    }

    protected void fireItemChanged(Object value, boolean bHelp)
    {
        OutlookBarSelectionListener listener;
        final int nSize = mListeners.size();

        // One event object is shared by every listener. Listeners are called in the order they
        // were added.
        OutlookBarSelectionEvent event = new OutlookBarSelectionEvent(
                this, value, bHelp);

        for (int i = 0; i < nSize; i++)
        {
            listener = (OutlookBarSelectionListener)mListeners.get(i);
            listener.valueChanged(event);
        }
    }

    /**
     * Clears both hover and press, so no cell keeps a button look after a drag export.
     */
    public void exportDone(Transferable data)
    {
        mCurrentIndex = -1;
        mPressedIndex = -1;
        repaint();
    }

    public class ItemRenderer extends JPanel implements ListCellRenderer
    {
        JLabel mLabel;
        JLabel mHelp;

        public ItemRenderer()
        {
            setLayout(new BorderLayout(0, 0));

            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            mLabel = new JLabel();
            mLabel.setHorizontalAlignment(SwingConstants.LEFT);
            add(mLabel, BorderLayout.CENTER);

            mHelp = new JLabel();
            add(mHelp, BorderLayout.WEST);
        }

        /**
         * One panel is reused for every cell and returned after its fields are reset. The
         * background is always white, and `isSelected` is ignored. Only the hovered index gets a
         * bevel, pressed or not, and only that row may show the help icon. Other rows show the
         * empty icon in the help column.
         */
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            mLabel.setText(mLabelProvider.getText(value));
            mLabel.setIcon(mLabelProvider.getIcon(value));

            Color colorBk = Color.WHITE;

            mLabel.setBackground(colorBk);
            mLabel.setForeground(list.getForeground());

            setBackground(colorBk);

            boolean bPressed = (mPressedIndex == index);

            boolean bSelected = (mCurrentIndex == index);
            if (bSelected)
            {
                mLabel.setBorder(bPressed ? BUTTON_PRESSED_BORDER :
                                 BUTTON_BORDER);

                if (mHelpProvider != null)
                {
                    mHelp.setIcon(mHelpProvider.getHelpId(value) != null ?
                                  HELP_ICON : EMPTY_ICON);
                }
            }
            else
            {
                mLabel.setBorder(EMPTY_BORDER);
                mHelp.setIcon(EMPTY_ICON);
            }

            mLabel.setEnabled(list.isEnabled());
            mLabel.setFont(list.getFont());
            mLabel.setOpaque(true);

            return this;
        }
    }
}
