/*
 * Plain record of per-column width fields and one cell view, with no behaviour of its own.
 */
package com.m7.wide.mleditor.table;

import com.m7.wide.mldoc.css.LengthValue;

class ColumnInfo {
  int mMinWidth;
  int mMaxWidth;
  int mWidthType;
  int mSpecifiedWidth;
  int mComputedWidth;
  LengthValue mCssWidth;
  CellView mCellView;
}
