/*
 * Lays out a container's children as a table using SpringLayout constraints. addRow and
 * addSpanningRow walk the container's components in order with a shared index and group them into
 * rows, and setColumAlign marks columns to be right-aligned; all of this must happen before
 * layout. layout then sets each component's x and width column by column, widens spanning rows,
 * and sets y and height row by row with vertical centring. Finally it binds the container's East
 * and South edges to the total width and height, so the container's size follows the table.
 */
package com.m7.util;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringTableHelper {

    //== Shared Data =================================================
    private Container mContainer;
    private SpringLayout mLayout;
        
    //== Constructors =================================================
    public SpringTableHelper(Container container) {
        mContainer = container;
        // The container must already use a SpringLayout; any other layout makes this cast throw
        // ClassCastException.
        mLayout = (SpringLayout)container.getLayout();
    }

    //== Methods =====================================================
    public void addRow(int cols) {
        // The array is a JComponent array, so every component taken must be a JComponent or
        // storing it throws ArrayStoreException.
        Component components[] = new JComponent[cols];
        for (int i = 0; i < cols; i++) {
            // Rows take components in the order they were added to the container, starting where
            // the previous row stopped.
            components[i] = mContainer.getComponent(i + mCompIndex);
        }
        mRows.add(new Row(components));
        mCompIndex += cols;
    }

    public void addSpanningRow() {
        // A spanning row holds one component, and it does not count toward column widths.
        Component component = mContainer.getComponent(mCompIndex);
        mRows.add(new Row(component));
        mCompIndex += 1;
    }

    // allows the spring table to align specific columns
    public void setColumAlign(int col, String align) {
        // Only the value RIGHT changes anything; any other string is treated as left.
        mColAlign.put(new Integer(col), align);
    }

    public void layout(int initialX, int initialY, int xPad, int yPad) {
        int countRows = mRows.size();

        // determine the max number of columns
        int countCols = 0;
        for (int r = 0; r < countRows; r++) {
            Row row = (Row)mRows.get(r);
            // Rows may have different lengths; short rows simply have no cells in the later
            // columns.
            countCols = Math.max(countCols, row.countColumns());
        }        
        

        // PASS 1: determine the width for each column and borrow for spanning.
        Spring x = Spring.constant(initialX);
        boolean hasSpanning = false;

        for (int c = 0; c < countCols; c++) {
            Spring width = Spring.constant(0);

            for (int r = 0; r < countRows; r++) {
                Row row = (Row)mRows.get(r);
                if (c < row.countColumns() && !row.isSpanning()) {
                    // Column width is the max of the width springs of all non-spanning cells in
                    // this column, so the widest cell sets it.
                    width = Spring.max(width, SpringUtil.getWidthSpring(row.getComponent(c)));
                }
            }

            for (int r = 0; r < countRows; r++) {
                Row row = (Row)mRows.get(r);
                if (c < row.countColumns()) {
                    Component comp = row.getComponent(c);

                    // X Constraint
                    if (RIGHT.equals(mColAlign.get(new Integer(c)))) {
                        // Right alignment uses values fixed at this moment: the column's preferred
                        // start plus its preferred width, minus the component's current width. For
                        // example, start 10, column width 80 and component width 50 place the
                        // component at 40.
                        SpringUtil.setXConstraint(mLayout, comp, x.getPreferredValue() + width.getPreferredValue() - SpringUtil.getWidthConstraint(mLayout, comp));
                    }
                    else {
                        SpringUtil.setXConstraint(mLayout, comp, x);
                    }

                    // Width Constraint
                    if (row.isSpanning()) {
                        hasSpanning = true;
                    }
                    else { 
                        // A combo box or button in its row's last cell keeps its own width instead
                        // of stretching to the column width.
                        if (((comp instanceof JComboBox) || (comp instanceof JButton)) && (c == (row.countColumns() - 1))) {
                            SpringUtil.setWidthConstraint(mLayout, comp, SpringUtil.getWidthSpring(comp));
                        }
                        else {
                            SpringUtil.setWidthConstraint(mLayout, comp, width);
                        }
                    }
                }
            }

            // advance x to start next stop
            Spring addX = Spring.constant(c == countCols - 1 ? 0 : xPad);
            // With initialX 10, xPad 5 and column widths 80 and 120, column 0 starts at 10 and
            // column 1 at 95, and x ends at 215 because no pad follows the last column.
            x = Spring.sum(x, Spring.sum(width, addX));
        }

        // PASS 1B: if has spanning rows, set each column to be maximum
        if (hasSpanning) {
            // Are spans > than the width we've calculated?
            for (int r = 0; r < countRows; r++) {
                Row row = (Row)mRows.get(r);
                if (row.isSpanning()) {
                    Component comp = row.getComponent(0);
                    Spring s = SpringUtil.getWidthSpring(comp);
                    // Only spanning components that can grow beyond their preferred width are
                    // stretched. x becomes the larger of the table width and the component's
                    // spring, and that same x later becomes East.
                    if (s.getMaximumValue() > s.getPreferredValue()) {
                        x = Spring.max(x, s);
                        SpringUtil.setWidthConstraint(mLayout, comp, x);
                    }
                }
            }
        }
        

        // PASS 2: determine the height for each row.
        Spring y = Spring.constant(initialY);

        for (int r = 0; r < countRows; r++) {
            Row row = (Row)mRows.get(r);
            Spring height = Spring.constant(0);
            for (int c = 0; c < countCols; c++) {
                if (c < row.countColumns()) {
                    // Row height is the max of the height springs of the row's cells.
                    height = Spring.max(height, SpringUtil.getHeightSpring(row.getComponent(c)));
                }
            }

            for (int c = 0; c < countCols; c++) {
                if (c < row.countColumns()) {
                    Component comp = row.getComponent(c);

                    // Height Constraint
                    Spring compHeight = SpringUtil.getHeightSpring(comp);

                    // Y Constraint - always center cells vertically
                    Spring compY = Spring.sum(y, Spring.constant((height.getValue() - compHeight.getValue()) / 2));                 

                    // Each cell is offset by half the gap between the row height and its own
                    // height, using current values; a 20-high field in a 24-high row sits 2 below
                    // the row's top.
                    SpringUtil.setYConstraint(mLayout, comp, compY);
                    SpringUtil.setHeightConstraint(mLayout, comp, compHeight);
                }
            }

            // A spanning row adds no vertical padding below itself.
            int rowPad = row.isSpanning() ? 0 : yPad;

            // Advance y to start next stop
            y = Spring.sum(y, Spring.sum(height, Spring.constant(rowPad)));
        }

        // Bind right and bottom: "East" and "South" constraints
        SpringUtil.setEastSouthConstraints(mLayout, mContainer, x, y);
    }

    //== Inner Classes ===============================================

    private static class Row {
        private Component mComponents[];
        private boolean mIsSpanning;

        public Row(Component components[]) {
            mComponents = components;
        }

        public Row(Component component) {
            mComponents = new Component[] {component};
            mIsSpanning = true;
        }

        public int countColumns() {
            return mComponents.length;
        }

        public Component getComponent(int col) {
            return mComponents[col];
        }

        public boolean isSpanning() {
            return mIsSpanning;
        }
    }
    
    //== Shared Data =================================================

    private List mRows = new ArrayList();
    private Map mColAlign = new HashMap();
    /**
     * Index of the next container component to be taken by addRow or addSpanningRow.
     */
    private int mCompIndex;

    //== Constants ===================================================
    
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

}
