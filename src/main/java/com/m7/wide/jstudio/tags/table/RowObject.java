package com.m7.wide.jstudio.tags.table;

/**
 * <code>RowObject</code> describes the support required to manage an object
 *   contained by a table row.
 */
public interface RowObject
{
	/**
	 * Returns the attribute value at the specified column.
	 * @param column the column index
	 * @return the attribute value
	 */
	public Object getValueAt(int column);

	/**
	 * Sets the attribute value the specified column.
	 * @param column the column index
	 * @param value the attribute value
	 */
	public void setValueAt(int column, Object value);

	/**
	 * Force text editing through this dialog rather than through the table.
	 * @return true if some type of editing occurred to this row
	 */
	public boolean editRow();
}
