/*
 * Represents one table row. It lazily gathers the cell views found among its descendants, stopping
 * at nested tables, and tracks a computed height set by package code and an actual height found
 * after layout. revalidateBoxes makes every single-row cell as tall as the tallest one. Cells from
 * earlier rows whose span ends here may then enlarge this row if their content exceeds the rows
 * they cover, and those cells and their starting rows are stretched to the new total. The cell
 * list is cached until invalidateCells clears it.
 */
package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.BlockView;

import java.util.ArrayList;
import java.util.List;

/**
 * A view for a table row.
 */
public class RowView extends BlockView {

  public RowView(DocumentElement elem, BlockView parentView) {
    super(elem, parentView);
  }

  void setRowIndex(int rowIndex) {
    mRowIndex = (short)rowIndex;
  }

  int getCountCells() {
    return getCellViews().size();
  }

  /**
   * The index counts collected cells in depth-first child order, not direct children.
   */
  CellView getCellView(int cellIndex) {
    return (CellView)getCellViews().get(cellIndex);
  }

  /**
   * Building the cached list first means the new cell is inserted among the cells already found.
   */
  void addCellView(CellView cellView, int cellIndex) {
    getCellViews().add(cellIndex, cellView);
  }

  void invalidateCells() {
    mCells = null;
  }

  /**
   * The capacity comes from the direct child count only, since cells may sit deeper and are found
   * by addCellViews.
   */
  private List getCellViews() {
    if (mCells != null)
      return mCells;

    List children = getBlockViews();
    int countChildren = children != null ? children.size() : 0;
    mCells = new ArrayList(countChildren);
    addCellViews(this);
    return mCells;
  }

  /**
   * Blocks that are neither cells nor tables are searched recursively, so cells wrapped in
   * intermediate blocks are still found.
   */
  private void addCellViews(BlockView parent) {
    List children = parent.getBlockViews();
    if (children == null)
      return;

    for (int i = 0, countChildren = children.size(); i < countChildren; i++) {
      BlockView bv = (BlockView)children.get(i);
      if (bv instanceof CellView)
        mCells.add(bv);
      else if (bv instanceof TableView)
        continue; // don't recurse into nested table cells
      else
        addCellViews(bv);
    }
  }

  void setComputedHeight(int height) {
    mComputedHeight = (short)height;
  }

  public int getComputedHeight() {
    return mComputedHeight;
  }

  public int getActualHeight() {
    return mActualHeight;
  }

  /**
   * For each cell of an earlier row whose span ends exactly at this row, compares its laid-out
   * height with the actual heights of the rows it covers, spacing included; any excess is added to
   * mActualHeight. For example, a cell over rows 0 and 1 that is 90 tall while the rows total 70
   * makes this row 20 taller. The sum includes this row, so mActualHeight must already hold the
   * base height.
   */
  private void adjustPrevRowSpanHeights(int rowHeight) {
    TableView tv = TableUtil.getTableView(this);

    List spanCells = null;

    for (int row = 0; row < mRowIndex; row++) {
      RowView rv = tv.getRowView(row);
      for (int col = 0, cols = rv.getCountCells(); col < cols;
           col++)
      {
        CellView cv = rv.getCellView(col);
        if (cv == null)
          continue;
        int rowSpan = cv.getEffectiveRowSpan();
        if (row + rowSpan - 1 != mRowIndex)
          continue;
        // A cell of an earlier row spans down to this row.
        int h = TableUtil.sumRowsHeight(tv, row, rowSpan, true);
        assert h != TableUtil.AUTO_LENGTH;
        int cellHeight = cv.getBox().height;
        if (cellHeight > h)
          mActualHeight += (cellHeight - h);
        if (spanCells == null)
          spanCells = new ArrayList();
        spanCells.add(cv);
      }
    }

    if (spanCells == null)
      return;

    // A second pass re-sums the covered rows using the grown height, then gives both the spanning
    // cell and the row it starts in that total.
    for (int i = 0, count= spanCells.size(); i < count; i++) {
      CellView cv = (CellView)spanCells.get(i);
      int row = cv.getRowIndex();
      int h = TableUtil.sumRowsHeight(tv, row, cv.getEffectiveRowSpan(), true);
      cv.getBox().height = h;
      tv.getRowView(row).getBox().height = h;
    }
  }

  public void revalidateBoxes() {
    super.revalidateBoxes();
    int maxRowHeight = 0;

    int countCells = getCountCells();
    for (int i = 0; i < countCells; i++) {
      CellView cv = getCellView(i);
      // Spanning cells are left out here because their height belongs to several rows and is
      // settled when their last row is laid out.
      if (cv != null && cv.getEffectiveRowSpan() <= 1) {

        int cellHeight = cv.getBox().height;
        if (cellHeight > maxRowHeight)
          maxRowHeight = cellHeight;
      }
    }

    mActualHeight = maxRowHeight;
    adjustPrevRowSpanHeights(maxRowHeight);

    // Runs after adjustPrevRowSpanHeights because mActualHeight may have grown there.
    for (int i = 0; i < countCells; i++) {
      CellView cv = getCellView(i);
      if (cv != null && cv.getEffectiveRowSpan() <= 1) {
        cv.getBox().height = mActualHeight;
      }
    }
  }

  public void elementAttributesModified() {
    super.elementAttributesModified();
    TableUtil.getTableView(this).rowAttributesModified();
  }

  private List mCells;
  /**
   * Stays 0 until setRowIndex is called.
   */
  private short mRowIndex;
  private short mComputedHeight;
  private int mActualHeight; // row height after layout, grown for cells spanning into this row
}
