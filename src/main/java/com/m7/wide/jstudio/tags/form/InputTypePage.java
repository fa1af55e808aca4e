/*
 * Second page of the wizard. A three-column table lists each chosen field's name, type and input
 * type; the user picks the input type from a combo box and reorders rows with the Up and Down
 * buttons. On entry the page copies the wizard's InputFieldInfo list into the table model, and the
 * model changes that copy in place as rows move. On exit the page commits any open edit and hands
 * a copy back to the wizard. The combo editor switches its choices per row between FormWizard's
 * single and multiple arrays, and selectionChanged enables each button only where a move is
 * possible.
 */
package com.m7.wide.jstudio.tags.form;

import com.m7.swing.ComboBoxTableCellRenderer;
import com.m7.swing.EditableTable;
import com.m7.swing.EditableTableModel;
import com.m7.swing.TableMover;
import com.m7.swing.TableMoverHandler;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.ObjectUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.TagElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class InputTypePage extends WizardPage
{
    private EditableTable mEditableTable;
    private JButton mUpButton;
    private JButton mDownButton;
    /**
     * The list last taken from the wizard. entering compares against it so the table is reloaded
     * only when the wizard's list has changed.
     */
    private List mInputTypes;
    
    /**
     * Column indices used by the editors and by InputTypeModel. getColumnName uses the same
     * numbers as literals, so the two must stay in step.
     */
    private static final int NAME_COL = 0;
    private static final int TYPE_COL = 1;
    private static final int INPUT_COL = 2;
    
    public InputTypePage(TagElem formElem)
    {
        super("InputTypePage");
        
        setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys
                .actionsBaseName(), "formwiz.inputTypes.title"));
        setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys
                .actionsBaseName(), "formwiz.inputTypes.desc"));
    }
    
    protected void createContents()
    {
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(EMPTY_BORDER);

        InputTypeModel model = new InputTypeModel();
        mEditableTable = new EditableTable(model);
        mEditableTable.setMinRow(12);
        mEditableTable.setMaxRow(12);
        
        
        // One text editor is registered for the name and type columns, but the model reports those
        // cells as not editable.
        DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
        editor.setClickCountToStart(1);
        
        mEditableTable.setType(NAME_COL, null, editor);
        mEditableTable.setType(TYPE_COL, null, editor);
        // The renderer draws from the full list of eight labels, while the editor offers only the
        // subset that matches the row's field.
        mEditableTable.setType(INPUT_COL, new ComboBoxTableCellRenderer(FormWizard.ALL_INPUT_TYPES), 
                new TypeComboBoxEditor(model));
        mEditableTable.getTable().setRowSelectionAllowed(true);
        mEditableTable.getTable().setColumnSelectionAllowed(false);
        // Single-interval selection keeps the selected rows contiguous. move and moveRows depend
        // on this to shift the rows as one block.
        mEditableTable.getTable().getSelectionModel().setSelectionMode(
                ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        
        panel.add(mEditableTable, new GridBagConstraints(0, 0, 1, 3, 1, 1, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                new Insets(4, 4, 4, 4), 0, 0));

        mUpButton = new JButton(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(), "formwiz.inputTypes.up"));
        mUpButton.setEnabled(false);
        panel.add(mUpButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(4, 4, 4, 0), 0, 0));

        mDownButton = new JButton(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(), "formwiz.inputTypes.down"));
        mDownButton.setEnabled(false);
        panel.add(mDownButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(0, 4, 4, 0), 0, 0));

        mUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                move(true);
            }
        });
        
        mDownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                move(false);
            }
        });
        
        mEditableTable.getTable().getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Ignoring adjusting events means the buttons update once, after a
                        // drag-selection settles.
                        if(!e.getValueIsAdjusting())
                            selectionChanged();
                    }
                });
        
        
        new TableMoverHandler(mEditableTable.getTable());
        
        add(panel, BorderLayout.CENTER);
    }
    
    public void entering()
    {
        List inputTypes = ((FormWizard)getWizard()).getInputFieldsInfo();
        if (!ObjectUtil.equalObjects(inputTypes, mInputTypes))
        {
            // The model works on this private copy, so row moves do not touch the wizard's list
            // until exited hands it back.
            mInputTypes = new ArrayList(inputTypes);
            
            ((InputTypeModel)mEditableTable.getTableModel()).setProperties(mInputTypes);

            // Selecting the first row after a reload resets the button state. With a single row,
            // both buttons end up disabled.
            mEditableTable.getTable().getSelectionModel().setSelectionInterval(0, 0);
            selectionChanged();
        }
        super.entering();
    }

    public void exited()
    {
        // Committing the open combo edit first makes sure a choice still being edited reaches the
        // model before the list is read.
        mEditableTable.stopEditing();
        List inputTypes = ((InputTypeModel)mEditableTable.getTableModel()).getInputTypes();

        // Hand over a copy so the wizard's list is independent of the table model.
        ((FormWizard)getWizard()).setInputFieldsInfo(new ArrayList(inputTypes));
        super.exited();
    }
        
    private void move(boolean up)
    {
        int[] rows = mEditableTable.getTable().getSelectedRows();
        int minRow = rows[0];
        int maxRow = rows[rows.length - 1];
        // moveRows inserts the block after row afterRow. For Up, with rows 3-4 selected, afterRow
        // is 1 and the block lands at rows 2-3. For Down, with rows 2-3 of six selected, the
        // element at row 4 is the anchor and the block lands at rows 3-4. The returned bounds
        // become the new selection, so repeated clicks keep moving the same rows.
        int afterRow = up ? minRow - 2 : maxRow + 1;
        rows = ((InputTypeModel)mEditableTable.getTableModel()).moveRows(rows,
                afterRow);
        mEditableTable.getTable().getSelectionModel().setSelectionInterval(
                rows[0], rows[1]);
    }
        
    private void selectionChanged()
    {
        int rowCount = mEditableTable.getTable().getRowCount();
        int[] row = mEditableTable.getTable().getSelectedRows();
        // With nothing selected, minRow of -1 disables Up and maxRow equal to rowCount disables
        // Down.
        int minRow = row != null && row.length > 0 ? row[0] : -1;
        int maxRow = row != null && row.length > 0 ? row[row.length - 1] : rowCount;
        mUpButton.setEnabled(minRow >= 1);
        mDownButton.setEnabled(maxRow < rowCount - 1);
    }
    
    /**
     * Table model over the InputFieldInfo list. Rows can be reordered and their input type edited,
     * but never added or removed.
     */
    private static class InputTypeModel extends EditableTableModel implements TableMover
    {
        private List EMPTY = new ArrayList();
        /**
         * Starts on an empty list so getRowCount works before any data is set. setProperties falls
         * back to this list when given null.
         */
        private List mInputFieldsInfo = EMPTY;
        
        public InputTypeModel()
        {
            super(false);
        }

        public void removeRow(int row)
        {
            assert(false);
        }
        
        public void addEmptyRow()
        {
            assert(false);
        }
        
        public String getColumnName(int col)
        {
            switch(col)
            {
                case 0: return NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.actionsBaseName(), "formwiz.inputTypes.fieldName");
                case 1: return NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.actionsBaseName(), "formwiz.inputTypes.fieldType");
                case 2: return NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.actionsBaseName(), "formwiz.inputTypes.inputType");
            }
            return null;
        }
        
        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            return mInputFieldsInfo.size();
        }
        
        private FormWizard.InputFieldInfo getInputFieldInfo(int row)
        {
            return (FormWizard.InputFieldInfo)mInputFieldsInfo.get(row);
        }
        
        public Object getValueAt(int row, int col)
        {
            FormWizard.InputFieldInfo ito = getInputFieldInfo(row);
            switch(col)
            {
                case NAME_COL: return ito.getValRef().getFieldName();
                case TYPE_COL: return ito.getValRef().getField().getType().getDisplayName(true);
                case INPUT_COL: return ito.getInputType();
                default: assert(false);
            }
            return null;
        }
        
        public void setValueAt(Object aValue, int row, int col)
        {
            FormWizard.InputFieldInfo ito = getInputFieldInfo(row);
            // Per isCellEditable only the input column is editable, so the table never routes
            // other columns here.
            assert(col == INPUT_COL);
            ito.setInputType((String)aValue);
            fireTableRowsUpdated(row, row);
        }
        
        public Class getColumnClass(int col)
        {
            return String.class;
        }
        
        public boolean isCellEditable(int row, int col)
        {
            if(col == INPUT_COL)
               return true;
            else
                return false;
        }
  
        public List getInputTypes()
        {
            // Returns the live list rather than a copy; InputTypePage.exited copies it before
            // handing it over.
            return mInputFieldsInfo;
        }
        
        private void setProperties(List inputTypes)
        {
            mInputFieldsInfo = (inputTypes == null) ? EMPTY : inputTypes;
            fireTableDataChanged();
        }
        
        public int[] moveRows(int[] rows, int afterRow)
        {
            assert(rows != null && rows.length > 0);
            int count = rows.length;
            Object[] saved = new Object[count];
            // An afterRow of -1 means insert at the top. The anchor element is fetched before
            // anything is removed, because removing rows shifts indices; it is then found again
            // with indexOf.
            Object after = afterRow == -1 ? null : mInputFieldsInfo.get(afterRow);
            // Removing from the highest selected row down keeps the lower indices valid, while
            // saved keeps the rows in their original order.
            for(int i = count - 1; i >= 0; i--)
            {
                saved[i] = mInputFieldsInfo.get(rows[i]);
                mInputFieldsInfo.remove(rows[i]);
            }
            
            int index = after == null ? -1 : mInputFieldsInfo.indexOf(after);
            for(int i = 0, n = saved.length; i < n; i++)
                mInputFieldsInfo.add(index + i + 1, saved[i]);
            
            // First and last index of the moved block; for example, index 1 with count 2 gives
            // rows 2 to 3.
            int[] newRows = new int[] {index + 1, index + count };
            fireTableRowsUpdated(newRows[0], newRows[1]);
            return newRows;
        }
    }

    /**
     * Cell editor for the input column. Before the combo box is shown, it tells the combo model
     * whether the row's field is enumerable, so the list offers the matching choices.
     */
    private static class TypeComboBoxEditor extends DefaultCellEditor
    {
        InputTypeModel mInputTypeModel;
        
        public TypeComboBoxEditor(InputTypeModel model)
        {
            super(new JComboBox(new TypeComboBoxModel()));
            mInputTypeModel = model;
            setClickCountToStart(1);
        }
        
        public Component getTableCellEditorComponent( 
                JTable table, Object value, boolean isSelected, int row, int 
                column)
        {
            FormWizard.InputFieldInfo obj = mInputTypeModel.getInputFieldInfo(row);
            
            JComboBox combo = ((JComboBox)editorComponent);
            TypeComboBoxModel model = (TypeComboBoxModel)combo.getModel();
            // setMultiple runs before the superclass sets the current value, so the choices are
            // already in place when the selection is made.
            model.setMultiple(obj.isMultiple());
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }
    
    /**
     * Combo model whose items come from one of FormWizard's two arrays, chosen by mIsMultiple. The
     * selected item is stored separately and need not be one of those items.
     */
    private static class TypeComboBoxModel extends AbstractListModel implements 
            ComboBoxModel
    {
        private Object mSelectedObject;
        private boolean mIsMultiple = false;
        
        public TypeComboBoxModel()
        {
        }
        
        public void setMultiple(boolean isMultiple)
        {
            if(mIsMultiple != isMultiple)
            {
                mIsMultiple = isMultiple;
                // An index range of -1 to -1 signals that the whole list changed, since the switch
                // replaces every item.
                fireContentsChanged(this, -1, -1);
            }
        }
        
        public Object getSelectedItem()
        {
            return mSelectedObject;
        }
        
        public void setSelectedItem(Object anObject)
        {
            // Fires only on an actual change; selecting an equal value, or null when already null,
            // does nothing.
            if((mSelectedObject != null && !mSelectedObject.equals( anObject ) ) ||
                    ( mSelectedObject == null && anObject != null ) ) 
            {
                mSelectedObject = anObject;
                fireContentsChanged(this, -1, -1);
            }
        }
        
        public int getSize()
        {
            if(mIsMultiple)
                return FormWizard.MULTI_INPUT_TYPES.length;
            else
                return FormWizard.SINGLE_INPUT_TYPES.length;
        }
        
        public Object getElementAt(int index)
        {
            if(mIsMultiple)
                return FormWizard.MULTI_INPUT_TYPES[index];
            else
                return FormWizard.SINGLE_INPUT_TYPES[index];
        }
    }
}
