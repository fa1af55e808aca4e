/*
 * Edits a select tag together with its option child tags, either when a new select tag is inserted
 * through a two-page wizard or when the options attribute of an existing tag is edited through a
 * one-page wizard. Option children are loaded into OptionObject rows, which OptionModel shows in a
 * RowTablePanel; a single row can also be edited in EditOptionDialog. When a wizard finishes, the
 * rows are written back to the document. On insert, each row's option element is filled in and
 * appended. On edit, rows are matched in order against the current option children: unmatched
 * children are removed, changed ones are replaced and new ones are appended. A detached template
 * option element, mOptionElem, supplies the option tag definition and document for the body
 * editors and for the selected-attribute check.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.swing.IconTitledBorder;
import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardDialog;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.ObjectUtil;
import com.m7.util.SpringTableHelper;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.AttrBinder;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.tags.table.RowCellRenderer;
import com.m7.wide.jstudio.tags.table.RowObject;
import com.m7.wide.jstudio.tags.table.RowTableModel;
import com.m7.wide.jstudio.tags.table.RowTablePanel;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorFactory;
import com.m7.wide.tagedit.AttrEditorUtil;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditUtil;
import com.m7.wide.tagedit.TagEditorEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Editor of &lt;select&gt; tags.  Supports the editing of
 * &lt;option&gt; subtags.
 * 
 */
public class SelectTagEditor extends BeanTagEditor
{
    /**
     * OPTIONS names the select attribute that gets OptionsAttrEditor. The others are option
     * attribute names, and OPTION_ATTR is also matched against child tag names.
     */
    protected static final String OPTIONS = "options";
    protected static final String OPTION_ATTR = "option";
    protected static final String VALUE_ATTR = "value";
    protected static final String LABEL_ATTR = "label";
    protected static final String BODY_ATTR = "body";
    protected static final String SELECTED_ATTR = "selected";

    protected static final String DEFAULT_TYPE = "java.lang.String";

    /**
     * Column indices of the option table. SELECTED_COL exists only when hasSelectedAttr() is true,
     * because getColumnCount returns 2 otherwise.
     */
    private static final int VALUE_COL = 0;
    private static final int BODY_COL = 1;
    private static final int SELECTED_COL = 2;

    /**
     * Wizard page names. SelectPage looks up OPTION_PAGE by this name to size itself.
     */
    protected static final String SELECT_PAGE = "select";
    protected static final String OPTION_PAGE = "option";


    /**
     * Template option element. It is never appended to the document. It is read for its tag
     * definition and its document.
     */
    private DocumentElement mOptionElem;

    public SelectTagEditor(DocumentElement elem, TagEditInfo editInfo)
    {
	super(elem, editInfo);

	// Created in the select element's document with the select element's tag prefix.
	mOptionElem = elem.getDocument().createTagElement(3, 
						      elem.getTagPrefix(), "option");
    }


    /**
     * Returns the direct children that are TagElems whose definition name is "option", in child
     * order; text and other tags are skipped. The list is a new ArrayList, so callers such as
     * OptionsWizard.finish can remove entries from it without touching the document. If there are
     * no option children, the list is empty.
     */
    protected List getOptionList(DocumentElement elem)
    {
	List options = new ArrayList();

	int childCount = elem.getChildrenCount();
	for (int i = 0; i < childCount; i++)
	{
	    DocumentElement childElement = elem.getChild(i);
	    if (childElement instanceof TagElem)
	    {
		TagElem optionElem = (TagElem) childElement;
		if (OPTION_ATTR.equals(optionElem.getTagDefinition().getName()))
		    options.add(optionElem);
	    }
	}

	return options;
    }


    /**
     * Decides whether the selected column, the selected checkbox and the writing of the selected
     * attribute take part at all.
     */
    protected boolean hasSelectedAttr()
    {
	return (mOptionElem.getTagDefinition().getAttribute(SELECTED_ATTR) != null);
    }


