/*
 * Collects the cell views of one grid column and keeps the column's computed width, which cell
 * layout and TableUtil read back.
 */
package com.m7.wide.mleditor.table;

import java.util.ArrayList;
import java.util.List;

class Column {

  void addCellView(CellView cellView) {
    mCellViews.add(cellView);
  }

  int getCountCells() {
    return mCellViews.size();
  }

  CellView getCellView(int cellIndex) {
    return (CellView)mCellViews.get(cellIndex);
  }

  void setComputedWidth(int width) {
    mComputedWidth = (short)width;
  }

  public int getComputedWidth() {
    return mComputedWidth;
  }

  private List mCellViews = new ArrayList();
  private short mComputedWidth;
}
