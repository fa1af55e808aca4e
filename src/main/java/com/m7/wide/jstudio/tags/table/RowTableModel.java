package com.m7.wide.jstudio.tags.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * <code>RowTableModel</code> stores RowObject objects.
 */
public abstract class RowTableModel extends AbstractTableModel
{
	private List mList;
	private boolean mSortable = true;

	/** Default constructor. */
	public RowTableModel()
	{
		this(null);
	}
	/**
	 * Create a new RowTableModel
	 * @param list the list used to store RowObject objects
	 */
	public RowTableModel(List list)
	{
		// The given list is used directly, not copied, so changes made through either side are
		// seen by both. Null gets a new empty ArrayList.
		mList = list;
		if (mList == null)
			mList = new ArrayList();
	}

	public int getRowCount()
	{
		return mList.size();
	}

	public Object getValueAt(int row, int col)
	{
		return getRowObject(row).getValueAt(col);
	}

	public void setValueAt(Object aValue, int row, int col)
	{
		getRowObject(row).setValueAt(col, aValue);
	}

	/**
	 * Returns the RowObject at the RowTableModel's row index.
	 * @param row the row index
	 * @return the RowObject
	 */
	public RowObject getRowObject(int row)
	{
		return (RowObject) mList.get(row);
	}

	/**
	 * Returns the model's vector of RowObjects.
	 * @return the vecotr of RowObjects
	 */
	public List getRowObjects()
	{
		return mList;
	}
	/**
	 * Sets the model's vector of RowObjects.
	 * @param v the new vector of RowObjects
	 */
	public void setRowObjects(List v)
	{
		// v must not be null, since row counts and lookups read it directly.
		mList = v;
		fireTableDataChanged();
	}

	/**
	 * This model is always editable.
	 * @return true
	 */
	public boolean isEditable()
	{
		return true;
	}

	/**
	 * Whether or not the RowTableModel supports move rows operation.
	 * @return true or false
	 */
	public boolean isSortable()
	{
		return mSortable;
	}

	/**
	 * Specifies whether or not the model supports move rows operation.
	 * @param sortable true to turn move rows on, false to turn it off
	 */
	public void setSortable(boolean sortable)
	{
		mSortable = sortable;
	}

	/**
	 * Removes a row from the RowTableModel.
	 * @param row the row index
	 */
	public void removeRow(int row)
	{
		mList.remove(row);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * Appends a new row to the end of the RowTableModel, without editing it.
	 * @param obj the RowObject to store in the new row
	 * @return the row index
	 */
	public int insertRow(RowObject obj)
	{
		mList.add(obj);
		// The new row is always last; with 3 rows already stored, this returns 3.
		int row = mList.size()-1;
		fireTableRowsInserted(row, row);
		return row;
	}

	/**
	 * Notification to the model that a row's data has changed.
	 * @param row the row index
	 */
	public void editRow(int row)
	{
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Moves the specified rows and inserts them after row afterRow.
	 * @param rows the rows to move
	 * @param afterRow the row after which the new rows will be moved (-1
	 *   inserts the rows at the top of the model)
	 * @return an array of two elements: the first row and the last row where
	 *   the row data now resides.
	 */
	public int[] moveRows(int rows[], int afterRow)
	{
		// rows must be ascending, and afterRow must not be one of them, because its item is looked
		// up again after the removals.
		assert(isSortable());
		assert(rows != null && rows.length > 0);

		// Create a temporary list of the row objects in question.

		int count = rows.length;
		Object savedRows[] = new Object[count];
		// The object is kept rather than its index because the removals below shift indexes.
		Object afterItem = (afterRow == -1) ? null : mList.get(afterRow);

		// Remove the items from the list, highest indexes first.

		for (int i = count-1; i >= 0; --i)
		{
			// Removing from the highest index down keeps the lower indexes still in rows valid.
			savedRows[i] = mList.get(rows[i]);
			mList.remove(rows[i]);
		}

		// Determine the new index of the insertion point, depending on whether
		// or not the item that originally was ahead of the inserted rows is
		// going to be moved.

		int index = (afterItem == null) ? -1 : mList.indexOf(afterItem);

		// Re-insert the rows into the list AFTER the insertion point.

		int n = savedRows.length;
		// Example: rows {1,2}, afterRow 3. After removal the item from row 3 is at 1, so the rows
		// go back at 2 and 3 and {2,3} is returned.
		for (int i = 0; i < n; ++i)
			mList.add(index+i+1, savedRows[i]);

		// Notify the changes and return the inserted rows.

		int newRows[] = {index+1, index+count};
		fireTableRowsUpdated(Math.min(rows[0], newRows[0]), Math.max(rows[count-1], newRows[1]));

		return newRows;
	}

	/**
	 * Factory method to create a RowObject based on the row table model
	 * construction.
	 * @return a newly constructed RowObject
	 */
	public abstract RowObject createRowObject();
}
