package com.m7.wide.jstudio.css;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for a number plus a unit chosen in a separate combo. When the text equals one of the
 * enumerated values, the unit combo is disabled and no unit is appended.
 */
public abstract class UnitAttrEditor extends DefaultAttrEditor

{

	private JComboBox mUnitCombo;

	public UnitAttrEditor(DocumentElement elem,

			com.m7.wide.mldoc.TagAttribute ta)

	{

		super(elem, ta);

	}

	/**
	 * Abstract method to be overridden by derived classes for
	 */

	/**
	 * specific param units to be displayed
	 */

	protected abstract String[] getUnits();

	/**
	 * Create and return a combo box populated by param units
	 */

	private JComboBox createUnitCombo()

	{

		return new JComboBox(getUnits());

	}

	/**
	 * Called when the editor content changes; the unit combo is
	 * 
	 * enabled only if the text is not one of the enumerated values.
	 */

	private void editorChanged()

	{

		boolean hasSelection = false;

		JComponent comp = getEditorComponent();

		if (comp instanceof JComboBox)

		{

			JComboBox combo = (JComboBox)comp;

			Component editor

			= combo.getEditor().getEditorComponent();

			if (editor instanceof JTextField)

			{

				String text = ((JTextField)editor).getText();

				hasSelection = isInEnum(text, 

						combo.getModel());

			}

		}

		// Assumes mUnitCombo is already set, which createEditorComponents does before calling the
		// base method.
		mUnitCombo.setEnabled(!hasSelection);

	}

	private boolean isInEnum(String text, ComboBoxModel dataModel)

	{

		int c = dataModel.getSize();

		for (int i=0; i < c; i++)

		{

			Object obj = dataModel.getElementAt(i);

			// Exact, case-sensitive match against the model entries; null entries never match.
			if (obj != null && obj.equals(text))

				return true;

		}

		return false;

	}

	/**
	 * Override base method to add custom listening
	 */

	public JComponent createEditorComponent()

	{

		JComponent comp

		= super.createEditorComponent();

		if (comp instanceof JComboBox)

		{

			((JComboBox)comp).addActionListener(

					new ActionListener()

	{

		public void actionPerformed(ActionEvent e)

		{

			editorChanged();

		}

	});

			Component editor

			= ((JComboBox)comp).getEditor().getEditorComponent();

			if (editor instanceof JTextField)

			{

				((JTextField)editor).getDocument().addDocumentListener(

						new DocumentListener()

		{

			public void changedUpdate(DocumentEvent e)

			{

				editorChanged();

			}

			public void insertUpdate(DocumentEvent e)

			{

				editorChanged();

			}

			public void removeUpdate(DocumentEvent e)

			{

				editorChanged();

			}

		});

			}

		}

		return comp;

	}

	/**
	 * Override base method to also create unit combo
	 */

	public List createEditorComponents()

	{

		// Assigned before the base components are built, because editorChanged dereferences
		// mUnitCombo.
		mUnitCombo = createUnitCombo();

		List list = super.createEditorComponents();

		// In table editing the unit combo is created but not shown, and values pass through
		// without unit handling.
		if (!isTableEditing())

			list.add(mUnitCombo);

		return list;

	}

	/**
	 * Override base method to also return the selected unit 
	 * 
	 * along with base value
	 */

	protected String getEditorComponentValue()

	{

		String value = super.getEditorComponentValue();

		if (!isTableEditing() && value != null

				&& value.length() > 0)

		{

			StringBuffer buf = new StringBuffer(value);

			// A disabled combo means the text is an enumerated value, so no unit is added.
			// Otherwise "12" with "px" selected gives "12px".
			if (mUnitCombo.isEnabled()

					&& mUnitCombo.getSelectedItem() != null)

				buf.append(mUnitCombo.getSelectedItem());

			return buf.toString();

		}

		return value;

	}

	/**
	 * Override base method to also split off a trailing
	 * 
	 * unit and update the unit combo as well
	 */

	protected void setEditorComponentValue(String valueStr)

	{

		if (!isTableEditing())

		{

			String[] units = getUnits();

			String unit = null;

			if (valueStr != null)

			{

				// The first unit in getUnits order whose suffix leaves a parsable number wins,
				// e.g. "1.5em" splits into "1.5" and "em". If none match, the unit stays null and
				// the whole text goes to the base editor.
				for (int i=0; i < units.length; i++)

				{

					if (valueStr.endsWith(units[i]))

					{

						// See if the numeric part can be parsed

						int len = valueStr.length();

						String num

						= valueStr.substring(0, len-units[i].length());

						try

						{

							// An empty numeric part throws, so a value that is only a unit, such
							// as "%", is kept whole.
							Float.parseFloat(num);

							// valid number

							valueStr = num;

							unit = units[i];

							break;

						}

						catch (NumberFormatException e)

						{

							// If unsuccessful, assume the entire

							// content is the name of the enumeration

						}

					}

				}

			}

			// A null unit clears the combo's selection.
			mUnitCombo.setSelectedItem(unit);

		}

		super.setEditorComponentValue(valueStr);

	}

}
