package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;

import java.util.List;

/**
 * Turns the rows into a rectangular grid. Null entries mark slots covered by row or column spans
 * or by padding, and each cell gets its effective spans.
 */
class CellSpanner {

    public CellSpanner()
    {
    }

    /**
     * Order matters. Row spans first insert placeholders into lower rows. The widest row then sets
     * mMaxColCount, which caps column spans. Finally every row is padded to the resulting count.
     */
    public void spanCells(List rowViews)
    {
        mRowViews = rowViews;
        final int countRows = mRowViews.size();
        for (int rowIndex = 0; rowIndex < countRows; rowIndex++) {
            spanRows(rowIndex);
        }
        computeMaxColCount();
        for (int rowIndex = 0; rowIndex < countRows; rowIndex++) {
            spanColumns(rowIndex);
        }
        for (int rowIndex = 0; rowIndex < countRows; rowIndex++) {
            padRow(rowIndex, mMaxColCount);
        }
    }
    private void spanRows(int rowIndex)
    {
        int countRows = mRowViews.size();
        RowView rowView = (RowView)mRowViews.get(rowIndex);
        int countRowCells = rowView.getCountCells();

        // For each cell of the current row, span into the rows below.
        for (int cellIndex = countRowCells - 1; cellIndex >= 0; cellIndex--) {
            CellView cellView = rowView.getCellView(cellIndex);
            if (cellView == null) {
                // This is a cell inserted later to pad a shorter row.
                continue;
            }

            // Obtain the specified rowspan; cap it at the remaining rows
            // available and take the minimum value.

            int rowSpan = getSpanValue(cellView, "rowspan");
            // e.g. a rowspan of 4 on row 3 of 5 becomes 2.
            rowSpan = Math.min(rowSpan, countRows - rowIndex);

            if (rowSpan > 1) {
                // Span rows below. Each cell must have a cell in the
                // beginning of all the rows it spans. Insert the necessary
                // empty cells and pad shorter rows if necessary.

                int maxRow = rowIndex + rowSpan;
                for (int i = rowIndex + 1; i < maxRow; i++) {
                    // Padding first keeps cellIndex within the row, as insertNullCells requires.
                    padRow(i, cellIndex);
                    insertNullCells(i, cellIndex, 1);
                }
            }

            cellView.setEffectiveRowSpan(rowSpan);
        }
    }

    private void spanColumns(int rowIndex)
    {
        mRowViews.size();
        RowView rowView = (RowView)mRowViews.get(rowIndex);
        int countRowCells = rowView.getCountCells();

        // For each cell of the current row, span into the columns on the right.
        for (int cellIndex = countRowCells - 1; cellIndex >= 0; cellIndex--) {

            CellView cellView = rowView.getCellView(cellIndex);
            if (cellView == null) {
                // This is a cell inserted later to pad a shorter row.
                // Ignore.
                continue;
            }

            // Obtain the specified colspan; cap it at the remaining columns
            // available and take the minimum value.

            int colSpan = getSpanValue(cellView, "colspan");
            // e.g. colspan 5 at index 2 of 4 columns becomes 2.
            colSpan = Math.min(colSpan, mMaxColCount - cellIndex);

            if (colSpan > 1) {
                // Span columns to the right. Insert one null cell per each
                // column after the current.
                insertNullCells(rowIndex, cellIndex + 1, colSpan - 1);
            }

            cellView.setEffectiveColSpan(colSpan);
        }
    }

    private void padRow(int rowIndex, int count)
    {
        RowView rowView = (RowView)mRowViews.get(rowIndex);
        int countRowCells = rowView.getCountCells();
        if (count > countRowCells) {
            insertNullCells(rowIndex, countRowCells, count - countRowCells);
        }
    }


    // Inserts null cells into the row at the index. Null cells already
    // present at the index count toward the number of cells to insert.

    private void insertNullCells(int rowIndex, int cellIndex, int count)
    {
        RowView rowView = (RowView)mRowViews.get(rowIndex);
        int countRowCells = rowView.getCountCells();
        assert cellIndex <= countRowCells;
        for (int i = cellIndex; i < countRowCells; i++) {
            if (rowView.getCellView(i) == null) {
                count--;
            } else {
                break;
            }
        }
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            rowView.addCellView(null, cellIndex);
        }

        // Column spans can make a row longer than the earlier count, so the final padding uses
        // this updated maximum.
        countRowCells = rowView.getCountCells();
        if (countRowCells > mMaxColCount) {
            mMaxColCount = countRowCells;
        }
    }

    private void computeMaxColCount()
    {
        int maxColCount = 0;
        int countRows = mRowViews.size();
        for (int i = 0; i < countRows; i++) {
            RowView rowView = (RowView)mRowViews.get(i);
            int countRowCells = rowView.getCountCells();
            if (countRowCells > maxColCount) {
                maxColCount = countRowCells;
            }
        }
        mMaxColCount = maxColCount;
    }

    private int getSpanValue(CellView cellView, String attrName)
    {
        DocumentElement elem = cellView.getElement();
        Integer i = ElementUtil.getFixedIntAttrValue(elem, attrName);
        // A missing attribute means a span of 1.
        if (i == null) {
            return 1;
        }
        return  i.intValue();
    }

    private List mRowViews;
    private int mMaxColCount;

}
