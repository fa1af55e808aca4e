package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mleditor.ElemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts every column at its minimum width, then hands spare width to percent, fixed and variable
 * columns in that order. Any shortfall is taken back from variable, then fixed, then percent
 * columns.
 */
class AutoTableLayout
    extends TableLayout {

    public AutoTableLayout(TableView tableView)
    {
        super(tableView);
    }

    private void initColInfo()
    {
        TableView tableView = getTableView();
        int countColumns = tableView.getCountColumns();
        mColInfo = new ColumnInfo[countColumns];
        mSpanningCells = null;
        mMinWidth = 0;

        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = new ColumnInfo();
            mColInfo[colIndex] = colInfo;
            // colInfo must already be stored in mColInfo, because computeMinMaxColWidth reads it
            // from there.
            computeMinMaxColWidth(colIndex);
            mMinWidth += colInfo.mMinWidth;
        }

        // A minimum width must also be the total width of all cols
        // but a cell that spans columns may not fit within this width.
        // Update the min width to accomodate any spanning cell.
        if (mSpanningCells != null) {
            adjustMinWidthForSpan();
        }
    }

    /**
     * Only single-column cells set the column's min and max; spanning cells are queued in
     * mSpanningCells. If several cells give a CSS width, the last one seen wins. A column holding
     * only placeholders ends with 0 and 0.
     */
    private void computeMinMaxColWidth(int colIndex)
    {
        ColumnInfo colInfo = mColInfo[colIndex];
        int minWidth = 0;
        int maxWidth = 0;

        Column column = getTableView().getColumn(colIndex);
        int countCells = column.getCountCells();

        for (int cellIndex = 0; cellIndex < countCells; cellIndex++) {

            CellView cellView = column.getCellView(cellIndex);
            if (cellView == null) {
                // This is a cell inserted due to another cell spanning
                // this column.
                continue;
            }

            if (cellView.getEffectiveColSpan() > 1) {
                // Cell spans columns. Add to spanning list.
                if (mSpanningCells == null) {
                    mSpanningCells = new ArrayList();
                }
                mSpanningCells.add(cellView);

            } else {
                // Cell does not span columns. Compute min and max width
                // and fixed width, if any.
                int minCellWidth = cellView.getMinBoxWidth();
                int maxCellWidth = cellView.getMaxBoxWidth();

                if (minCellWidth > minWidth) {
                    minWidth = minCellWidth;
                }
                if (maxCellWidth > maxWidth) {
                    maxWidth = maxCellWidth;
                }

                LengthValue cellWidth = cellView.getElement().getCssStyle().getWidth();
                if (cellWidth != null) {
                    colInfo.mCssWidth = cellWidth;
                    colInfo.mCellView = cellView;
                }
            }
        }

        colInfo.mMinWidth = minWidth;
        colInfo.mMaxWidth = maxWidth;
    }

    private void adjustMinWidthForSpan()
    {
        final int count = mSpanningCells.size();
        int minWidth = mMinWidth;
        for (int i = 0; i < count; i++) {
            CellView cellView = (CellView)mSpanningCells.get(i);
            final int colIndex = cellView.getColIndex();
            final int colSpan = cellView.getEffectiveColSpan();
            final int minSpanningWidth = cellView.getMinBoxWidth();
            final int minSpannedWidth = sumMinColWidths(colIndex, colSpan);
            if (minSpanningWidth > minSpannedWidth) {
                // This cell is wider than the total widths of the
                // columns it spans. Increase the table's minimum width
                // to contain this column.
                int w = mMinWidth - minSpannedWidth + minSpanningWidth;
                // Each candidate starts from the unspanned total, so the widest shortfall wins
                // rather than the sum. For example, a total of 300, a spanned sum of 100 and a
                // cell of 160 give 360.
                if (w > minWidth) {
                    minWidth = w;
                }
            }
        }
        mMinWidth = minWidth;
    }

    /**
     * Only a table with a CSS width is widened to mMinWidth and later allows spare width past
     * column maximums.
     */
    private void computeAvailableWidth()
    {
        TableView tableView = getTableView();
        mAvailWidth = getAvailableWidth();
        LengthValue specifiedWidth = tableView.getElement().getCssStyle().getWidth();
        if (specifiedWidth != null) {
            // Table has a specified width.
            if (mMinWidth > mAvailWidth) {
                mAvailWidth = mMinWidth;
            }
            mHasSpecifiedWidth = true;
        } else {
            mHasSpecifiedWidth = false;
        }
    }

    /**
     * mAvailWidth must be set first, because percentage widths resolve against it. Every column is
     * reset to VARIABLE, so repeated calls start over.
     */
    private void computeSpecifiedColWidths()
    {
        final int countColumns = mColInfo.length;
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            colInfo.mWidthType = VARIABLE;
            if (colInfo.mCellView != null) {
                int width = computeSpecifiedCellWidth(colInfo.mCellView);
                if (width != TableUtil.AUTO_LENGTH) {
                    colInfo.mSpecifiedWidth = width;
                    // mCssWidth is set together with mCellView, so it is non-null here.
                    if (colInfo.mCssWidth.getUnit() ==  LengthUnit.PERCENTAGE) {
                        colInfo.mWidthType = PERCENT;
                    } else {
                        colInfo.mWidthType = FIXED;
                    }
                }
            }

            // This includes empty columns, whose min and max are both 0; they become fixed at 0.
            if ((colInfo.mWidthType == VARIABLE)
                    && (colInfo.mMinWidth == colInfo.mMaxWidth)) {
                // There are no width constraints on this column, so
                // equalize it with its minimum width.
                colInfo.mWidthType = FIXED;
                colInfo.mSpecifiedWidth = colInfo.mMinWidth;
            }
        }

        // Adjust the specified column widths to account for spanned cells.
        // Note that this only accounts for the sum of specified widths.
        // The specifed widths themselves may be inadequate as the
        // actual width of such cells are relative to the widths of the
        // columns and may need adjustment later.
        if (mSpanningCells != null) {
            // Spanning cells are applied in list order. Each may turn variable columns fixed,
            // which changes how the next one distributes.
            final int count = mSpanningCells.size();
            for (int i = 0; i < count; i++) {
                CellView cellView = (CellView)mSpanningCells.get(i);
                adjustSpannedSpecifiedColWidth(cellView);
            }
        }
    }

    private int computeSpecifiedCellWidth(CellView cellView)
    {
        LengthValue cssWidth = cellView.getElement().getCssStyle().getWidth();
        if (cssWidth == null) {
            return TableUtil.AUTO_LENGTH;
        }

        int width;
        if (cssWidth.getUnit() ==  LengthUnit.PERCENTAGE) {
            float percent = cssWidth.getSpecifiedLength();
            // Percentages resolve against mAvailWidth and truncate, e.g. 25% of 610 gives 152.
            width = (int)(mAvailWidth * percent / 100);

        } else {
            width = cssWidth.getComputedLength();
            // Width is specified as an absolute length.
            // Fixed width is intended for the content only,
            // so we must add border, padding, etc.
            ElemView.ViewInsets vi = ElemView.ViewInsetsPool.borrow();
            cellView.getHorizontalInsets(vi, false);
            width += vi.getHorizontalInset();
            // The borrowed insets go back to the pool; every borrow needs a matching free.
            ElemView.ViewInsetsPool.free(vi);
        }

        return width;
    }

    private void adjustSpannedSpecifiedColWidth(CellView cellView)
    {
        final int colIndex = cellView.getColIndex();
        final int colSpan =  cellView.getEffectiveColSpan();
        final int maxIndex = colIndex + colSpan - 1;

        // If the spanning cell has a fixed width smaller than the
        // width of the columns it spans, or if it does not specify
        // a width, reduce the column's minimum width from this cell's actual
        // width to estimate the adequate size.
        // If a spanning cell has no width, its width is used to construct
        // the content of the individual cells and the cell has size
        // that is the sum of the spanned cells. For this reason, such a
        // cell's width is computed using minimum widths only.
        final int minSpanningWidth = cellView.getMinBoxWidth();
        int spanningWidth = computeSpecifiedCellWidth(cellView);
        // A cell without a CSS width only matters when its minimum exceeds the spanned minimum
        // widths plus spacing. In that case its minimum width becomes the target.
        if (spanningWidth == TableUtil.AUTO_LENGTH) {
            spanningWidth = minSpanningWidth - sumMinColWidths(colIndex, colSpan);
            if (spanningWidth <= 0) {
                return;
            }
            spanningWidth = minSpanningWidth;
        }
        // A specified width never shrinks the cell below its minimum content width.
        if (spanningWidth < minSpanningWidth) {
            spanningWidth = minSpanningWidth;
        }

        // The spanning cell is adequate for all the spanned cells.
        // The columns that are not minimum or fixed width are counted.
        // Their maximum widths are summed from which to compute the ratios
        // by which the extra width will be distributed.
        TableView tableView = getTableView();
        BorderSpacingValue cssSpacing = tableView.getElement().getCssStyle().getBorderSpacing();
        if (cssSpacing != null) {
            // The cell covers the colSpan - 1 gaps between its columns, but the gaps belong to no
            // column, so they are removed before sharing.
            spanningWidth -= cssSpacing.getComputedHSpacing() * (colSpan - 1);
        }
        int countVariable = 0;
        int countFixed = 0;
        int totalVariableMax = 0;
        int totalFixedMax = 0;
        for (int colIndex2 = colIndex; colIndex2 <= maxIndex; colIndex2++) {
            ColumnInfo colInfo = mColInfo[colIndex2];
            if (colInfo.mWidthType != VARIABLE) {
                // Columns already fixed or percent count at the larger of their specified and
                // minimum width, since allocation will give them that much.
                spanningWidth -= Math.max(colInfo.mSpecifiedWidth, colInfo.mMinWidth);
                countFixed++;
                totalFixedMax += colInfo.mMaxWidth;
            } else {
                spanningWidth -= colInfo.mMinWidth;
                countVariable++;
                totalVariableMax += colInfo.mMaxWidth;
            }
        }
        if (spanningWidth <= 0) {
            return;
        }

        // Some columns must grow. If there are variable width columns
        // that need to change, use them. They will all become fixed width.
        // Otherwise use fixed width columns if any.
        // Use the columns' maximum widths to determine the ratio.
        // If the total maximum width is 0, the ratio is compute from
        // the number of the affected columns available.
       boolean isVar;
       int adjTotalMax;
       int adjCount;
        // The non-variable group also holds percent columns; they grow through their specified
        // width.
        if (countVariable != 0) {
            isVar = true;
            adjTotalMax = totalVariableMax;
            adjCount = countVariable;
        } else {
            isVar = false;
            adjTotalMax = totalFixedMax;
            adjCount = countFixed;
        }
        int remainWidth = spanningWidth;
        int remainCount = adjCount;
        for (int colIndex2 = colIndex; colIndex2 <= maxIndex; colIndex2++) {
            // Stops once every column of the chosen group has its share.
            if (remainCount == 0) {
                break;
            }
            ColumnInfo colInfo = mColInfo[colIndex2];
            if ((colInfo.mWidthType == VARIABLE) == isVar) {
                int delta;
                if (adjTotalMax != 0) {
                    // Shares follow maximum widths, e.g. an extra 90 over columns with maxima 100
                    // and 200 gives 30 and 60. Any leftover from truncation goes to the last
                    // chosen column.
                    delta = spanningWidth * colInfo.mMaxWidth / adjTotalMax;
                } else {
                    delta = spanningWidth / adjCount;
                }

                if (isVar) {
                    // Set the column's specified width to its minimum plus
                    // its share and make the column fixed.
                    colInfo.mWidthType = FIXED;
                    colInfo.mSpecifiedWidth = colInfo.mMinWidth + delta;
                } else {
                    // Increase the column's specified width.
                    colInfo.mSpecifiedWidth += delta;
                }

                remainWidth -= delta;
                remainCount--;
                if (remainCount == 0) {
                    // Add leftover width to the last column.
                    colInfo.mSpecifiedWidth += remainWidth;
                }
            }
        }
    }

    /**
     * Sums the minimum widths of count columns from colIndex, plus the count - 1 gaps between
     * them. For example, minimums 40 and 60 with spacing 2 give 102. A count of zero gives 0.
     */
    private int sumMinColWidths(int colIndex, int count)
    {
        if (count == 0) {
            return 0;
        }

        int width = 0;
        int maxIndex = colIndex + count;
        for (int i = colIndex; i < maxIndex; i++) {
            width += mColInfo[i].mMinWidth;
        }

        TableView tableView = getTableView();
        BorderSpacingValue spacing = tableView.getElement().getCssStyle().getBorderSpacing();
        if (spacing != null) {
            width += (count - 1) * spacing.getComputedHSpacing();
        }

        return width;
    }

    /**
     * Percent columns grow to the larger of their specified and minimum width, and the growth is
     * taken from available. Above 100%, the excess share of mAvailWidth is taken back from right
     * to left, never below a column's minimum. The result may be negative.
     */
    private int allocPercent(int available, int totalPercent)
    {
        final int countColumns = mColInfo.length;

        // Add the reclaimable width to the available.
        // Reclaims the difference between the minimum width and the specified
        // width.

        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == PERCENT) {
                int w = Math.max(colInfo.mSpecifiedWidth, colInfo.mMinWidth);
                available += colInfo.mMinWidth - w;
                // Tentatively set each column's width to its specified width.
                colInfo.mComputedWidth = w;
            }
        }

        // If the total percentage is over 100%, reduce the widths using
        // the exess percentage. The minimum width will be used as the
        // floor.

        if (totalPercent > 100) {
            // e.g. mAvailWidth 500 at 120% gives an excess of 100.
            int excess = mAvailWidth * (totalPercent - 100) / 100;
            for (int colIndex = countColumns - 1; colIndex >= 0; colIndex--) {
                ColumnInfo colInfo = mColInfo[colIndex];
                if (colInfo.mWidthType == PERCENT) {
                    int w = colInfo.mComputedWidth;
                    int reduction = Math.min(w, excess);
                    excess -= reduction;
                    int newWidth = Math.max(w - reduction, colInfo.mMinWidth);
                    available += w - newWidth;
                    colInfo.mComputedWidth = newWidth;
                }
            }
        }

        return available;
    }

    /**
     * Works like allocPercent for fixed columns, with no excess check; the result may go negative.
     */
    private int allocFixed(int available)
    {
        final int countColumns = mColInfo.length;

        // Add the reclaimable widths to the available.
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == FIXED) {
                int w = Math.max(colInfo.mSpecifiedWidth, colInfo.mMinWidth);
                available += colInfo.mMinWidth - w;
                colInfo.mComputedWidth = w;
            }
        }

        return available;
    }

    /**
     * Each variable column gets its minimum plus a share of the entry value in proportion to its
     * maximum width. The width is capped at that maximum unless the table has a specified width. A
     * zero total maximum leaves everything unchanged.
     */
    private int allocVariable(int available, int totalVariableMax)
    {
        if (totalVariableMax == 0) {
            return available;
        }

        int distributed = available;
        final int countColumns = mColInfo.length;
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == VARIABLE) {
                int w = colInfo.mMinWidth
                        + distributed * colInfo.mMaxWidth / totalVariableMax;

                if (!mHasSpecifiedWidth && (w > colInfo.mMaxWidth)) {
                    // If no width is specified for the table
                    // do not exceed maximum widths reserved for columns.
                    w = colInfo.mMaxWidth;
                }

                // Reclaim the difference between the minimum and
                // computed width to use as extra space.
                available += colInfo.mMinWidth - w;
                colInfo.mComputedWidth = w;
            }
        }

        return available;
    }

    /**
     * Only called below 100%. Each percent column gains distributed * its percent / totalPercent,
     * e.g. 90 over 20% and 40% columns gives 30 and 60. Truncation leftovers remain in available.
     */
    private int spreadPercent(int available, int totalPercent)
    {
        final int countColumns = mColInfo.length;

        // Distribute extra space by percentage until the width
        // is completely used up or to 100%.

        int remainPercent = totalPercent;
        int distributed = available;
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == PERCENT) {
                LengthValue width = colInfo.mCssWidth;
                int w = (int)(distributed * width.getSpecifiedLength() / totalPercent);
                available -= w;
                remainPercent -= width.getSpecifiedLength();
                colInfo.mComputedWidth += w;
                if (available == 0) {
                    break;
                }
                if (remainPercent == 0) {
                    break;
                }
            }
        }

        return available;
    }

    /**
     * Shares follow each fixed column's current width. Leftovers from truncation stay in
     * available.
     */
    private int spreadFixed(int available)
    {
        final int countColumns = mColInfo.length;

        // Distribute extra space proportionally among fixed width columns.

        int totalFixedWidth = 0;
        for (int colIndex = countColumns - 1; colIndex >= 0; colIndex--) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == FIXED) {
                totalFixedWidth += colInfo.mComputedWidth;
            }
        }
        if (totalFixedWidth == 0) {
            return available;
        }

        int distributed = available;
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == FIXED) {
                int w = distributed * colInfo.mComputedWidth / totalFixedWidth;
                colInfo.mComputedWidth += w;
                available -= w;
            }
        }

        return available;
    }

    /**
     * Goes from the last column to the first in equal shares, and the first column takes whatever
     * remains. A positive amount therefore always ends at 0, e.g. 10 over three columns gives 3,
     * 3, then 4. A negative share is skipped for any column it would push below its minimum.
     */
    private int spreadAll(int available)
    {
        final int countColumns = mColInfo.length;

        // Distribute remaining space equally among all the columns.
        // Do not reduce columns below their minimum width.
        // The first column absorbs the remaining width.

        int i = countColumns;
        int w = available / countColumns;
        while (--i >= 0) {
            ColumnInfo colInfo = mColInfo[i];
            if (i == 0) {
                w = available;
            }
            if (w < 0) {
                if (colInfo.mComputedWidth + w < colInfo.mMinWidth) {
                    continue;
                }
            }
            colInfo.mComputedWidth += w;
            available -= w;
        }

        return available;
    }

    /**
     * available is negative here. Columns of widthType shrink from right to left in proportion to
     * their width above minimum, stopping once the shortfall is covered.
     */
    private int reduce(int available, int widthType)
    {
        final int countColumns = mColInfo.length;

        // Distribute the shortfall over the columns of the given type in
        // proportion to their width above the minimum width.

        int totalMinDiff = 0;
        for (int colIndex = countColumns - 1; colIndex >= 0; colIndex--) {
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == widthType) {
                totalMinDiff += colInfo.mComputedWidth - colInfo.mMinWidth;
            }
        }

        int remainMinDiff = totalMinDiff;
        int distributed = available;
        for (int colIndex = countColumns - 1; colIndex >= 0; colIndex--) {
            // This check also guards the division below. When no column of this type is above its
            // minimum, totalMinDiff is 0 and nothing is reduced.
            if (remainMinDiff <= 0) {
                break;
            }
            ColumnInfo colInfo = mColInfo[colIndex];
            if (colInfo.mWidthType == widthType) {
                int minDiff = colInfo.mComputedWidth - colInfo.mMinWidth;
                // distributed is negative, so each share shrinks the column. Division truncates
                // toward zero, so shares can fall short: a shortfall of -31 over diffs 40 and 20
                // gives -20 and -10, leaving -1 for later passes.
                int reduce = distributed * minDiff / totalMinDiff;
                colInfo.mComputedWidth += reduce;
                available -= reduce;
                remainMinDiff -= minDiff;
                if (available >= 0) {
                    break;
                }
            }
        }

        return available;
    }

    /**
     * Order matters. initColInfo sets mMinWidth, which computeAvailableWidth uses.
     * computeAvailableWidth sets mAvailWidth, which computeSpecifiedColWidths needs to resolve
     * percentages.
     */
    @Override
    public int[] computeColumnWidths()
    {
        initColInfo();
        computeAvailableWidth();
        computeSpecifiedColWidths();

        // Allocation available width. Order is as follows:
        // Percentage width columns
        // Fixed width columns
        // Variable width columns
        // Distribution is performed only if a table has a specified width.

        int available = mAvailWidth;
        boolean hasPercent = false;
        boolean hasVariable = false;
        boolean hasFixed = false;
        int totalVariableMax = 0;
        int totalPercent = 0;
        final int countColumns = mColInfo.length;
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            // Initialize each column to its minimum computed width.
            // Once we know the actual use or want of extra space,
            // it will be allocated according to algorithm.
            ColumnInfo colInfo = mColInfo[colIndex];
            // Every column starts at its minimum, so available becomes the spare width. It is
            // negative when the minimums do not fit.
            int w = colInfo.mMinWidth;
            colInfo.mComputedWidth = w;
            available -= w;
            if (colInfo.mWidthType == VARIABLE) {
                hasVariable = true;
                totalVariableMax += colInfo.mMaxWidth;
            } else if (colInfo.mWidthType == PERCENT) {
                hasPercent = true;
                totalPercent += colInfo.mCssWidth.getSpecifiedLength();
            } else {
                hasFixed = true;
            }
        }
        // With no columns the loop leaves available at the full width. Zeroing it skips every
        // later pass, including spreadAll, which divides by the column count.
        if (countColumns == 0) {
            available = 0;
        }

        if ((available > 0) && hasPercent) {
            available = allocPercent(available, totalPercent);
        }
        if ((available > 0) && hasFixed) {
            available = allocFixed(available);
        }
        if ((available > 0) && hasVariable) {
            available = allocVariable(available, totalVariableMax);
        }

        // If the total extra width is left over, and a width is specified
        //  for the table, distribute the remaining
        // width further. Number of passes is at most 3.

        if ((available > 0) && mHasSpecifiedWidth) {
            // Percent spreading only runs below 100%; at or above that, percent columns already
            // claim their full share.
            if (hasPercent && (totalPercent < 100)) {
                available =spreadPercent(available, totalPercent);
            }
            if ((available > 0) && hasFixed) {
                available = spreadFixed(available);
            }
            if (available > 0) {
                available = spreadAll(available);
            }
        }

        // If all the columns can't fit in their minimum widths, we must
        // shed some width. Variable columns are reduced first, then
        // fixed columns, then percentage columns.
        if (available < 0) {
            if (hasVariable) {
                available = reduce(available, VARIABLE);
            }
            if (available < 0) {
                if (hasFixed) {
                    available = reduce(available, FIXED);
                }
            }
            if (available < 0) {
                if (hasPercent) {
                    available = reduce(available, PERCENT);
                }
            }
            if (available < 0) {
                // The above does not leave exact remainder. Spread the
                // rest over all the columns.
                available = spreadAll(available);
            }
        }

        int[] widths = new int[countColumns];
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            widths[colIndex] = mColInfo[colIndex].mComputedWidth;
        }

        // Release state data.
        mColInfo = null;
        mSpanningCells = null;

        return widths;
    }


    /**
     * Percentages resolve against the table's specified absolute content width here. The maximum
     * sums each column's max width, raised to its specified width for non-variable columns. Both
     * results are at least the specified width and include the spacing between columns.
     */
    @Override
    public void computeMinMaxContentWidth(MutableInteger minWidth,
                                          MutableInteger maxWidth)
    {

        initColInfo();
        int specifiedWidth = getSpecifiedAbsoluteContentWidth();
        mAvailWidth = specifiedWidth;
        computeSpecifiedColWidths();
        final int countColumns = mColInfo.length;

        int maxContentWidth = 0;
        for (int colIndex = 0; colIndex < countColumns; colIndex++) {
            ColumnInfo colInfo = mColInfo[colIndex];
            int colMaxWidth = colInfo.mMaxWidth;
            if ((colInfo.mWidthType != VARIABLE)
                    && (colInfo.mSpecifiedWidth > colMaxWidth)) {
                colMaxWidth = colInfo.mSpecifiedWidth;
            }
            maxContentWidth += colMaxWidth;
        }

        int minContentWidth = mMinWidth;
        if (maxContentWidth < minContentWidth) {
            maxContentWidth = minContentWidth;
        }

        // The minimum and maximum content widths are at least the
        // table's specified absolute width.
        if (specifiedWidth > minContentWidth) {
            minContentWidth = specifiedWidth;
        }
        if (specifiedWidth > maxContentWidth) {
            maxContentWidth = specifiedWidth;
        }

        // To the minimum and maximum content width must be added any
        // cell spacing.
        TableView tableView = getTableView();
        BorderSpacingValue sv = tableView.getElement().getCssStyle().getBorderSpacing();
        if (sv != null) {
            // Adds countColumns - 1 gaps, e.g. 4 columns with spacing 3 add 9.
            int spacing = (countColumns - 1) * sv.getComputedHSpacing();
            minContentWidth += spacing;
            maxContentWidth += spacing;
        }

        minWidth.value = minContentWidth;
        maxWidth.value = maxContentWidth;

        // Release state data.
        mColInfo  = null;
        mSpanningCells = null;
    }


    // Returns true if the "bordercolor" attribute specifies the color
    // identified by DEBUG_TABLE_BORDER_COLOR, or if no debug color is set.
    // Otherwise returns false.

    private boolean isDebugTable()
    {
        if (DEBUG_TABLE_BORDER_COLOR == null) {
            return true;
        }

        String borderColor = ElementUtil.getFixedAttrValue(getTableView().getElement(), "bordercolor");
        if (borderColor == null) {
            return false;
        }
        return borderColor.equalsIgnoreCase(DEBUG_TABLE_BORDER_COLOR);
    }

    /**
     * mColInfo and mSpanningCells hold state for one compute call and are cleared when it ends.
     */
    private ColumnInfo[] mColInfo;
    private List mSpanningCells;
    private int mMinWidth;
    private int mAvailWidth;
    private boolean mHasSpecifiedWidth;

    // Width types for columns.
    private static final int PERCENT = 1;
    // A percentage width; e.g. 15%
    private static final int FIXED = 2;
    // An absolute length, either non-zero or 0; e.g. 200px or 0
    private static final int VARIABLE = 3;
    // Any other case not mentioned above.

    // Pair of debug flags.
    private static final boolean DEBUG_LAYOUT = false;
    private static final String DEBUG_TABLE_BORDER_COLOR = null;

}
