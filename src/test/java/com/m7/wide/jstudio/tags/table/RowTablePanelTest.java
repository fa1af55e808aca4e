package com.m7.wide.jstudio.tags.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.TestWideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A table of rows beside its Add, Edit, Remove, Up and Down buttons.
 */
public class RowTablePanelTest {

	@BeforeClass
	public static void headless() throws Exception {
		System.setProperty("java.awt.headless", "true");
		TestWideEnv.install();
	}

	/** A row of one column; editRow counts its calls and confirms. */
	static class Row implements RowObject {
		int mEdits;

		public Object getValueAt(int column) {
			return "row";
		}

		public void setValueAt(int column, Object value) {
		}

		public boolean editRow() {
			mEdits++;
			return true;
		}
	}

	static class Rows extends RowTableModel {
		Rows(int count) {
			for (int i = 0; i < count; i++)
				getRowObjects().add(new Row());
		}

		public int getColumnCount() {
			return 1;
		}

		public RowObject createRowObject() {
			return new Row();
		}
	}

	private static JButton button(Container panel, String key) {
		String label = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), key);
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton && label.equals(((JButton) c).getText()))
				return (JButton) c;
			if (c instanceof Container) {
				JButton found = button((Container) c, key);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void reEnablingFollowsTheSelection() {
		RowTablePanel panel = new RowTablePanel(new Rows(2));
		panel.setEnabled(false);
		panel.setEnabled(true);
		// no row is selected: only Add is on
		assertTrue(button(panel, "row.table.add").isEnabled());
		for (String key : new String[] {"row.table.edit", "row.table.remove", "row.table.up", "row.table.down"})
			assertFalse(key, button(panel, key).isEnabled());

		// the first row selected: Up stays off, as there is no row above it
		panel.getTable().setRowSelectionInterval(0, 0);
		panel.setEnabled(false);
		panel.setEnabled(true);
		assertTrue(button(panel, "row.table.edit").isEnabled());
		assertTrue(button(panel, "row.table.remove").isEnabled());
		assertFalse(button(panel, "row.table.up").isEnabled());
		assertTrue(button(panel, "row.table.down").isEnabled());
	}

	/**
	 * A double press on the row, heard by the panel's own mouse listener (the look and feel's one
	 * needs a screen).
	 */
	private static void doublePress(JTable table, int row) {
		Rectangle cell = table.getCellRect(row, 0, true);
		MouseEvent e = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			InputEvent.BUTTON1_DOWN_MASK, cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1);
		for (MouseListener l : table.getMouseListeners())
			if (l.getClass().getEnclosingClass() == RowTablePanel.class)
				l.mousePressed(e);
	}

	@Test
	public void aDoublePressEditsTheSelectedRowOfAnEnabledEditablePanel() {
		Rows rows = new Rows(1);
		Row row = (Row) rows.getRowObject(0);
		RowTablePanel panel = new RowTablePanel(rows);
		panel.getTable().setRowSelectionInterval(0, 0);
		doublePress(panel.getTable(), 0);
		assertEquals(1, row.mEdits);

		// a disabled panel opens no row dialog
		panel.setEnabled(false);
		doublePress(panel.getTable(), 0);
		assertEquals(1, row.mEdits);

		// a double press that leaves no row selected (ctrl on the selected row) has nothing to edit
		panel.setEnabled(true);
		panel.getTable().clearSelection();
		doublePress(panel.getTable(), 0);
		assertEquals(1, row.mEdits);

		// nor does a model that is not editable, which shows no Edit button
		Rows fixed = new Rows(1) {
			public boolean isEditable() {
				return false;
			}
		};
		RowTablePanel fixedPanel = new RowTablePanel(fixed);
		fixedPanel.getTable().setRowSelectionInterval(0, 0);
		doublePress(fixedPanel.getTable(), 0);
		assertEquals(0, ((Row) fixed.getRowObject(0)).mEdits);
	}
}
