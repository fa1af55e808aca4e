/*
 * Lists a form's input tags in a three-column table (include checkbox, converted tag name, bound
 * property) so the user can pick which fields to convert and what property each binds to.
 * FormTableModel holds parallel arrays per tag row, and the renderers and editors read from it.
 * Each time the page is entered it takes the form's value reference from the controller and, only
 * if that changed, re-reads the properties from the tag attributes. The converter then asks
 * convertTag per element, and editCell lets the user pick a property from a variables tree dialog.
 */
package com.m7.wide.jstudio.converter;

import com.m7.swing.EditableTable;
import com.m7.swing.EditableTableModel;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.ColorUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.bind.VariablesTree;
import com.m7.wide.jstudio.bind.VariablesTreeModel;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.ValueReference;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public abstract class ConvertFormFieldsPage extends WizardPage implements TableCellModifier
{
    private TagElem mFormTag;
    private ConvertController mController;
    /**
     * Position of this form among the controller's form pages; getNextPage uses it to step to the
     * next one.
     */
    private int mIndex;
    protected EditableTable mEditableTable;
    protected FormTableModel mModel;
    /**
     * Set only in entering(); it is null until then and null when the controller has none for this
     * index, in which case only button rows count as valid.
     */
    private ValueReference mValueReference;

    private final static int BEFORE_COL = 0;
    private final static int AFTER_COL = 1;
    private final static int PROPERTY_COL = 2;

    private final static Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

    public ConvertFormFieldsPage(TagElem formTag, ConvertController controller,
        int index)
    {
        super("FormProperties");
        mFormTag = formTag;
        mController = controller;
        mIndex = index;
    }

    public TagElem getFormTag()
    {
        return mFormTag;
    }

    public ConvertController getConvertController()
    {
        return mController;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public ValueReference getValueReference()
    {
        return mValueReference;
    }

    /**
     * An option element is judged by its parent, so all options follow their select's checkbox. An
     * element not in the table gets index -1, which isSelected turns into false.
     */
    public boolean convertTag(DocumentElement elem)
    {
        String tagName = ConvertUtil.getTagName(elem);
        if ("option".equalsIgnoreCase(tagName))
        {
            elem = elem.getParent();
        }
        int index = mModel.getIndexOf(elem);
        return mModel.isSelected(index);
    }

    public boolean skipTag(DocumentElement elem)
    {
        return false;
    }

    public abstract Map getConvertedAttributes(DocumentElement elem);

    /**
     * Creates the content shown below the table.
     * @return Additional panel, or <code>null</code> for none.
     */
    protected abstract JPanel createAdditionalContent();

    /**
     * The label for the tags that will be converted.
     * @return Label for tags.
     */
    protected abstract String getTagsLabel();

    /**
     * The label for the property column that value references will be edited.
     * @return Label for property column.
     */
    protected abstract String getAttributeLabel();

    /**
     * The name of the attribute from which the property is read by default.
     * @return Attribute name.
     */
    protected String getAttributeName()
    {
        return "name";
    }

    /**
     * Returns only the field name when the page has a value reference, otherwise "variable.field"
     * (for example "order.total"). Returns null when the dialog is cancelled or nothing is
     * selected.
     */
    public String editCell(String property)
    {
        // The tree is rooted at this page's value reference, so its fields are offered first.
        VariablesTreeModel model = new VariablesTreeModel(
            mFormTag.getDocument());
        model.setRootValRef(mValueReference);
        VariablesTree tree = new VariablesTree(model)
        {
            public Dimension getPreferredSize()
            {
                Dimension dim = super.getPreferredSize();
                // Only the width is fixed; the height still comes from the tree and its 12 visible
                // rows.
                dim.width = 280;
                return dim;
            }
        };
        tree.setVisibleRowCount(12);

        //
        // Set tree to beginning if property is empty.
        //

        String fieldName = property;
        // With a null or empty property, or no value reference, the tree keeps its default
        // selection.
        if (fieldName != null && fieldName.length() > 0 && mValueReference != null)
        {
            ValueReference vf = new ValueReference(
                mValueReference.getVariable(), fieldName);
            tree.setSelectedValRef(vf);
        }
        SwingUtil.expandTreeNodes(tree, 1); // Expand the variables.
        OkDialog dlg = new OkDialog(
            NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.converterBaseName(),
                "converter.form.properties.selectProperty", //$NON-NLS-1$
                getAttributeLabel()));
        dlg.addCenter(new JScrollPane(tree));
        // A double-click clicks OK, so choosing a node closes the dialog at once.
        tree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    dlg.getOkButton().doClick();
                }
            }
        });
        // Control waits here until the dialog closes, because isCancelled and the selection are
        // read right after.
        dlg.setVisible(true);
        if (!dlg.isCancelled())
        {
            ValueReference vr = tree.getSelectedValRef();
            if (vr != null)
            {
                if (mValueReference != null)
                {
                    // Strip off variable mappings if property is in same
                    // variable as control.
                    String name = vr.getFieldName();
                    return name;
                }
                else
                {
                    return vr.getVariable().getName() + "."
                        + vr.getFieldName();
                }
            }
        }
        return null;
    }

    /**
     * The model must exist before the renderers and editors, which all keep a reference to it.
     */
    protected void createContents()
    {
        setLayout(new BorderLayout(5, 5));
        setBorder(EMPTY_BORDER);

        mModel = new FormTableModel(mController.getFormInputs(mFormTag));
        mEditableTable = new EditableTable(mModel);
        mEditableTable.setMinRow(9);
        mEditableTable.setMaxRow(9);
        // The include column gets the checkbox renderer and editor, the tag-name column keeps the
        // defaults, and the property column uses an editor that calls back into editCell through
        // this page.
        mEditableTable.setType(BEFORE_COL,
            new CheckBoxTableCellRenderer(mModel), new CheckBoxEditor(mModel));
        mEditableTable.setType(AFTER_COL, null, null);
        mEditableTable.setType(PROPERTY_COL, new TextTableCellRenderer(mModel),
            new BaseCellEditor(this));
        mEditableTable.getTable().setRowHeight(18);
        // Row and column selection are off and cell selection is on, so a click marks single cells
        // rather than whole rows.
        mEditableTable.getTable().setRowSelectionAllowed(false);
        mEditableTable.getTable().setColumnSelectionAllowed(false);
        mEditableTable.getTable().setCellSelectionEnabled(true);
        mEditableTable.getTable().getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        add(
            new JScrollPane(mEditableTable),
            BorderLayout.CENTER);

        // Subclasses may return null, in which case the table fills the page.
        JPanel panel = createAdditionalContent();
        if (panel != null)
        {
            add(panel, BorderLayout.SOUTH);
        }
    }

    public void entering()
    {
        super.entering();
        ValueReference valueReference = mController.getValueReference(mIndex);
        // Reloading only on change keeps the user's edits when the page is revisited with the same
        // value reference. A new reference overwrites properties for every tag that has the
        // attribute.
        if (!ObjectUtil.equalObjects(mValueReference, valueReference))
        {
            mValueReference = valueReference;
            mModel.initProperties();
        }
    }

    public void exited()
    {
        mEditableTable.stopEditing();
    }

    public WizardPage getNextPage()
    {
        return mController.getFormPage(mIndex + 1);
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(480, 260);
    }

    /**
     * Row i of each array describes the i-th tag in mTags; all arrays get the tag count in the
     * constructor, and rows are never added or removed.
     */
    protected class FormTableModel extends EditableTableModel
    {
        protected List mTags; // DocumentElements
        protected String[] mProperties;
        protected boolean[] mValidProperties;
        protected Boolean[] mSelected;

        /**
         * All rows start selected and invalid. initProperties runs before entering() has set a
         * value reference, so at first only buttons with the attribute become valid.
         */
        public FormTableModel(List tags)
        {
            super(false);
            mTags = tags;
            mProperties = new String[tags.size()];
            mValidProperties = new boolean[tags.size()];
            mSelected = new Boolean[tags.size()];
            int n = tags.size();
            for (int i = 0; i < n; i ++)
            {
                mValidProperties[i] = false;
                mSelected[i] = Boolean.TRUE;
            }
            initProperties();
        }

        /**
         * A tag without the attribute keeps its current property and validity; on first load that
         * means null and invalid.
         */
        protected void initProperties()
        {
            // Initialize properties from the tag attributes.
            int n = mTags.size();
            for (int i = 0; i < n; i ++)
            {
                AttributeValue av = ((TagElem)mTags.get(i))
                    .getAttributeValue(getAttributeName());
                if (av != null)
                {
                    mProperties[i] = av.toString();
                    setValidProperties(mProperties[i], i);
                }
            }
        }

        /**
         * Buttons are always valid. Other rows are valid only if a ValueReference built from the
         * page's variable and the row's stored property reports itself valid; without a value
         * reference they are invalid.
         */
        protected void setValidProperties(String property, int row)
        {
            boolean isValid;
            if (ConvertUtil.isHtmlButton((TagElem)mTags.get(row)))
            {
                isValid = true;
            }
            else if (mValueReference != null)
            {
                ValueReference vf = new ValueReference(
                    mValueReference.getVariable(), mProperties[row]);
                isValid = vf.isValid();
            }
            else
            {
                isValid = false;
            }
            mValidProperties[row] = isValid;
        }

        public boolean isValid(int row)
        {
            return mValidProperties[row];
        }

        public String getPropertyAt(int row)
        {
            return mProperties[row];
        }

        public void setPropertyAt(String property, int row)
        {
            mProperties[row] = property;
            setValidProperties(mProperties[row], row);
            fireTableRowsUpdated(row, row);
        }

        /**
         * Matches by equals, so a match gives the first equal tag; -1 when none matches.
         */
        public int getIndexOf(DocumentElement elem)
        {
            int n = mTags.size();
            for (int i = 0; i < n; i ++)
            {
                if (elem.equals(mTags.get(i)))
                {
                    return i;
                }
            }
            return -1;
        }

        public boolean isSelected(int index)
        {
            if (index < 0 || index >= mSelected.length)
            {
                return false;
            }
            else
            {
                return mSelected[index];
            }
        }

        /**
         * Out-of-range indexes, including -1 from getIndexOf, give null rather than an exception.
         */
        public String getProperty(int index)
        {
            if (index < 0 || index >= mSelected.length)
            {
                return null;
            }
            else
            {
                return mProperties[index];
            }
        }

        public String getColumnName(int col)
        {
            switch (col)
            {
                case BEFORE_COL:
                {
                    return ""; //$NON-NLS-1$
                }
                case AFTER_COL:
                {
                    return getTagsLabel();
                }
                case PROPERTY_COL:
                {
                    return getAttributeLabel();
                }
            }
            return null;
        }

        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            return mTags.size();
        }

        public Object getValueAt(int row, int col)
        {
            switch (col)
            {
                case BEFORE_COL:
                {
                    return mSelected[row];
                }
                case AFTER_COL:
                {
                    // Shows the name the tag will get after conversion, as the controller reports
                    // it, not its current name.
                    return mController.getNewTagFullName((TagElem)mTags.get(
                        row));
                }
                case PROPERTY_COL:
                {
                    return mProperties[row];
                }
            }
            // Only the three declared columns are ever requested, so this line is not expected to
            // run.
            assert false;
            return null;
        }

        public void setValueAt(Object aValue, int row, int col)
        {
            if (col == PROPERTY_COL)
            {
                mProperties[row] = (String)aValue;
                setValidProperties(mProperties[row], row);
            }
            else if (col == BEFORE_COL)
            {
                mSelected[row] = (Boolean)aValue;
            }
            // An update for any column repaints the whole row, so the property text colour follows
            // the new validity.
            fireTableRowsUpdated(row, row);
        }

        public Class getColumnClass(int col)
        {
            return String.class;
        }

        public boolean isCellEditable(int row, int col)
        {
            if (col == PROPERTY_COL || col == BEFORE_COL)
            {
                return true;
            }
            return false;
        }

        public String getBeforeName(int row)
        {
            return ((TagElem)mTags.get(row)).getText();
        }

        /**
         * Rows match the form's tags one for one, so removing or adding a row is not supported.
         */
        public void removeRow(int row)
        {
            assert false;
        }

        public void addEmptyRow()
        {
            assert false;
        }
    }

    /**
     * Shows properties of invalid rows in crimson, and the others in the table's normal
     * foreground.
     */
    private static class TextTableCellRenderer extends DefaultTableCellRenderer
    {
        private FormTableModel mModel;

        public TextTableCellRenderer(FormTableModel model)
        {
            mModel = model;
        }

        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column)
        {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table,
                value, isSelected, hasFocus, row, column);
            if (!mModel.isValid(row))
            {
                label.setForeground(ColorUtil.getColorByName("crimson")); //$NON-NLS-1$
            }
            else
            {
                // The colour is reset each time because the same label is reused for every cell.
                label.setForeground(table.getForeground());
            }
            return this;
        }
    }

    /**
     * One click starts the edit, so a single click toggles the checkbox. The box is labelled with
     * the tag's text, as the renderer does.
     */
    private static class CheckBoxEditor extends DefaultCellEditor
    {
        private FormTableModel mModel;

        public CheckBoxEditor(FormTableModel model)
        {
            super(new JCheckBox());
            mModel = model;
            setClickCountToStart(1);
        }

        public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int column)
        {
            JCheckBox checkbox = (JCheckBox)super.getTableCellEditorComponent(
                table, value, isSelected, row, column);
            checkbox.setText(mModel.getBeforeName(row));
            checkbox.setBorder(NO_FOCUS_BORDER);
            return checkbox;
        }
    }

    /**
     * Draws the include cell as a checkbox labelled with the tag's text; the value must be a
     * non-null Boolean, as mSelected holds.
     */
    private static class CheckBoxTableCellRenderer extends JCheckBox implements
        TableCellRenderer
    {
        private FormTableModel mModel;

        public CheckBoxTableCellRenderer(FormTableModel model)
        {
            setBorder(NO_FOCUS_BORDER);
            mModel = model;
        }

        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column)
        {
            setText(mModel.getBeforeName(row));
            setSelected((Boolean)value);
            return this;
        }
    }
}
