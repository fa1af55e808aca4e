package com.m7.swing;

/**
 * Implemented by a table model. TableMoverHandler selects the returned min..max range after a
 * drop.
 */
public interface TableMover
{
    /**
     * Moves the rows to the new row indicated
     * @param rows the rows to move
     * @param row the row to move them after, or -1 for the top.  Row numbers are 0-based.
     * @return int[2] where element 0 is the minimum row moved and the second is the max row moved
     */
    public int[] moveRows(int[] rows, int row);
}
