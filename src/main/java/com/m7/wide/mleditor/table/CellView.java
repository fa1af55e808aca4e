/*
 * Positions and sizes a table cell inside its table's grid, using the grid indices and effective
 * spans that package code sets on it. Width is the sum of the table's column widths over the
 * column span. Height is the sum of row heights, falling back to normal block layout when a row
 * height is AUTO_LENGTH. The left edge is offset by the widths of all earlier columns. The top
 * edge is copied from an earlier cell in the same row when one exists, and otherwise derived from
 * the rows above. Until setCellColAndRow places the cell, its indices stay -1 and the content-box
 * overrides defer to BlockView.
 */
package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.ElemView;

/**
 * A view for a table cell.
 */
public class CellView extends BlockView {

  public CellView(DocumentElement elem, BlockView parentView) {
    super(elem, parentView);
  }

  /**
   * Called when the cell is placed in the grid; both indices are narrowed to shorts.
   */
  void setCellColAndRow(int colIndex, int rowIndex) {
    mColIndex = (short)colIndex;
    mRowIndex = (short)rowIndex;
  }

  public int getColIndex() {
    return mColIndex;
  }

  public int getRowIndex() {
    return mRowIndex;
  }

  /**
   * The span is clamped to 127 because it is kept in a byte, so a span of 300 is stored as 127.
   */
  void setEffectiveColSpan(int span) {
    if (span > 127)
      span = 127;
    mEffectiveColSpan = (byte)span;
  }

  public int getEffectiveColSpan() {
    return mEffectiveColSpan;
  }

  void setEffectiveRowSpan(int span) {
    if (span > 127)
      span = 127;
    mEffectiveRowSpan = (byte)span;
  }

  public int getEffectiveRowSpan() {
    return mEffectiveRowSpan;
  }

  /**
   * For a spanning cell, sumColumnsWidth also counts the border spacing between the covered
   * columns. For example, two 50px columns with 4px spacing give 104.
   */
  private int getComputedWidth() {
    TableView tv = TableUtil.getTableView(this);
    int cspan = getEffectiveColSpan();
    if (cspan > 1)
      return TableUtil.sumColumnsWidth(tv, mColIndex, cspan); 
    return tv.getColumn(mColIndex).getComputedWidth();
  }

  /**
   * Can return AUTO_LENGTH, because sumRowsHeight over computed heights gives up as soon as a
   * covered row has no computed height.
   */
  private int getComputedHeight() {
    TableView tv = TableUtil.getTableView(this);
    int rspan = getEffectiveRowSpan();
    if (rspan > 1)
      return TableUtil.sumRowsHeight(tv, mRowIndex, rspan, false); 
    return tv.getRowView(mRowIndex).getComputedHeight();
  }

  /**
   * Walks leftwards from the slot before colIndex and returns the nearest non-null cell of that
   * row. Returns null when the cell is first in the row or every earlier slot is empty.
   */
  private static CellView getPrevRowCell(TableView tv, int rowIndex, int colIndex) {
    RowView rv = tv.getRowView(rowIndex);
    while (--colIndex >= 0) {
      CellView cv = rv.getCellView(colIndex);
      if (cv != null)
        return cv;
    }
    return null;
  }

  /**
   * True when a cell in any earlier row reaches down to rowIndex. For example, a cell in row 0
   * with span 3 covers rows 0 to 2, so row 2 is spanned (0+3-1 >= 2).
   */
  private static boolean isRowSpanned(TableView tv, int rowIndex) {
    for (int row = 0; row < rowIndex; row++) {
      RowView rv = tv.getRowView(row);
      for (int col = 0, cols = rv.getCountCells(); col < cols; col++) {
        CellView cv = rv.getCellView(col);
        if (cv != null && row + cv.getEffectiveRowSpan() - 1 >= rowIndex)
          return true;
      }
    }
    return false;
  }

  // A cell not yet placed in the table grid keeps the indices at -1.
  private boolean isTableCell() {
    return mColIndex >= 0 && mRowIndex >= 0;
  }

