/*
 * Computes fixed-layout column widths from the first row only. Each cell's CSS width, absolute or
 * a percentage of the available width, becomes its column's width, and a spanning cell's width is
 * split over the columns it covers. computeColumnWidths then passes the rest of the available
 * width to auto columns through TableUtil.distributeLengths, spreading any surplus only when the
 * table itself has a CSS width. computeMinMaxContentWidth reports one figure as both minimum and
 * maximum. mAvailWidth is set before getSpecifiedColWidths in both paths because percentages read
 * it.
 */
package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mldoc.css.LengthUnit;
import com.m7.wide.mldoc.css.LengthValue;
import com.m7.wide.mldoc.internal.MutableInteger;

import java.util.Arrays;

class FixedTableLayout extends TableLayout {

  /**
   * This is a separate field from the base class's private one; it holds the width that
   * percentages resolve against during the current computation.
   */
  private int mAvailWidth;

  public FixedTableLayout(TableView tv) {
    super(tv);
  } 

  private int[] getSpecifiedColWidths() {
    RowView rv = null;
    int countColumns = 0;
    TableView tv = getTableView();
    int countRows = tv.getCountRows();
    // With no rows, countColumns stays 0 and an empty array is returned.
    if (countRows != 0) {
      rv = tv.getRowView(0);
      countColumns = rv.getCountCells();
    }
    int[] widths = new int[countColumns];
    for (int i = 0; i < countColumns; i++) {
      CellView cv = rv.getCellView(i);
      
      int width;
      int colSpan;
      if (cv != null) {
        width = getSpecifiedCellWidth(cv);
        colSpan = cv.getEffectiveColSpan();
      } else {
        width = TableUtil.AUTO_LENGTH;
        colSpan = 1;
      }
      widths[i] = width;

      // The width is split evenly, with the remainder going to the last covered column: 100 over 3
      // columns gives 33, 33, 34. An auto width marks every covered column auto, and i then skips
      // the covered slots.
      if (colSpan > 1) {
        if (width != TableUtil.AUTO_LENGTH) {
          int w = width / colSpan;
          Arrays.fill(widths, i, i + colSpan, w);
          widths[i + colSpan - 1] += width % colSpan;
        } else {
          Arrays.fill(widths, i, i + colSpan, TableUtil.AUTO_LENGTH);
        }
        i += colSpan - 1;
      }
    }
    return widths;
  }

  private int getSpecifiedCellWidth(CellView cv) {
    LengthValue lv = cv.getElement().getCssStyle().getWidth();
    if (lv != null) {
      if (lv.getUnit() == LengthUnit.PERCENTAGE) {
        // Percentages are truncated, so 25% of 401 gives 100.
        return (int)(lv.getSpecifiedLength() * mAvailWidth/100.0F);
      } else {
        return lv.getComputedLength();
      }
    }
    return TableUtil.AUTO_LENGTH;
  }

  public int[] computeColumnWidths() {
    mAvailWidth = getAvailableWidth();
    int[] widths = getSpecifiedColWidths();

    boolean useAllAvailLen = 
      getTableView().getElement().getCssStyle().getWidth() != null;
    TableUtil.distributeLengths(widths, mAvailWidth, useAllAvailLen);

    return widths;
  }

  /**
   * Sums the specified column widths, with auto columns counting zero and percentages resolved
   * against the table's absolute CSS width (0 when there is none). The sum is raised to that width
   * if the width is larger, then the gaps are added. For example, 100, auto and 50 with spacing 4
   * and no CSS width give 150 + 2*4 = 158.
   */
  public void computeMinMaxContentWidth(MutableInteger oMinWidth,
                                        MutableInteger oMaxWidth) {
    int availWidth = getSpecifiedAbsoluteContentWidth();
    mAvailWidth = availWidth;

    int[] widths = getSpecifiedColWidths();
    int countColumns = widths.length;

    int sumColWidths = 0;
    for (int i = 0; i < countColumns; i++) {
      int w = widths[i];
      if (w != TableUtil.AUTO_LENGTH)
        sumColWidths += w;
    }

    if (availWidth > sumColWidths)
      sumColWidths = availWidth;

    BorderSpacingValue sv = 
      getTableView().getElement().getCssStyle().getBorderSpacing();
    if (sv != null) {
      sumColWidths += (countColumns - 1) * sv.getComputedHSpacing();
    }

    oMinWidth.value = oMaxWidth.value = sumColWidths;
  }
}
