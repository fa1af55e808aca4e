package com.m7.wide.jstudio.util;

import com.m7.swing.CheckedList;
import com.m7.util.SpringTableHelper;
import com.m7.util.SwingUtil;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * MultiChoiceDialog is an OkDialog containing a list which can display checkboxes.
 *
 * @see    com.m7.swing.CheckedList
 */
public class MultiChoiceDialog extends OkDialog
{
	/**
	 * The actual list being displayed in the dialog.
	 */
	private CheckedList mCheckboxList;

	/**
	 * Creates a new MultiChoiceDialog with the specified title and 
     * description.
     *
     * @param  list          the list model to display.
     * @param  title         title of the dialog.
     * @param  description   text describing selection.
	 */
	public MultiChoiceDialog(CheckedList list, String title, String description)
    {
		super(title);

		// createPanel reads mCheckboxList, so it must be assigned before createPanel is called.
		mCheckboxList = list;
        JPanel panel = createPanel(description);
        addCenter(panel);
        pack();
    }

    /**
     * Returns the CheckedList in the dialog.
     */
    public CheckedList getCheckedList()
    {
        return mCheckboxList;
    }

    private JPanel createPanel(String description)
    {
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        panel.setBorder(new EmptyBorder(15,8,10,8));

        // SpringTableHelper takes care of laying out components
        // using Component Springs
        SpringTableHelper tableHelper = 
            new SpringTableHelper(panel);

        // Create label for the description
        if (description != null)
        {
            // The description may be null; the panel then holds only the list.
            JTextArea label = SwingUtil.createTextAreaLabel(description, 30);
            // Hack: ensure that the label always has one row
            label.setRows(1);
            panel.add(label);
            // Each component added to the panel is followed by one addRow(1) call. Keep the two in
            // step when adding rows.
            tableHelper.addRow(1);
        }

        // Put the ScrollPane into another ScrollPane.
        JScrollPane scroller = new JScrollPane(mCheckboxList.getComponent())
        {
            // The fixed preferred size applies to the inner scroller, whatever the list holds.
            public Dimension getPreferredSize()
            {
                return new Dimension(300, 310);
            }
        }; 
        panel.add(new JScrollPane(scroller));
        tableHelper.addRow(1);

        // Lay out the components inside the table
        tableHelper.layout(0, 0, 10, 10);

        return panel;
    }
}
