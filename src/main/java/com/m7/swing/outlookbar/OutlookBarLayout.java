/*
 * Stacks headers added with the TAB constraint from top to bottom, each at the height of the
 * tallest header, and places any item component registered for a header directly under it at that
 * component's preferred height. Components added without TAB are not kept in tabs, so only
 * addTabComponent gives them a position. Each row spans the container width minus insets, a
 * 1-pixel margin and hgap on both sides, with vgap between rows. The preferred height adds up
 * headers, open components and gaps, so an enclosing scroll pane can reach the whole stack.
 */
package com.m7.swing.outlookbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class OutlookBarLayout implements LayoutManager2, Serializable {
    protected int hgap;

    protected int vgap;

    protected List tabs = new ArrayList();

    /**
     * Parallel to tabs by index, with null for closed headers; created on the first
     * addTabComponent, and its length stays at the header count of that moment.
     */
    protected Component[] tabComponents;

    public static final String TAB = "TAB";

    public OutlookBarLayout() {
    }

    public OutlookBarLayout(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * parent.add(comp) has no constraint, so addLayoutComponent does not add comp to tabs; it is
     * tracked only in its slot here.
     */
    public void addTabComponent(Container parent, int index, Component comp) {
        if (tabComponents == null) {
            tabComponents = new Component[tabs.size()];
        }
        tabComponents[index] = comp;
        parent.add(comp);
    }

    /**
     * The parent's removal reaches removeLayoutComponent, which finds no matching header, so
     * clearing the slot here is what closes it.
     */
    public void removeTabComponent(Container parent, int index) {
        if (tabComponents != null) {
            parent.remove(tabComponents[index]);
            tabComponents[index] = null;
        }
    }

    public int getHgap() {
        return hgap;
    }

    public int getVgap() {
        return vgap;
    }

    public void setHgap(int gap) {
        this.hgap = gap;
    }

    public void setVgap(int gap) {
        this.vgap = gap;
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container parent) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void addLayoutComponent(Component tab, Object name) {
        if (TAB.equals(name)) {
            tabs.add(tab);
        }
    }

    /**
     * When a header is removed, later item components shift up one slot to stay aligned with tabs.
     * Removing header 1 of 3 moves slot 2 to slot 1 and nulls slot 2.
     */
    public void removeLayoutComponent(Component comp) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) == comp) {
                tabs.remove(i);
                if (tabComponents != null && i < tabComponents.length) {
                    System.arraycopy(tabComponents, i + 1, tabComponents, i,
                            tabComponents.length - i - 1);
                    tabComponents[tabComponents.length - 1] = null;
                }
                return;
            }
        }
    }

    public Dimension minimumLayoutSize(Container target) {
        Insets insets = target.getInsets();
        Dimension tab = getMinimumTabSize();
        // Reserves one header height more than there are headers and ignores open components; 3
        // headers of minimum height 20 with vgap 1 give 20*4 + 3 = 83.
        int h = tab.height * (tabs.size() + 1) + tabs.size() * vgap;
        return new Dimension(tab.width + insets.left + insets.right + hgap * 2, h
                + insets.top + insets.bottom);
    }

    public Dimension preferredLayoutSize(Container target) {
        Insets insets = target.getInsets();
        Dimension tab = getPreferredTabSize();
        int size = tabs.size();
        // For 3 headers 24 pixels tall and vgap 1, this gives 72 + 4 = 76; each open component
        // then adds its preferred height plus vgap.
        int h = tab.height * size + (size + 1) * vgap;
        if (tabComponents != null) {
            for (int i = 0, n = tabComponents.length; i < n; i++) {
                if (tabComponents[i] != null) {
                    h += tabComponents[i].getPreferredSize().height + vgap;
                }
            }
        }
        return new Dimension(tab.width + insets.left + insets.right + hgap * 2, h
                + insets.top + insets.bottom);
    }

    public void layoutContainer(Container target) {
        Dimension size = getPreferredTabSize();
        // Rows use preferred heights, not the container's height, so a shorter container leaves
        // the lower rows outside its bounds.
        layoutAll(target, size, target.getSize());
    }

    // Returns the preferred size of the largest tab.
    private Dimension getPreferredTabSize() {
        int w = 0;
        int h = 0;
        for (int i = 0; i < tabs.size(); i++) {
            Component comp = (Component) tabs.get(i);

            Dimension size = comp.getPreferredSize();
            if (size.width > w) {
                w = size.width;
            }
            if (size.height > h) {
                h = size.height;
            }
        }

        return new Dimension(w, h);
    }

    // Returns the minimum size of the largest tab.
    private Dimension getMinimumTabSize() {
        int w = 0;
        int h = 0;
        for (int i = 0; i < tabs.size(); i++) {
            Component comp = (Component) tabs.get(i);

            Dimension size = comp.getMinimumSize();
            if (size.width > w) {
                w = size.width;
            }
            if (size.height > h) {
                h = size.height;
            }
        }

        return new Dimension(w, h);
    }

    private void layoutAll(Container cont, Dimension size, Dimension parent) {
        Insets insets = cont.getInsets();
        // The first row starts one pixel plus vgap below the top inset.
        int top = insets.top + 1 + vgap;

        for (int i = 0, n = tabs.size(); i < n; i++) {
            Component comp = (Component) tabs.get(i);
            comp.setBounds(insets.left + 1 + hgap, top, parent.width - insets.left
                    - insets.right - 2 - hgap * 2, size.height);
            top += size.height + vgap;

            // The length check keeps headers added after the slot array was made from indexing
            // past its end.
            if (tabComponents != null && i < tabComponents.length && tabComponents[i] != null) {
                int cHeight = tabComponents[i].getPreferredSize().height;

                tabComponents[i]
                        .setBounds(insets.left + 1 + hgap, top, parent.width
                                - insets.left - insets.right - 2 - hgap * 2, cHeight);
                tabComponents[i].paintAll(tabComponents[i].getGraphics());
                top += cHeight + vgap;
            }
        }
    }
}
