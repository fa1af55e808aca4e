/*
 * Static helpers shared by the table views and layouts. They find the enclosing table, sum runs of
 * columns or rows together with the border spacing between them, and spread free length among auto
 * entries. AUTO_LENGTH (-1) marks a length that is unspecified or unknown, and any sum that meets
 * it reports it unchanged.
 */
package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.ElemView;

class TableUtil {

  /**
   * Starts at the parent and returns the nearest enclosing table, so a cell of a nested table gets
   * the inner one; returns null when no ancestor is a table.
   */
  public static TableView getTableView(BlockView v) {
    for (ElemView parent = v.getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof TableView)
        return (TableView)parent;
    }
    return null;
  }

  /**
   * Adds count-1 gaps; a count of 0 returns 0 without reading the style.
   */
  public static int sumColumnsWidth(TableView tv, int colIndex, int count) {
    if (count == 0)
      return 0;

    int maxIndex = colIndex + count;
    int sumColWidths = 0;
    for (int i = colIndex; i < maxIndex; i++) {
      Column col = tv.getColumn(i);
      sumColWidths += col.getComputedWidth();
    }

    BorderSpacingValue spacing = tv.getElement().getCssStyle().getBorderSpacing();
    if (spacing != null)
      sumColWidths += (count - 1) * spacing.getComputedHSpacing();

    return sumColWidths;
  }

  /**
   * actualHeight selects laid-out heights instead of computed ones, and a single auto row makes
   * the whole sum AUTO_LENGTH.
   */
  public static int sumRowsHeight(TableView tv, int rowIndex, int count, boolean actualHeight) {
    if (count == 0)
      return 0;

    int maxIndex = rowIndex + count;
    int sumRowHeights = 0;
    for (int i = rowIndex; i < maxIndex; i++) {
      RowView rv = tv.getRowView(i);
      int h = actualHeight ? rv.getActualHeight() : rv.getComputedHeight();
      if (h == AUTO_LENGTH)
        return AUTO_LENGTH;
      sumRowHeights += h;
    }

    CssStyle tableStyle = tv.getElement().getCssStyle();
    BorderSpacingValue spacing = tableStyle.getBorderSpacing();
    if (spacing != null)
      sumRowHeights += (count - 1) * spacing.getComputedVSpacing();

    return sumRowHeights;
  }

  /**
   * First, the length left after the fixed entries, floored at 0, is split evenly among the auto
   * entries, with integer division leaving a remainder. Then, if useAllAvailLen is set and room
   * remains, the rest is spread in proportion to each length, and the rounding leftover goes to
   * the last entry. For example, [100, auto, auto] with 301 gives 100 each and 1 left over; the
   * proportional shares all round to 0, so the last entry becomes 101.
   */
  public static void distributeLengths(int[] lengths, int availLen, boolean useAllAvailLen) {
    int countLengths = lengths.length;
    int sumLengths = 0;
    int countAutoLengths = 0;
    for (int i = 0; i < countLengths; i++) {
      int len = lengths[i];
      if (len != TableUtil.AUTO_LENGTH)
        sumLengths += len;
      else
        countAutoLengths++;
    }

    availLen -= sumLengths; // Available for auto cols/rows
    if (availLen < 0)
      availLen = 0;

    if (countAutoLengths > 0) {
      int w = availLen/countAutoLengths;
      for (int i = 0; i < countLengths && countAutoLengths > 0; i++) {
        if (lengths[i] == TableUtil.AUTO_LENGTH) {
          lengths[i] = w;
          availLen -= w;
          sumLengths += w;
          countAutoLengths--;
        }
      }
    }

    if (availLen > 0 && useAllAvailLen) { // Some room left - distribute proportionally among all cols/rows
      int sumTotalWidths = availLen;
      for (int i = 0; i < countLengths; i++) {
        // With all lengths zero, the whole rest goes to the last one
        int w = sumLengths != 0 ? (sumTotalWidths * lengths[i])/sumLengths : 0;
        lengths[i] += w;
        availLen -= w;
        if (i == countLengths - 1)
          lengths[i] += availLen; // rounding error
      }
    }
  }

  public static int AUTO_LENGTH = -1;
}
