/*
 * Shows a model's categories as a vertical stack of header rows, each of which can expand to show
 * an ItemList of that category's items beneath it, built on first use. The constructor and
 * modelChanged both rebuild the headers from the model. They then open every category the model
 * reports expanded, or the first one if none is. Clicking a header's arrow icon, or
 * double-clicking its label, goes through toggleCategoryIndex, which tells the model and leaves a
 * pending scroll index for doLayout to act on. Selection events from the item lists are passed on
 * to this bar's own listeners, and Scrollable makes the bar fit a scroll pane's width while
 * scrolling vertically.
 */
package com.m7.swing.outlookbar;

import com.m7.swing.DefaultLabelProvider;
import com.m7.swing.HelpProvider;
import com.m7.swing.LabelProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class JOutlookBar extends JPanel implements OutlookBarSelectionListener, Scrollable {

    private OutlookBarModel mModel;

    private LabelProvider mItemLabelProvider;

    private LabelProvider mCategoryLabelProvider;

    private HelpProvider mItemHelpProvider;

    private TransferHandler mTransferHandler;

    private CategoryButton[] mCategoryButtons;

    private ItemList[] mItemLists;

    /**
     * Index of the category whose header and list should be scrolled into view on the next
     * doLayout; -1 means no scroll is pending.
     */
    private int mShowIndex = -1;

    /**
     * Holds OutlookBarSelectionListener instances; addOutlookBarSelectionListener keeps duplicates
     * out.
     */
    private List mListeners = new ArrayList(2);

    private final static Icon COLLAPSED_ICON = UIManager
            .getIcon("Tree.collapsedIcon");

    private final static Icon EXPANDED_ICON = UIManager
            .getIcon("Tree.expandedIcon");

    private static Border CATEGORY_BORDER;

    static {

        // Requires the look and feel to define Label.background, since darker() is called on it
        // directly.
        Color bg = UIManager.getColor("Label.background");
        Border outsideBorder = BorderFactory.createLineBorder(bg.darker());
        Border insideBorder = BorderFactory.createEmptyBorder(1, 1, 2, 1);
        CATEGORY_BORDER = BorderFactory.createCompoundBorder(outsideBorder,
                insideBorder);

    }

    public JOutlookBar(OutlookBarModel model) {
        this(model, new DefaultLabelProvider(), new DefaultLabelProvider());
    }

    public JOutlookBar(OutlookBarModel model,
            LabelProvider categoryLabelProvider, LabelProvider itemLabelProvider) {
        this(model, categoryLabelProvider, itemLabelProvider, null, null);
    }

    public JOutlookBar(OutlookBarModel model,
            LabelProvider categoryLabelProvider,
            LabelProvider itemLabelProvider, HelpProvider itemHelpProvider,
            TransferHandler handler) {

        // Must come before initialize, which adds headers under the TAB constraint and casts
        // getLayout() to OutlookBarLayout.
        setLayout(createLayout());

        mModel = model;
        mCategoryLabelProvider = categoryLabelProvider;
        mItemLabelProvider = itemLabelProvider;
        mItemHelpProvider = itemHelpProvider;
        mTransferHandler = handler;
        setBackground(UIManager.getColor("Label.background"));
        setOpaque(true);

        initialize();
    }

    public HelpProvider getItemHelpProvider() {
        return mItemHelpProvider;
    }

    private OutlookBarLayout createLayout() {
        return new OutlookBarLayout(0, 1);
    }

    private void initialize() {

        Object[] categories = mModel.getCategories();

        int count = categories.length;

        mCategoryButtons = new CategoryButton[count];
        // Sized here but filled only by getItemList.
        mItemLists = new ItemList[count];

        for (int i = 0; i < count; i++) {
            mCategoryButtons[i] = new CategoryButton(i, categories[i]);
            // All headers must be added before any addTabComponent call, because the layout sizes
            // its item-component array from its header count on that first call.
            add(mCategoryButtons[i], OutlookBarLayout.TAB);
        }

        boolean expanded = false;

        // Every expanded category is opened, but only the first one is recorded for scrolling.
        for (int i = 0; i < count; i++) {
            if (mModel.isCategoryExpanded(categories[i])) {
                OutlookBarLayout layout = (OutlookBarLayout) getLayout();
                CategoryButton button = mCategoryButtons[i];
                button.setSelected(true);
                layout.addTabComponent(this, i, getItemList(i));
                if (!expanded) { // Don't scroll to multiple.
                    expanded = true;
                    mShowIndex = i;
                }
            }
        }

        // If nothing was expanded, the first category is opened with byUser false, so this default
        // is not reported back to the model.
        if (expanded) {
            revalidate();
        } else if (count != 0) {
            // No category was expanded.
            toggleCategoryIndex(0, false);
        }
    }

    /**
     * Collapsing removes the list from the container but keeps it cached in mItemLists, so
     * reopening reuses it. For example, toggling an open index 2 clears mShowIndex, while toggling
     * a closed one sets it to 2 so the next layout scrolls there.
     */
    private void toggleCategoryIndex(int index, boolean byUser) {
        OutlookBarLayout layout = (OutlookBarLayout) getLayout();
        CategoryButton button = mCategoryButtons[index];
        if (button.isSelected()) {
            button.setSelected(false);
            layout.removeTabComponent(this, index);
            mShowIndex = -1;
        } else {
            button.setSelected(true);
            layout.addTabComponent(this, index, getItemList(index));
            mShowIndex = index;
        }
        if (byUser) {
            mModel.categoryExpandStateChanged(button.mCategory, button
                    .isSelected());
        }
        revalidate();
    }

    public void doLayout() {
        super.doLayout();
        // If mShowIndex != -1, we are pending a scroll. Scrolling is handled
        // in two passes. In this pass we force layout of the tabs.
        // The second pass forces the scrolling of the correct Tab in to
        // view.
        if (mShowIndex != -1) {
            int index = mShowIndex;
            // Cleared before scrolling so that later layouts, such as those caused by the scroll
            // itself, do not scroll again.
            mShowIndex = -1;
            ensureVisible(index);
        }
    }

    /**
     * Keeps the visible rectangle's x and width, moves its top to the header, and caps its height
     * at header plus list. With a 300-pixel viewport, a 20-pixel header and a 500-pixel list, the
     * header lands at the top; with a 100-pixel list, a 120-pixel rectangle is scrolled only as
     * far as needed.
     */
    private void ensureVisible(int index) {
        CategoryButton button = mCategoryButtons[index];
        Component itemList = getItemList(index);
        Rectangle rect = getVisibleRect();
        rect.y = button.getLocation().y;
        rect.height = Math.min(rect.height, button.getSize().height
                + itemList.getSize().height);
        scrollRectToVisible(rect);
    }

    /**
     * A fresh layout and the new arrays made by initialize drop all old headers, cached lists and
     * layout slots, and expand states are read again from the model.
     */
    public void modelChanged() {
        removeAll();
        setLayout(createLayout());
        initialize();
        revalidate();
    }

    /**
     * Builds a list once per initialize, at first request, wiring in the help provider and
     * registering this bar as its listener.
     */
    private ItemList getItemList(int index) {
        if (mItemLists[index] == null) {
            Object category = mCategoryButtons[index].mCategory;
            ItemList list = new ItemList(mModel.getItems(category),
                    mItemLabelProvider, mTransferHandler);
            list.setHelpProvider(mItemHelpProvider);
            list.addOutlookBarSelectionListener(this);
            mItemLists[index] = list;
        }
        return mItemLists[index];
    }

    public void addOutlookBarSelectionListener(OutlookBarSelectionListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeOutlookBarSelectionListener(OutlookBarSelectionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Takes the count once, then notifies listeners in the order they were added.
     */
    protected void fireOutlookBarSelectionChanged(OutlookBarSelectionEvent event) {
        int count = mListeners.size();

        for (int i = 0; i < count; i++) {
            OutlookBarSelectionListener listener = (OutlookBarSelectionListener) mListeners
                    .get(i);
            listener.valueChanged(event);
        }
    }

    /**
     * Relays each event from an item list as is, without giving it a new source.
     */
    public void valueChanged(OutlookBarSelectionEvent event) {
        fireOutlookBarSelectionChanged(event);
    }

    /**
     * One header row: the expand arrow on the west and the category's text, icon and tooltip from
     * mCategoryLabelProvider in the center.
     */
    class CategoryButton extends JPanel {

        static final int VGAP = 5;

        static final int HGAP = 5;

        private Object mCategory;

        private JLabel mIcon;

        private JLabel mCategoryLabel;

        private boolean mSelected = false;

        /**
         * Position in mCategoryButtons and in the layout's header order, used by both click
         * handlers.
         */
        private int mIndex;

        public CategoryButton(int index, Object category) {
            super(new BorderLayout(HGAP, VGAP));

            mIndex = index;
            mCategory = category;

            mIcon = new JLabel(COLLAPSED_ICON);
            mCategoryLabel = new JLabel(mCategoryLabelProvider
                    .getText(category), mCategoryLabelProvider.getIcon(category),
                    JLabel.LEFT);
            mCategoryLabel.setToolTipText(mCategoryLabelProvider
                    .getToolTipText(category));

            add(mIcon, BorderLayout.WEST);
            add(mCategoryLabel, BorderLayout.CENTER);

            setBorder(CATEGORY_BORDER);

            // A single click on the arrow toggles; the label below needs a double click.
            mIcon.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    toggleCategoryIndex(mIndex, true);
                }
            });

            mCategoryLabel.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        toggleCategoryIndex(mIndex, true);
                    }
                }
            });
        }

        /**
         * Only updates the flag and the arrow icon; toggleCategoryIndex or initialize adds or
         * removes the list.
         */
        public void setSelected(boolean b) {
            mSelected = b;
            mIcon.setIcon(mSelected ? EXPANDED_ICON : COLLAPSED_ICON);
        }

        public boolean isSelected() {
            return mSelected;
        }
    }

    /*
     * Scrollable
     */

    public Dimension getPreferredScrollableViewportSize() {
        // Asks the viewport to show the whole preferred size of the bar.
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation, int direction) {
        // One unit step is one tree row height from the look and feel, whatever the direction.
        return UIManager.getInt("Tree.rowHeight");
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation, int direction) {
        // A block step is one full visible page along the scroll direction.
        return (orientation == SwingConstants.VERTICAL ? visibleRect.height
                : visibleRect.width);
    }

    public boolean getScrollableTracksViewportWidth() {
        // The bar is sized to the viewport width, so it never scrolls horizontally.
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        // The height is not fitted to the viewport, so a tall stack scrolls vertically.
        return false;
    }
}
