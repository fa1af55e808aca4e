package com.m7.wide.jstudio.tags.attredit;

import com.m7.swing.wizard.WizardDialog;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.StringUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.tags.table.RowObject;
import com.m7.wide.jstudio.tags.tagtable.TagTableModel;
import com.m7.wide.jstudio.tags.tagtable.TagTablePanel;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.xml.TagPath;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * AttrEditor for editing a tag's children via a TagTablePage. The given
 * TagPath specifies the siblings of the table's rows. The first given
 * attribute's value of every child tag is displayed in the editor component.
 * 
 * @see TagTablePage
 */
public class TagChildrenAttrEditor extends DefaultAttrEditor {
	private TagPath mChildTagsPath;
	// URL of taglib of all the children tags contained in the table
	private URL mTagLibUrl;
	// names of the direct children attributes to be displayed
	private String[] mColumnAttrNames;
	// description text for the TagTablePage
	private String mDescription;

	public TagChildrenAttrEditor(DocumentElement elem, TagAttribute ta, TagPath childTagsPath,
			URL tagLibUrl, String[] columnAttrNames, String description) {
		super(elem, ta);
		mChildTagsPath = childTagsPath;
		mTagLibUrl = tagLibUrl;
		mColumnAttrNames = columnAttrNames;
		mDescription = description;
	}

	public TagPath getTagsPath() {
		return mChildTagsPath;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	// override this to return true should the table require at least
	// one row when opening the dialog. This creates and opens the
	// dialog for adding a row automatically.
	protected boolean addOneWhenEmpty() {
		return false;
	}

	/**
	 * Overridable. The model works on the edited element as the parent of the rows.
	 */
	protected TagTableModel createTagTableModel() {
		return new TagTableModel((TagElem) getElement(), mChildTagsPath, mTagLibUrl,
				mColumnAttrNames);
	}

	/**
	 * Read-only text; the children are edited through customEdit.
	 */
	public JComponent createEditorComponent() {
		JComponent comp = super.createEditorComponent();
		if (comp instanceof JTextField)
			((JTextField) comp).setEditable(false);
		return comp;
	}

	/**
	 * Shows the first column attribute of every child joined by ", ", e.g. "a, b". Empty when the
	 * taglib is not bound in the document. mColumnAttrNames must not be empty.
	 */
	protected String computeEditorComponentValue(String valueStr) {
		TagElem parentTag = (TagElem) getElement();
		TagLibBinding tlb = DocumentUtil.getTagLibBinding(parentTag.getDocument(), mTagLibUrl);
		List<TagElem> childTags;
		if (tlb != null)
			childTags =
					ElementIteratorUtil.getTags(mChildTagsPath, tlb.getPrefix(), parentTag,
							TagElem.class);
		else
			childTags = Collections.EMPTY_LIST;
		List names = ElementUtil.getFixedAttrValues(childTags, mColumnAttrNames[0]);
		return StringUtil.listToStr(names, ", ");
	}

	public boolean hasCustomEditor() {
		return true;
	}

	public AttributeValue customEdit() {
		// edit the children in a tag table
		TagTableModel tagTableModel = createTagTableModel();
		// An empty table with addOneWhenEmpty opens the row dialog directly instead of the table
		// page. Cancelling returns null with no change.
		if (tagTableModel.getRowCount() == 0 && addOneWhenEmpty()) {
			RowObject obj = tagTableModel.createRowObject();
			if (!obj.editRow())
				return null;
			tagTableModel.insertRow(obj);
		} else {
			// take the display name of the children's tagdef...
			String childDisplayName =
					tagTableModel.getChildTagLib().getTagDefinition(mChildTagsPath.getTagName())
							.getDisplayName();
			String title =
					NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
							"tagTableAttrEditor.title", childDisplayName);
			// ...and construct a tag table page fitting for it
			TagTablePage page = new TagTablePage(tagTableModel, title, getDescription());
			if (!WizardDialog.interact(page, title))
				return null;
		}
		// Both paths reach here only after confirmation.
		TagElem modifiedTag = tagTableModel.getModifiedTag();
		// fire a new event for the entire parent tag
		getTagEditor().elementChanged(modifiedTag, true);
		return null;
	}

	/** WizardPage encapsulating a TagTablePanel. */
	private static class TagTablePage extends WizardPage {
		private TagTableModel mTagTableModel;

		public TagTablePage(TagTableModel tagTableModel, String title, String description) {
			super("TagTablePage"); //$NON-NLS-1$
			mTagTableModel = tagTableModel;
			setTitle(title);
			setDescription(description);
		}

		protected void createContents() {
			setLayout(new BorderLayout());
			setBorder(EMPTY_BORDER);

			// Placed NORTH so the panel keeps its preferred height.
			add(new TagTablePanel(mTagTableModel), BorderLayout.NORTH);
		}
	}
}
