package com.m7.wide.jstudio.tags.table;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JTable;

/**
 * <code>RowTable</code> exists to override JTable being too clever.
 */
public class RowTable extends JTable
{
	public RowTable(RowTableModel model)
	{
		super(model);
	}

	/**
	 * Override JTable processKeyEvent so the TAB key will really cause focus
	 * transfer. This method checks first to see if the tab character has been
	 * typed, if so transfer focus and consume the event. Otherwise standard
	 * processing occurs on the original key event.
	 * @param ke the original KEY_TYPED event
	 */
	protected void processKeyEvent(KeyEvent ke)
	{
		// Every Tab event is consumed, so JTable never handles it. Only KEY_TYPED moves focus, so
		// the press and release of one Tab don't move it again. Shift moves backward.
		if (ke.getKeyChar() == '\t')
		{
			if (ke.getID() == KeyEvent.KEY_TYPED)
			{
				KeyboardFocusManager focusManager =
					KeyboardFocusManager.getCurrentKeyboardFocusManager();
				if (ke.isShiftDown())
					focusManager.focusPreviousComponent();
				else
					focusManager.focusNextComponent();
			}
			ke.consume();
		}
		else
			super.processKeyEvent(ke);
	}
}
