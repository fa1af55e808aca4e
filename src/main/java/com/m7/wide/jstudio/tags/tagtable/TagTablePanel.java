package com.m7.wide.jstudio.tags.tagtable;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.tags.table.RowTablePanel;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagElem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Displays a set of tags and their attributes in a table, and allows them to
 * be edited.
 *
 * Note that you the user of this panel must listen to the TagTableModel to know
 * whenever the set of tags in the table change.
 */
public class TagTablePanel extends JPanel
{
	/**
     * Constructor which allows adding and removing rows, without form editing.
	 */
	public TagTablePanel(TagTableModel model)
	{
        // Adding and removing rows are allowed, form editing is not.
        this(model, true, false);
	}
    
    /**
     * Constructor
     *
     * @param model         TagTableModel that contains the data displayed in the table
     * @param allowAddRemove    If true, rows may be added and removed.
     * @param isFormEditing Passed on to the RowTablePanel as its form editing flag.
     */
    public TagTablePanel(TagTableModel model, boolean allowAddRemove, boolean isFormEditing)
    {
        super(new GridBagLayout());
        
		mTableModel = model;
        // One flag controls both adding and removing rows.
        RowTablePanel table = new RowTablePanel(mTableModel, allowAddRemove, allowAddRemove, isFormEditing);
		for (int i=0; i<mTableModel.getColumnCount(); i++)
			table.setType(i, new TagCellRenderer(), null);
		table.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setMinRow(6);
		table.setMaxRow(10);
        add(table, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.WEST,
                                          GridBagConstraints.BOTH, new Insets(4,4,4,4), 0, 0));
    }
	
	public TagTableModel getTagTableModel() { return mTableModel; }
	
	/**
	 * Forwards on this function's parameter to TagTableModel.setTagsList.
	 *
	 * @see com.m7.wide.jstudio.tags.tagtable.TagTableModel#setTagsList
	 */
	public void setTagsList(List<? extends TagElem> tagsList) { mTableModel.setTagsList(tagsList); }
	/**
	 * Returns the result of TagTableModel.getTagsList.
	 *
	 * @see com.m7.wide.jstudio.tags.tagtable.TagTableModel#getTagsList
	 */
	public List getTagsList() { return mTableModel.getTagsList(); }
    
	private class TagCellRenderer extends DefaultTableCellRenderer
	{
		protected void setValue(Object value)
		{
			String text = null;
			Icon icon = null;
			// The value is read from the tag at render time using the column attribute's name,
			// which for body and nested columns is the column name.
			if (value instanceof TagRowObject.CellValue)
			{
				TagRowObject.CellValue cv = (TagRowObject.CellValue)value;
				AttributeValue av = NestedTagAttrUtil.getAttributeValue(cv.mTag, cv.mTagAttr.getName());
				// An absent attribute shows an empty cell with no icon. The editor is built only
				// to get the icon for this value.
				if (av != null)
				{
					DefaultAttrEditor attrEditor = new DefaultAttrEditor(cv.mTag, cv.mTagAttr);
					attrEditor.setValue(av);
	
					text = AttrValueUtil.getAttrValueText(av, cv.mTag);
					icon = attrEditor.getRenderingIcon();
				}
			}
			else
				text = value.toString();
			if (text == null)
				text = "";
			setText(text);
			// The renderer is reused across cells, so the icon is set on every call, even to null,
			// to avoid carrying one over.
			setIcon(icon);
		}
	}
    
	private TagTableModel mTableModel;
}