    /**
     * Binding info for the body attribute is attached only when the template's document supports
     * binding. Without it the editor edits plain text only.
     */
    private AttrEditor createOptionBodyAttr(TagAttribute ta)
    {
	AttrEditor editor = AttrEditorFactory.createAttrEditor(mOptionElem, ta);
	if (BindingUtil.canBind(mOptionElem.getDocument()))
	    editor.setBindInfo(new TagEditInfo.BindInfo(BODY_ATTR));
	return editor;
    }
	
    
    /**
     * Only the attribute named "options" gets the wizard-backed editor. Every other attribute goes
     * to the base class.
     */
    protected AttrEditor createFieldEditor(TagAttribute ta)
    {
	if (OPTIONS.equals(ta.getName()))
	    return new OptionsAttrEditor(getElement(), ta);
	else
	    return super.createFieldEditor(ta);
    }


    /**
     * For the options editor, the event carries a fragment wrapping that editor's element, which
     * may be a clone. Listeners therefore get the whole edited select element rather than a single
     * attribute value.
     */
    protected void fieldChanged(AttrEditor attrEditor)
    {
	if (attrEditor instanceof OptionsAttrEditor)
	{
	    TagEditorEvent event = new TagEditorEvent(this);
	    event.setDocFragment(new DocFragmentElem(((OptionsAttrEditor) attrEditor).getElement()));
	    fireTagEditorEvent(event);
	}
	else
	    super.fieldChanged(attrEditor);
	
    }

    /**
     * Get update for newly inserted select tag.
     *
     * @return  Fragment with newly inserted select tag
     */

    public DocFragmentElem getInsertFragment()
    {
	// If the dialog is cancelled, null is returned and the element is untouched. Otherwise
	// finish() writes the attributes and options into the element before createInsertFragment
	// builds the fragment from it.
	TagWizard wizard = new TagWizard();
	WizardDialog insertWizard = new WizardDialog(wizard);
	insertWizard.pack();
	insertWizard.setVisible(true);
	if (insertWizard.isCancelled())
	    return null;

	wizard.finish();

	return createInsertFragment();
    }


    /**
     * Insert wizard: the select attribute page comes first, then the options table page. Its
     * finish() is called by getInsertFragment after the dialog closes.
     */
    class TagWizard extends Wizard
    {
	protected SelectPage mSelectPage;
	protected OptionsPage mOptionsPage;

	public TagWizard()
	{
	    mSelectPage = new SelectPage(this);
	    addPage(mSelectPage);

	    mOptionsPage = new OptionsPage(this);
	    addPage(mOptionsPage);

	    String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "insertTagDlgTitle",
								       getElement().getTagDefinition().getDisplayName());
	    setWindowTitle(title);

	    setHelpId(SelectTagEditor.this.getHelpId());
	}


	/**
	 * Only checks the attribute values. A null result from getEditedAttrValues keeps the wizard
	 * open. The element is changed later, in finish().
	 */
	public boolean performFinish()
	{
	    Map attrValues = getEditedAttrValues();
	    if (attrValues == null)
		return false;

	    return true;
	}

