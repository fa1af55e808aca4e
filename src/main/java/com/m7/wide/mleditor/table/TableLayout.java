/*
 * Base of the table layout strategies, holding the table view and the width and height left for
 * columns and rows once border-spacing gaps are removed. Subclasses compute column widths and
 * min/max content widths. Row heights are computed here from the CSS heights of each row and its
 * cells. Both available sizes start at -1, and percentage heights resolve against the stored
 * height, so setAvailableHeight must come before computeRowHeights.
 */
package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mleditor.BrowserCompatibility;
import com.m7.wide.mleditor.ElemView;

abstract class TableLayout {

  public TableLayout(TableView tv) {
    mTableView = tv;
  }

  public TableView getTableView() {
    return mTableView;
  }

  /**
   * Removes one horizontal gap between each pair of columns. For example, 4 columns with spacing
   * 10 leave 500 - 30 = 470.
   */
  public void setAvailableWidth(int availWidth) {
    CssStyle tableStyle = mTableView.getElement().getCssStyle();
    BorderSpacingValue spacing = tableStyle.getBorderSpacing();
    if (spacing != null) {
      int colCount = mTableView.getCountColumns();
      availWidth -= (colCount - 1) * spacing.getComputedHSpacing();
    }
    mAvailWidth = availWidth;
  }

  public int getAvailableWidth() {
    return mAvailWidth;
  }

  /**
   * Returns the table's absolute CSS width less the gaps between columns, or 0 when the width is
   * missing or a percentage. In IE compatibility mode, left and right borders and padding are also
   * subtracted, as the CSS width is then taken to include them.
   */
  protected int getSpecifiedAbsoluteContentWidth() {
    int availWidth = 0;
    CssStyle tableStyle = mTableView.getElement().getCssStyle();
    LengthValue cssWidth = tableStyle.getWidth();
    if (cssWidth != null && cssWidth.getUnit() != LengthUnit.PERCENTAGE) {
      availWidth = cssWidth.getComputedLength();
      if (BrowserCompatibility.isIE()) {
        // The insets object is borrowed from a pool and must be freed after use.
        ElemView.ViewInsets insets = ElemView.ViewInsetsPool.borrow();
        mTableView.getHorizontalInsets(insets, false);

        availWidth -= insets.mBorderRight + insets.mBorderLeft
          + insets.mPaddingRight + insets.mPaddingLeft;

        ElemView.ViewInsetsPool.free(insets);
      }

      BorderSpacingValue spacing = tableStyle.getBorderSpacing();
      if (spacing != null)
        availWidth -= (mTableView.getCountColumns() - 1) * spacing.getComputedHSpacing();
    }
    return availWidth;
  }

  /**
   * As for width: 3 rows with vertical spacing 5 remove 10.
   */
  public void setAvailableHeight(int availHeight) {
    CssStyle tableStyle = mTableView.getElement().getCssStyle();
    BorderSpacingValue spacing = tableStyle.getBorderSpacing();
    if (spacing != null) {
      availHeight -= (mTableView.getCountRows() - 1) * spacing.getComputedVSpacing();
    }
    mAvailHeight = availHeight;
  }

  public int getAvailableHeight() {
    return mAvailHeight;
  }

  public abstract int[] computeColumnWidths(); 

  public abstract void computeMinMaxContentWidth(MutableInteger oMinWidth, MutableInteger oMaxWidth);

  /**
   * Without an override, rows get only their specified heights, with AUTO_LENGTH where none
   * applies.
   */
  public int[] computeRowHeights() {
    return getSpecifiedRowHeights();
  }

  /**
   * The row height is the largest of the row's own CSS height and its cells' CSS heights. For
   * example, a row of 20 with cells of 30 and auto gives 30. A result of 0 is reported as
   * AUTO_LENGTH, and a spanning cell's height counts fully toward the row it sits in.
   */
  private int getSpecifiedRowHeight(RowView rv) {
    int availHeight = getAvailableHeight();
    int maxRowHeight = 0;
    int h = computeLength(rv.getElement().getCssStyle().getHeight(),
                          availHeight);
    if (h != TableUtil.AUTO_LENGTH)
      maxRowHeight = h;

    for (int i = 0, countCells = rv.getCountCells(); i < countCells; i++) {
      CellView cv = rv.getCellView(i);
      if (cv == null)
        continue;
      h = computeLength(cv.getElement().getCssStyle().getHeight(),
                        availHeight);
      if (h != TableUtil.AUTO_LENGTH && h > maxRowHeight)
        maxRowHeight = h;
    }

    return maxRowHeight != 0 ? maxRowHeight : TableUtil.AUTO_LENGTH;
  }

  /**
   * Percentages are truncated, so 50% of 301 gives 150; a missing value gives AUTO_LENGTH.
   */
  private int computeLength(LengthValue lv, int availLen) {
    if (lv != null) {
      if (lv.getUnit() == LengthUnit.PERCENTAGE) {
        return (int)(lv.getSpecifiedLength() * availLen/100.0F);
      } else {
        return lv.getComputedLength();
      }
    }
    return TableUtil.AUTO_LENGTH;
  }

  private int[] getSpecifiedRowHeights() {
    int countRows = mTableView.getCountRows();
    int[] heights = new int[countRows];
    for (int i = 0; i < countRows; i++) {
      RowView rv = mTableView.getRowView(i);
      heights[i] = getSpecifiedRowHeight(rv);
    }
    return heights;
  }

  private TableView mTableView;
  private int mAvailWidth = -1;
  private int mAvailHeight = -1;
}
