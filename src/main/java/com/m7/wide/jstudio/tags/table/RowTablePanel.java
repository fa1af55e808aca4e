package com.m7.wide.jstudio.tags.table;

import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * <code>RowTablePanel</code> implements a table panel with an
 * add/edit/remove side panel. Double-clicking in a row or clicking the
 * "EDIT" button starts edit of the row selected. To interface to this
 * component, whatever is supplied to it must be derived from the
 * <code>RowTableModel</code> class.
 */
public class RowTablePanel extends JPanel
{
	private JButton mAddButton = null;
	private JButton mEditButton = null;
	private JButton mRemoveButton = null;
	private JButton mUpButton = null;
	private JButton mDownButton = null;
	private JTable mTable = null;

	private static final int BUFFER = 6;

	private int mMinRow = 4;
	private int mMaxRow = 8;

	public RowTablePanel(RowTableModel tableModel)
	{
		// Uses a new RowTable, allows add and remove, and applies no form adaptation.
		this(tableModel,null,true,true,false);
	}

	public RowTablePanel(RowTableModel tableModel, boolean allowAdd,
						 boolean allowRemove, boolean isFormEditing)
	{
		this(tableModel,null,allowAdd,allowRemove,isFormEditing);
	}

	public RowTablePanel(RowTableModel tableModel, RowTable table,
						 boolean allowAdd, boolean allowRemove,
						 boolean isFormEditing)
	{
		setLayout(new BorderLayout(0,0));
		setSize(200,280);

		FormUIManager uiMgr = WideEnv.getEnv().getFormUIManager();

        if(isFormEditing) {
           uiMgr.adapt(this);
        }

		// Create side panel.

		JPanel p = new JPanel(new GridBagLayout());
		if (isFormEditing) {
			uiMgr.adapt(p);
		}

		if (tableModel.isEditable())
		{
			if (allowAdd)
			{
				mAddButton = new JButton(
					NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
														"row.table.add"));
				mAddButton.setMargin(new Insets(2,2,2,2));
				// Buttons stack in column 0, rows 0 to 4, and fill horizontally so they share one
				// width.
				p.add(mAddButton, new GridBagConstraints(0,0, 1,1,
					1.0,0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4,4,4,0),0,0));
				
			if(isFormEditing) {
				uiMgr.adapt(mAddButton);
			}					
					
				mAddButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						insertButtonClicked();
					}
				});

			}

			mEditButton = new JButton(
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
													"row.table.edit"));
			mEditButton.setMargin(new Insets(2,2,2,2));
			mEditButton.setEnabled(false);
			p.add(mEditButton, new GridBagConstraints(0,1, 1,1,
				1.0,0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0,4,4,0),0,0));
			
			if(isFormEditing) {
				uiMgr.adapt(mEditButton);
			}				
			
			mEditButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editButtonClicked();
				}
			});

			if (allowRemove)
			{
				mRemoveButton = new JButton(
					NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
														"row.table.remove"));
				mRemoveButton.setMargin(new Insets(2,2,2,2));
				mRemoveButton.setEnabled(false);
				p.add(mRemoveButton, new GridBagConstraints(0,2, 1,1,
					1.0,0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(0,4,4,0),0,0));
				
				if(isFormEditing) {
					uiMgr.adapt(mRemoveButton);
				}
				
				mRemoveButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeButtonClicked();
					}
				});
			}

			// The side panel is added only for an editable model.
			add("East",p);
		}

		if(tableModel.isSortable())
		{
			mUpButton = new JButton(
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
												   "row.table.up"));
			mUpButton.setEnabled(false);
			// BUFFER adds a gap that separates the move buttons from add, edit and remove.
			p.add(mUpButton, new GridBagConstraints(0,3, 1,1,
				1.0,0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(BUFFER,4,4,0),0,0));

			mDownButton = new JButton(
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
												"row.table.down"));
			mDownButton.setEnabled(false);
			p.add(mDownButton, new GridBagConstraints(0,4, 1,1,
				1.0,0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0,4,4,0),0,0));

			mUpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					moveClicked(e,true);
				}
			});
			mDownButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					moveClicked(e,false);
				}
			});

			if(isFormEditing) {
				uiMgr.adapt(mUpButton);
				uiMgr.adapt(mDownButton);
			}
		}

		JPanel filler = new JPanel();
		if(isFormEditing) {
			uiMgr.adapt(filler);
		}
		// The filler takes all spare vertical space (weighty 1.0), which keeps the buttons packed
		// at the top.
		p.add(filler, new GridBagConstraints(0,5, 1,1,
			1.0,1.0, GridBagConstraints.NORTH,
			GridBagConstraints.NONE, new Insets(0,0,0,0),0,0));

		// Create an all-consuming Escape key for the JTable.

		Action emptyAction = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
				}
			};

		// Create and add the table, no editor button bindings.

		mTable = table;
		if (mTable == null)
			mTable = new RowTable(tableModel);
		mTable.setRowSelectionAllowed(true);
		// Escape is bound to a no-op in all three input maps. It does nothing, such as cancelling
		// a cell edit, while the table or a descendant has focus, or anywhere in the focused
		// window holding the table.
		mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke("ESCAPE"), "doNothing");
		mTable.getInputMap(JComponent.WHEN_FOCUSED)
			.put(KeyStroke.getKeyStroke("ESCAPE"), "doNothing");
		mTable.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke("ESCAPE"), "doNothing");
		mTable.getActionMap().put("doNothing", emptyAction);

		JScrollPane sp = new JScrollPane(mTable) {
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				return findPreferredSize(size);
			}
			// A JScrollPane is normally a validate root. Returning false lets revalidation reach
			// the parents, so the height from findPreferredSize can change the layout as rows
			// change.
			public boolean isValidateRoot()
			{
				return false;
			}
		};
		
		if(isFormEditing) {
			uiMgr.adapt(mTable);
			uiMgr.adapt(sp);		
			sp.getViewport().setBackground(mTable.getBackground());
		}
		
		mTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e)
				{
					// When we one of the buttons to become disabled, we must not
					// change the button values until the value is done adjusting
					// (ie selecting multiple rows via shift, alt, etc.).

					if (!e.getValueIsAdjusting())
					{
						boolean valid = !mTable.getSelectionModel()
											   .isSelectionEmpty();

						if (mEditButton != null)
							mEditButton.setEnabled(valid);
						if (mRemoveButton != null)
							mRemoveButton.setEnabled(valid);
						if (mUpButton != null)
							adjustUpDownButton(valid);
					}
				}
			}
		);

		mTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A double press opens the row dialog through the same path as the Edit button, and
				// only where that button could: an editable model, an enabled panel, a selected row.
				if (e.getClickCount() == 2 && mEditButton != null && isEnabled()
					&& mTable.getSelectedRow() >= 0)
					editButtonClicked();
			}
		});

		add("Center",sp);
	}

	/**
	 * Adjusts the state of the up and down buttons depending on whether the
	 * selected rows are entirely at the top or bottom of the table's row
	 * set.
	 * @param valid if true, rows have been selected so buttons need to be
	 *   adjusted in some fashion; if false, both are disabled
	 */
	private void adjustUpDownButton(boolean valid)
	{
		int rows[] = mTable.getSelectedRows();
		// getSelectedRows is ascending, so the first and last entries are the outer rows. Up is
		// disabled when row 0 is selected, and down when the last row is.
		if (!valid || rows == null || rows.length == 0)
		{
			mUpButton.setEnabled(false);
			mDownButton.setEnabled(false);
		}
		else
		{
			int minRow = rows[0];
			int maxRow = rows[rows.length-1];

			mUpButton.setEnabled(minRow > 0);
			mDownButton.setEnabled(maxRow < mTable.getModel().getRowCount()-1);
		}
	}

	/**
	 * Returns the table component of the tag table panel.
	 * @return the table component
	 */
	public JTable getTable()
	{
		return mTable;
	}

	/**
	 * Returns the table model contained by the table component.
	 * @return the table model
	 */
	public RowTableModel getTableModel()
	{
		return (RowTableModel) mTable.getModel();
	}

	/**
	 * Override setEnabled so that we can apply the state to all of our
	 * contained components and stop any possible current edit. Enabling
	 * turns the edit, remove and move buttons on only as the selected rows
	 * allow, as the selection listener does.
	 * @param b the new enabled state
	 */
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// A pending cell edit is stopped before disabling, so its value reaches the model instead
		// of staying open in a disabled table.
		if (!b)
			stopEditing();
		mTable.setEnabled(b);
		boolean valid = b && !mTable.getSelectionModel().isSelectionEmpty();
		if (mAddButton != null)
			mAddButton.setEnabled(b);
		if (mEditButton != null)
			mEditButton.setEnabled(valid);
		if (mRemoveButton != null)
			mRemoveButton.setEnabled(valid);
		if (mUpButton != null)
			adjustUpDownButton(valid);
	}

	protected Dimension findPreferredSize(Dimension d)
	{
		// Leave room for one extra row, bounded by the min and max row counts.

		int rows = Math.min(mTable.getRowCount() + 1, mMaxRow);
		rows = Math.max(rows, mMinRow);

		d.height = (mTable.getRowHeight() + mTable.getRowMargin())
			* (rows) + BUFFER;
		return d;
	}

	/**
	 * Specifies the cell renderer and/or editor for a column in the table.
	 * @param col the column to set
	 * @param renderer the cell renderer to use (null to keep state)
	 * @param editor the cell editor to use (null to keep state)
	 */
	public void setType(int col, TableCellRenderer renderer,
							  TableCellEditor editor)
	{
		TableColumn column = mTable.getColumnModel().getColumn(col);
		if (renderer != null)
			column.setCellRenderer(renderer);
		if (editor != null)
			column.setCellEditor(editor);
	}

	/**
	 * Returns the TableColumn at the specified index.
	 * @param col the modelIndex of the TableColumn sought
	 * @return the TableColumn
	 */
	public TableColumn getTableColumn(int col)
	{
		return mTable.getColumnModel().getColumn(col);
	}

	/** Stops the current edit in the table, if any. */
	public void stopEditing()
	{
		TableCellEditor editor = mTable.getCellEditor();
		if (editor != null)
			editor.stopCellEditing();
	}

	/** Handles when the add button is clicked. */
	private void insertButtonClicked()
	{
		// Any open cell edit is committed first, so the dialog and the table never edit at once.
		stopEditing();

		RowObject obj = getTableModel().createRowObject();
		// The row is inserted only if editRow reports an edit; otherwise the new object is
		// dropped.
		boolean added = obj.editRow();
		if (added)
		{
			int row = getTableModel().insertRow(obj);
			mTable.getSelectionModel().setSelectionInterval(row,row);
		}
	}

	/** Handles when the edit button is clicked. */
	private void editButtonClicked()
	{
		stopEditing();

		int row = mTable.getSelectedRow();
		RowObject obj = getTableModel().getRowObject(row);
		boolean edited = obj.editRow();
		if (edited)
		{
			// Only an edited row is reported as updated.
			getTableModel().editRow(row);
		}
	}

	/** Handles when the remove button is clicked. */
	private void removeButtonClicked()
	{
		stopEditing();

		int rows[] = mTable.getSelectedRows();
		if (rows != null && rows.length > 0)
		{
			// Removing from the highest index down keeps the remaining selected indexes valid.
			RowTableModel model = (RowTableModel) mTable.getModel();

			// Remove in reverse order of selected row indexes.

			for (int i = rows.length-1; i >= 0; --i)
				model.removeRow(rows[i]);

			// Select the deleted row, or the row that is now at that index.

			int row = rows[0];
			// Example: rows {2,3} removed from 4 rows leaves 2, so row 2 is past the end and row 1
			// is selected. An empty table gets no selection.
			int count = model.getRowCount();
			if (count <= row)
				row = count-1;
			if (count > 0)
				mTable.setRowSelectionInterval(row, row);
		}
	}

	/** Handles when a move buttons is clicked. */
	private void moveClicked(ActionEvent e, boolean up)
	{
		// Determine insertion point.

		int rows[] = mTable.getSelectedRows();
		int minRow = rows[0];
		int maxRow = rows[rows.length-1];
		// Up inserts after minRow-2, one row above the current top. minRow 3 gives afterRow 1, so
		// the block starts at 2, and minRow 1 gives -1, the top. Down inserts after the row just
		// below the selection.
		int afterRow = up ? (minRow-2) : (maxRow+1);

		// Invoke the model to adjust rows.

		RowTableModel model = (RowTableModel) mTable.getModel();
		// rows now holds only the first and last index of the moved block.
		rows = model.moveRows(rows, afterRow);

		// Adjust the selected rows to the new row range.

		mTable.getSelectionModel().setSelectionInterval(rows[0], rows[1]);
	}

	public int getMaxRow()
	{
		return mMaxRow;
	}

	public void setMaxRow(int maxRow)
	{
		// This takes effect at the next preferred-size computation; no relayout is requested here.
		mMaxRow = maxRow;
	}

	public int getMinRow()
	{
		return mMinRow;
	}

	public void setMinRow(int minRow)
	{
		mMinRow = minRow;
	}
}