	/**
	 * First applies the edited select attributes. Then, in table order, each row writes its value,
	 * selected and body into its own new option element, and that element is appended as a child.
	 */
	public void finish()
	{
	    getElement().setAttributeValues(getEditedAttrValues());
	    
	    List newOptions = mOptionsPage.getProperties();
	    int newCount = newOptions.size();
	    for (int i = 0; i < newCount; i++)
	    {
		OptionObject obj = (OptionObject) newOptions.get(i);
		
		TagElem tagElem = obj.getOptionElem();
		obj.updateOptionElem(tagElem);
		getElement().appendChild(new DocFragmentElem(tagElem));
	    }
	}
    }

    /**
     * Wizard for editing the option tags of an existing select tag.
     */
    public class OptionsWizard extends Wizard
    {
	private OptionsPage mOptionsPage;
	private DocumentElement mElement;

	/**
	 * The options page is subclassed so its table starts with one row per existing option child
	 * instead of an empty model.
	 */
	public OptionsWizard(DocumentElement elem)
	{
	    mElement = elem;

	    mOptionsPage = new OptionsPage(this) {
		    protected OptionModel createOptionModel() {
			return new OptionModel(OptionsWizard.this.getOptionObjects());
		    }
		};
	    addPage(mOptionsPage);

	    setWindowTitle(mOptionsPage.getTitle());

	    setHelpId(SelectTagEditor.this.getHelpId());
	}


	/**
	 * Each OptionObject keeps a reference to its source element. finish() relies on that reference
	 * to tell existing rows from new ones.
	 */
	private List getOptionObjects()
	{
	    List options = getOptionList(mElement);
	    int count = options.size();

	    List list = new ArrayList(count);
	    for (int i = 0; i < count; i++)
	    {
		TagElem elem = (TagElem) options.get(i);
		list.add(new OptionObject(elem));
	    }

	    return list;
	}


	public boolean performFinish()
	{
	    return true;
	}


	/**
	 * Rows are matched in order. Example: children [A,B,C] and rows [A,C,D(new)]. At i=0, A
	 * matches and is updated. At i=1, B is not C, so B is removed and C matches. At i=2, the list
	 * has 2 entries, so D is not found and is appended. The trailing loop then runs from index 1
	 * while i>=3, so nothing is removed. Returns an empty AttributeValue if anything changed, or
	 * null if nothing did.
	 */
	public AttributeValue finish()
	{
	    List options = getOptionList(mElement);
	    boolean changed = false;

	    List newOptions = mOptionsPage.getProperties();
	    int newCount = newOptions.size();
	    for (int i = 0; i < newCount; i++)
	    {
		OptionObject obj = (OptionObject) newOptions.get(i);

		// remove existing options up to the one matching this row

		boolean found = false;
		// i indexes the shrinking options list, so each removal brings the next candidate to
		// position i.
		while (i < options.size())
		{
		    DocumentElement elem = (DocumentElement) options.get(i);
		    if (elem.equals(obj.getOptionElem()))
		    {
			found = true;
			break;
		    }

		    // The option's end tag is removed too, so no orphan closing tag stays behind.
		    DocumentElement endElem = ElementUtil.getEndTag(elem);
		    mElement.removeChild(elem);
		    if (endElem != null)
			mElement.removeChild(endElem);

		    // Keeps the list aligned with the document's remaining option children.
		    options.remove(i);
		    changed = true;
		}

		if (found)
		{
		    TagElem tagElem = obj.getOptionElem();
		    // updateOptionElem replaces the element with an updated clone only when its values
		    // differ.
		    if (obj.updateOptionElem(mElement, tagElem))
			changed = true;
		}
		else
		{
		    TagElem tagElem = obj.getOptionElem();
		    obj.updateOptionElem(tagElem);
		    // A new option is appended after all of the select's existing children.
		    mElement.appendChild(new DocFragmentElem(tagElem));
		    changed = true;
		}
	    }

	    // remove trailing options no longer in the table

	    for (int i = options.size() - 1; i >= newOptions.size(); i--)
	    {
		DocumentElement tagElem = (DocumentElement) options.get(i);
		DocumentElement endElem = ElementUtil.getEndTag(tagElem);
		mElement.removeChild(tagElem);
		if (endElem != null)
		    mElement.removeChild(endElem);

		changed = true;
	    }

	    // The empty value only signals a change to customEdit's caller. Null means no change, the
	    // same as cancel.
	    return changed ? new AttributeValue("") : null;
	}
    }
    
    /**
     * Editor for "options"-type attribute. 
     */
    public class OptionsAttrEditor extends DefaultAttrEditor
    {
	/**
	 * The element the wizard edits: a clone when isAdopted() is true, otherwise the attribute's
	 * own element. getElement() returns it, so fieldChanged also reports this element.
	 */
	private DocumentElement mDupElem;
	protected boolean mKeepValue = false;

	public OptionsAttrEditor(DocumentElement elem, TagAttribute ta)
	{
	    super(elem, ta);
	    mDupElem = elem.isAdopted() ? (DocumentElement) elem.clone() : elem;
	}


	public DocumentElement getElement()
	{
	    return mDupElem;
	}


	public boolean hasCustomEditor()
	{
	    return true;
	}


	/**
	 * Returns null when the dialog is cancelled or when finish() found nothing to change.
	 */
	public AttributeValue customEdit()
	{
	    OptionsWizard wizard = new OptionsWizard(getElement());
	    WizardDialog insertWizard = new WizardDialog(wizard);
	    insertWizard.pack();
	    insertWizard.setVisible(true);
	    if (insertWizard.isCancelled())
		return null;

	    return wizard.finish();
	}


	/**
	 * Outside table editing, the text box only displays the option values. Changes go through
	 * customEdit.
	 */
	public JComponent createEditorComponent()
	{
	    JComponent comp = super.createEditorComponent();

	    // text box only editable when editing in table

	    if (!isTableEditing())
	    {
		if (comp instanceof JTextField)
		    ((JTextField) comp).setEditable(false);
	    }

	    return comp;
	}


	/**
	 * When mKeepValue is false, the passed string is ignored. Instead the value attributes of the
	 * option children are joined with ", ", so options with values a and b show "a, b".
	 */
	protected void setEditorComponentValue(String valueStr)
	{
	    // unless the value is kept, show the values of the option tags

	    if (mKeepValue)
		super.setEditorComponentValue(valueStr);
	    else
	    {
		// create sequence of values

		StringBuffer buf = new StringBuffer();

		List options = getOptionList(getElement());
		int count = options.size();
		for (int i = 0; i < count; i++)
		{
		    TagElem optionElem = (TagElem) options.get(i);

		    if (i != 0)
			buf.append(", ");
		    buf.append(optionElem.getAttributeValue(VALUE_ATTR));
		}

		super.setEditorComponentValue(buf.toString());
	    }
	}


	/**
	 * Always returns null, so the text in the component is never read back as the attribute value.
	 */
	protected String getEditorComponentValue()
	{
	    return null;
	}
    }

    /**
     * Select page for the insert wizard.
     */
    public class SelectPage extends WizardPage
    {
	public SelectPage(Wizard wizard)
	{
	    super(SELECT_PAGE);

	    setWizard(wizard);

	    setTitle(getElement().getTagDefinition().getDisplayName());
	    setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.description"));
	}


	/**
	 * Both pages use the larger width and height, so the dialog does not change size between
	 * pages. Example: select 300x200 and options 400x150 give 400x200.
	 */
	public Dimension getPreferredSize() 
	{
	    // wide enough for select and options page

	    Dimension dim = super.getPreferredSize();
	    
	    Dimension dim2 = getWizard().getPage(OPTION_PAGE).getPreferredSize();
	    dim.width = Math.max(dim.width, dim2.width);
	    dim.height = Math.max(dim.height, dim2.height);

	    return dim;
	}
	
	protected void createContents()
	{
	    // The insert dialog info is required: the assert fails if the tag has none.
	    TagEditInfo.DialogInfo dlgInfo = getTagEditInfo().getInsertDialogInfo();
	    assert(dlgInfo != null);

	    JPanel tagPanel = createTagPanel(dlgInfo, true, false);
	    tagPanel.setBorder(EMPTY_BORDER);

	    initFields();

	    setLayout(new BorderLayout());
	    add(tagPanel, BorderLayout.NORTH);
	}
    }

    public class OptionsPage extends WizardPage
    {
	private RowTablePanel mTable;

	public OptionsPage(Wizard wizard)
	{
	    super(OPTION_PAGE);

	    setWizard(wizard);

	    setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options"));
	    setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.description"));
	}


	/**
	 * No next page, so this is the last page in both wizards.
	 */
	public WizardPage getNextPage()
	{
	    return null;
	}


	protected OptionModel createOptionModel()
	{
	    return new OptionModel();
	}


	/**
	 * stopEditing comes first, so a cell still being edited is saved into its row object before
	 * the rows are read.
	 */
	public List getProperties()
	{
	    mTable.stopEditing();

	    return ((OptionModel) mTable.getTableModel()).getRowObjects();
	}


	protected void createContents()
	{
	    setLayout(new BorderLayout());

	    JPanel panel = new JPanel(new GridBagLayout());
	    panel.setBorder(EMPTY_BORDER);

	    // createOptionModel is overridden by OptionsWizard to prefill the rows. The default model
	    // starts with no rows.
	    mTable = new RowTablePanel(createOptionModel());

	    // Minimum and maximum are both 6, which fixes the table's visible rows.
	    mTable.setMinRow(6);
	    mTable.setMaxRow(6);

	    TagAttribute ta = new TagAttribute(BODY_ATTR);
	    ta.setValueType(DEFAULT_TYPE);

	    AttrEditor attrEditor = createOptionBodyAttr(ta);
	    RowCellRenderer cellRenderer = new RowCellRenderer(attrEditor);
	    // The body column is drawn by a renderer built on the body attribute editor.
	    mTable.setType(BODY_COL, cellRenderer, null);

	    // narrow column for the selected flag

	    if (hasSelectedAttr())
		mTable.getTableColumn(SELECTED_COL).setPreferredWidth(20);

	    panel.add(mTable, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
						     GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
	    add(panel, BorderLayout.CENTER);
	}
    }

    /**
     * Editable properties of an option tag.
     */
    public class OptionObject implements RowObject
    {
	private String mValue;
	private AttributeValue mBody;
	private Boolean mSelected;

	private TagElem mOptionElem;

	/**
	 * mSelected becomes TRUE only when the fixed selected attribute reads exactly "selected".
	 * Otherwise it stays null, not FALSE.
	 */
	public OptionObject(TagElem elem)
	{
	    mValue = ElementUtil.getFixedAttrValue(elem, VALUE_ATTR);

	    mBody = AttrBinder.getAttrValue(elem, BODY_ATTR);

	    String value = ElementUtil.getFixedAttrValue(elem, SELECTED_ATTR);
	    if ("selected".equals(value))
		mSelected = Boolean.TRUE;

	    mOptionElem = elem;
	}


	public String getValue()
	{
	    return mValue;
	}

	public void setValue(String value)
	{
	    mValue = value;
	}

	/**
	 * Requires a non-null value; the assert fails if no value was set.
	 */
	public AttributeValue getValueValue()
	{
	    assert(mValue != null);

	    return new AttributeValue(mValue);
	}

	public AttributeValue getBodyValue()
	{
	    return mBody;
	}

	public void setBodyValue(AttributeValue body)
	{
	    mBody = body;
	}

	public Boolean getSelected()
	{
	    return mSelected;
	}

	public void setSelected(Boolean selected)
	{
	    mSelected = selected;
	}

	/**
	 * TRUE gives an AttributeValue "selected". FALSE and null both give null.
	 */
	public AttributeValue getSelectedValue()
	{
	    String value = ((mSelected != null) && mSelected.booleanValue() ? "selected" : null);

	    return (value != null) ? new AttributeValue(value) : null;
	}

	/**
	 * A row counts as empty when its value is null or has length 0. The body and selected flag are
	 * not considered.
	 */
	public boolean isEmpty()
	{
	    return (mValue == null) || (mValue.length() == 0);
	}


	public Object getValueAt(int col)
	{
	    switch (col)
	    {
	    case VALUE_COL:
		return mValue;

	    case BODY_COL:
		return mBody;
		
	    case SELECTED_COL:
		return mSelected;
	    }

	    return null;
	}


	/**
	 * The value is cast to the column's type: String, AttributeValue or Boolean.
	 */
	public void setValueAt(int col, Object value)
	{
	    switch (col)
	    {
	    case VALUE_COL:
		mValue = (String) value;
		break;

	    case BODY_COL:
		mBody = (AttributeValue) value;
		break;

	    case SELECTED_COL:
		mSelected = (Boolean) value;
		break;
	    }
	}


	/**
	 * Returns true only when the dialog was not cancelled, that is, when OK stored new values in
	 * this object.
	 */
	public boolean editRow()
	{
	    EditOptionDialog dlg = new EditOptionDialog(this);
	    dlg.setVisible(true);

	    return !dlg.isCancelled();
	}


	public TagElem getOptionElem()
	{
	    return mOptionElem;
	}


	/**
	 * Used for elements already in the document. When value, selected or body differs, a modified
	 * clone replaces tagElem, and true is returned. The selected attribute is written only if the
	 * tag definition has it.
	 */
	boolean updateOptionElem(DocumentElement parent, TagElem tagElem)
	{
	    boolean changed = false;

	    if (!ObjectUtil.equalObjects(getValue(), ElementUtil.getFixedAttrValue(tagElem, VALUE_ATTR)) ||
		!ObjectUtil.equalObjects(getSelected(), ElementUtil.getFixedAttrValue(tagElem, SELECTED_ATTR)) ||
		!ObjectUtil.equalObjects(getBodyValue(), AttrBinder.getAttrValue(tagElem, BODY_ATTR)))
	    {
		TagElem newTagElem = (TagElem) tagElem.clone();
		newTagElem.setAttributeValue(VALUE_ATTR, getValueValue());

		if (hasSelectedAttr())
		    newTagElem.setAttributeValue(SELECTED_ATTR, getSelectedValue());

		AttrBinder.setAttrValue(newTagElem, null, getBodyValue());

		// The clone is inserted before the old element is removed, so the option keeps its place
		// among its siblings.
		parent.insertChildBefore(new DocFragmentElem(newTagElem), tagElem);

		DocumentElement endElem = ElementUtil.getEndTag(tagElem);
		parent.removeChild(tagElem);
		if (endElem != null)
		    parent.removeChild(endElem);

		changed = true;
	    }

	    return changed;
	}


	/**
	 * In-place variant for option elements not yet in the document. Both wizards call it just
	 * before appending the element.
	 */
	public boolean updateOptionElem(TagElem tagElem)
	{
	    boolean changed = false;

	    if (!ObjectUtil.equalObjects(getValue(), ElementUtil.getFixedAttrValue(tagElem, VALUE_ATTR)) ||
		!ObjectUtil.equalObjects(getSelected(), ElementUtil.getFixedAttrValue(tagElem, SELECTED_ATTR)) ||
		!ObjectUtil.equalObjects(getBodyValue(), AttrBinder.getAttrValue(tagElem, BODY_ATTR)))
	    {
		tagElem.setAttributeValue(VALUE_ATTR, getValueValue());

		if (hasSelectedAttr())
		    tagElem.setAttributeValue(SELECTED_ATTR, getSelectedValue());

		AttrBinder.setAttrValue(tagElem, null, getBodyValue());

		changed = true;
	    }

	    return changed;
	}
    }

    /**
     * Dialog for editing an option object.
     */
    private class EditOptionDialog extends OkDialog
    {
	private OptionObject mObj;

	private JTextField mValueField;
	private JCheckBox mSelectedCheck;
	private AttrEditor mBodyAttrEditor;

	/**
	 * Builds a SpringLayout grid with three rows. The value row has a label and a text field (2
	 * cells). The body row has a label and the editor's components (1+count cells). The selected
	 * row, present only when the attribute exists, has a blank label and a checkbox (2 cells).
	 */
	public EditOptionDialog(OptionObject obj)
	{
	    mObj = obj;

	    String name = obj.getOptionElem().getTagDefinition().getDisplayName();

	    String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "tagPropTitle", name);
	    Image image = TagEditUtil.getElemImage(obj.getOptionElem());

	    setTitle(name);
	    
	    SpringLayout layout = new SpringLayout();
	    JPanel groupPanel = new JPanel(layout);

	    SpringTableHelper tableHelper = new SpringTableHelper(groupPanel);

	    // value on its own row

	    groupPanel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.value") + ":"));

	    mValueField = new JTextField(25);
	    if (obj.getValue() != null)
		mValueField.setText(obj.getValue());

	    groupPanel.add(mValueField);
	    tableHelper.addRow(2);

	    // body on its own row

	    groupPanel.add(new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.body") + ":"));

	    // count stays 0 if no body editor was made, so that row then holds only its label.
	    int count = 0;

	    TagAttribute ta = new TagAttribute(BODY_ATTR);
	    ta.setValueType(DEFAULT_TYPE);

	    mBodyAttrEditor = createOptionBodyAttr(ta);
	    if (mBodyAttrEditor != null)
	    {
		count = AttrEditorUtil.addEditorComponents(mBodyAttrEditor, groupPanel);
		mBodyAttrEditor.setValue(obj.getBodyValue());
	    }

	    tableHelper.addRow(1 + count);

	    // selected on its own row

	    if (hasSelectedAttr())
	    {
		groupPanel.add(new JLabel(""));
		mSelectedCheck = new JCheckBox(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.selected"));
		if (obj.getSelected() != null)
		    mSelectedCheck.setSelected(obj.getSelected().booleanValue());
		groupPanel.add(mSelectedCheck);
		tableHelper.addRow(2);
	    }

	    tableHelper.layout(0, 0, 4, 4);

	    groupPanel.setBorder(new CompoundBorder(new IconTitledBorder(title, image),
						    new EmptyBorder(0, 4, 4, 4)));

	    addCenter(groupPanel);

	    setHelpId(ElementUtil.getTagHelpId(obj.getOptionElem()));
	}


	/**
	 * The fields are copied into the row object before super.okPressed(). A selected flag set here
	 * is always an explicit TRUE or FALSE, unlike the constructor, which leaves it null.
	 */
	protected void okPressed()
	{
	    mObj.setValue(mValueField.getText());
	    mObj.setBodyValue(mBodyAttrEditor.getValue());
	    if (hasSelectedAttr())
		mObj.setSelected(mSelectedCheck.isSelected() ? Boolean.TRUE : Boolean.FALSE);

	    super.okPressed();
	}
    }

    class OptionModel extends RowTableModel
    {
	public OptionModel()
	{
	}

	public OptionModel(List list)
	{
	    super(list);
	}

	public String getColumnName(int col)
	{
	    switch (col)
	    {
	    case VALUE_COL:
		return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.value");
		
	    case BODY_COL:
		return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.body");

	    case SELECTED_COL:
		return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "select.options.selected");
	    }

	    return null;
	}

	public int getColumnCount()
	{
	    // The selected column appears only when the option tag defines that attribute.
	    return (hasSelectedAttr() ? 3 : 2);
	}

	public Class getColumnClass(int col)
	{
	    return ((col == SELECTED_COL) ? Boolean.class : String.class);
	}

	/**
	 * Each new row gets a fresh option element that is not yet in the document. The wizards'
	 * finish() fills it in and appends it.
	 */
	public RowObject createRowObject()
	{
	    DocumentElement optionElem = getElement().getDocument().createTagElement(3,
										     getElement().getTagPrefix(),
										     OPTION_ATTR);
	    return new OptionObject((TagElem) optionElem);
	}
    }
}