  /**
   * sumColumnsWidth gives the earlier columns plus the gaps between them, and one more spacing is
   * added for the gap before this column. For example, columns of 100 and 80 with spacing 5 and
   * mColIndex 2 give 100+80+5+5 = 190 added to the inherited left.
   */
  protected int computeContentBoxLeft(ElemView.ViewInsets parentInsets) {
    int left = super.computeContentBoxLeft(parentInsets);
    if (!isTableCell())
      return left;

    if (mColIndex != 0) {
      TableView tv = TableUtil.getTableView(this);
      left += TableUtil.sumColumnsWidth(tv, 0, mColIndex);
      BorderSpacingValue spacing = tv.getElement().getCssStyle().getBorderSpacing();
      if (spacing != null)
        left += spacing.getComputedHSpacing();
    }
    return left;
  }

  protected int computeContentBoxTop(ElemView.ViewInsets parentInsets) {
    if (!isTableCell())
      return super.computeContentBoxTop(parentInsets);
      
    TableView tv = TableUtil.getTableView(this);

    int top;

    // Reusing the top of the cell to the left keeps every cell of a row on the same line.
    CellView prevCell = getPrevRowCell(tv, mRowIndex, mColIndex);
    if (prevCell == null) {

      // When no cell to the left exists but a cell from above spans into this row, the normal
      // block flow would be wrong. The top is then rebuilt from row 0's box, plus the actual
      // heights of rows 0 to mRowIndex-1 and the gaps between them.
      if (isRowSpanned(tv, mRowIndex)) {
        top = tv.getRowView(0).getContentBox().y + parentInsets.getTopInset();
        int h = TableUtil.sumRowsHeight(tv, 0, mRowIndex, true);
        assert h != TableUtil.AUTO_LENGTH;
        top += h;
      } else {
        top = super.computeContentBoxTop(parentInsets);
      }

      // Adds the vertical gap that lies above every row except the first.
      if (mRowIndex != 0) {
        BorderSpacingValue spacing = tv.getElement().getCssStyle().getBorderSpacing();
        if (spacing != null)
          top += spacing.getComputedVSpacing();
      }
    } else {
      top = prevCell.getContentBox().y;
    }

    return top;
  }

  private int old_computeContentBoxTop(ElemView.ViewInsets parentInsets) {
    TableView tv = TableUtil.getTableView(this);
    int top = tv.getRowView(0).getContentBox().y + parentInsets.getTopInset();

    if (mRowIndex != 0) {
      int h = TableUtil.sumRowsHeight(tv, 0, mRowIndex, true);
      assert h != TableUtil.AUTO_LENGTH;
      top += h;

      BorderSpacingValue spacing = tv.getElement().getCssStyle().getBorderSpacing();
      if (spacing != null)
        top += spacing.getComputedVSpacing();
    }
    return top;
  }

  /**
   * The horizontal insets are taken off so that the cell's outer box matches the width of its
   * columns.
   */
  protected int computeContentBoxWidth(ElemView.ViewInsets parentInsets) {
    if (!isTableCell())
      return super.computeContentBoxWidth(parentInsets);
    return getComputedWidth() - parentInsets.getHorizontalInset();	
  }

  /**
   * An AUTO_LENGTH row height means no fixed height applies, so the cell keeps its normal block
   * content height.
   */
  protected int computeContentBoxHeight(ElemView.ViewInsets parentInsets) {
    if (!isTableCell())
      return super.computeContentBoxHeight(parentInsets);
    int h = getComputedHeight();
    if (h == TableUtil.AUTO_LENGTH)
      return super.computeContentBoxHeight(parentInsets);
    return h - parentInsets.getVerticalInset();
  }

  protected boolean isAutoResizeWidth() {
    return false;
  }

  /**
   * Only a placed cell notifies the table, since an unplaced one has no grid position.
   */
  public void elementAttributesModified() {
    super.elementAttributesModified();
    if (isTableCell())
      TableUtil.getTableView(this).cellAttributesModified();
  }

  private short mColIndex = -1;
  private short mRowIndex = -1;
  /**
   * Both spans stay 0 until set; getComputedWidth and getComputedHeight treat any span of 1 or
   * less as a single column or row.
   */
  private byte mEffectiveColSpan;
  private byte mEffectiveRowSpan;
}
