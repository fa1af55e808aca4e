/*
 * Holds the settings and Swing panel state for editing one tag element's attributes, for both
 * inserting a new tag and modifying an existing one. getInsertPanel or getModifyPanel builds a
 * TagPanel once and fills its attribute editors from the element through initFields; later calls
 * return the same panel. Edits flow back through fieldChanged, which writes a value straight onto
 * an element not yet in the document and reports the whole edited value map to the listener.
 * Whether the element is adopted decides most branches: adopted elements are changed through
 * listener events, while unadopted ones (insert previews) are written directly.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.TagVariationMapper;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorFactory;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorEvent;
import com.m7.wide.tagedit.TagEditorListener;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DefaultTagEditor implements TagEditor
{
	/**
	 * Replaced by setElement and elementChanged; attribute editors hold their own element
	 * reference, which setElement updates when the panel is reused.
	 */
	private DocumentElement mElem; // current element
	private final TagEditInfo mEditInfo;
	/**
	 * Null until createTagPanel runs; getAttrEditor, getEditedAttrValues and initFields all
	 * dereference it, so they need a panel to exist first.
	 */
	private TagPanel mTagPanel;  
	/**
	 * Set only around the setVisible call in showTagDialog, so setElement can resize the dialog
	 * while it is shown.
	 */
	private TagDialog mTagDialog;
	/**
	 * Receives modification and focus events; null for plain insert dialogs, in which case no
	 * events are sent.
	 */
	private TagEditorListener mModifListener;
	private boolean mIsModal;
	private boolean mIsWrapInsert;
	/**
	 * When true, initFields re-initialises every editor from the new element, not just the editors
	 * that hold no value yet.
	 */
	private boolean mIsFormEditing;
	private boolean mIsSettingElem;


	/**
	 * An element that is not yet adopted is new, so it gets its variation attribute set up; an
	 * existing element is left unchanged.
	 */
	public DefaultTagEditor(DocumentElement elem, TagEditInfo editInfo)
	{
		mElem = elem;
		mEditInfo = editInfo;
		if (!elem.isAdopted())
			initVariation();
	}


	// Sets variation attribute if not specified.
	private void initVariation()
	{
		// Returns quietly at the first missing step: no variation name, no tag library, no
		// definition in that library, or no variation mapper.
		String variationName = mElem.getTagDefinition().getVariationName();
		if (variationName == null)
			return;
		TagLibrary taglib = ElementUtil.getTagLib(mElem);
		if (taglib == null)
			return;
		TagDefinition td = taglib.getTagDefinition(mElem.getTagDefinition().getName());
		if (td == null)
			return;
		TagVariationMapper tvm = td.getVariationMapper();
		if (tvm == null)
			return;
		tvm.initTag((TagElem)mElem);
	}


	/**
	 * The help id from the edit info takes priority; the tag's own help id is used only when the
	 * edit info gives none.
	 */
	public String getHelpId()
	{
		String helpId = mEditInfo.getHelpId();
		if (helpId == null)
			helpId = ElementUtil.getTagHelpId(mElem);
		return helpId;
	}


	protected AttrEditor createFieldEditor(TagAttribute ta)
	{
		return AttrEditorFactory.createAttrEditor(mElem, ta);
	}


	// Can be implemented by subclasses.
	protected AttrEditorGroupPanel[] createCustomAttrPanels(String groupName)
	{
		assert false;
		return null;
	}


	// Can be overridden by tag dialog subclasses to filter out some attribute groups/panels.
	protected boolean filterOutAttrPanel(String groupName)
	{
		return false;
	}


	// Should be overridden by tag dialog subclasses to filter out some fields for insert.
	public boolean filterOutField(String fieldName)
	{
		return false;
	}


	protected AttributeValue getAttributeValue(String name)
	{
		return NestedTagAttrUtil.getAttributeValue((TagElem)getElement(), name);
	}


	// Should be overridden by subclasses that construct another tag panel when the
	// tag name changes.
	protected boolean isPanelTagDependent()
	{
		return false;
	}


	/**
	 * For each field group that is not filtered out, an editor is filled from the element's
	 * attribute value. For a new element with no value, it is filled from the field's initial
	 * value, which is also written onto the element unless the field is custom.
	 */
	protected void initFields()
	{
		DocumentElement elem = getElement();
		TagEditInfo.DialogInfo info = mTagPanel.getTagEditDialogInfo();
		List groups = info.getFieldGroups();
		Iterator iter = groups.iterator();
		while (iter.hasNext())
		{
			TagEditInfo.FieldGroup fieldGroup = (TagEditInfo.FieldGroup)iter.next();
			if (fieldGroup.getName() != null && filterOutAttrPanel(fieldGroup.getName()))
				continue;
			boolean isRadioGroup = fieldGroup.isRadioGroup();
			String selRadioAttrName = null;
			List fields = fieldGroup.getFields();
			Iterator iter2 = fields.iterator();
			while (iter2.hasNext())
			{
				TagEditInfo.Field field = (TagEditInfo.Field)iter2.next();
				AttrEditor attrEditor = getAttrEditor(field.getName());
				if (attrEditor != null)
				{
					AttributeValue attrVal = null;
					if (!field.isCustom())
						attrVal = NestedTagAttrUtil.getAttributeValue((TagElem)elem, field.getName());
					if (!elem.isAdopted() && attrVal == null)
					{
						// Empty attribute. Get initial value for insert purposes.
						String initialVal = field.getInitialValue();
						if (initialVal != null)
						{
							attrVal = new AttributeValue(initialVal);
							if (!field.isCustom())
								NestedTagAttrUtil.setAttributeValue((TagElem)elem, field.getName(), attrVal);
						}
					}

					// Outside setElement, editors that already hold a value keep it, so user input
					// survives a reconstructPanels call.
					if (mIsSettingElem || attrEditor.getValue() == null)
						attrEditor.initValue(attrVal);
				}

				// Picks the radio to select: the first radio field is chosen first, and any later
				// radio field whose attribute has a value replaces it. With radio fields a
				// (empty), b (set) and c (empty), the result is b; if all are empty, it is a.
				if (isRadioGroup && field.hasRadio())
				{
					AttributeValue av = getAttributeValue(field.getName());
					if (av != null)
						selRadioAttrName = field.getName();
					if (selRadioAttrName == null)
						selRadioAttrName = field.getName();
				}
			}
			if (selRadioAttrName != null)
				mTagPanel.selectRadioEditor(getAttrEditor(selRadioAttrName));
		}
	}


	/**
	 * Maps each non-custom editor's attribute name to its value. A disabled editor inside a radio
	 * group maps to null, so the attributes of unselected radios are cleared when the map is
	 * applied.
	 */
	protected Map getEditedAttrValues()
	{
		List editors = mTagPanel.getAttrEditors();
		int count = editors.size();
		Map attrValues = new HashMap(count);
		for (int i = 0; i < count; ++i)
		{
			AttrEditor attrEditor = (AttrEditor)editors.get(i);
			if (attrEditor.isCustom())
				continue;
			AttributeValue attrVal;
			if (attrEditor.isEnabled() || !mTagPanel.isInRadioGroup(attrEditor))
				attrVal = attrEditor.getValue();
			else
				attrVal = null;
			attrValues.put(attrEditor.getAttribute().getName(), attrVal);
		}
		return attrValues;
	}


	protected List getAttrNames()
	{
		List editors = mTagPanel.getAttrEditors();
		int count = editors.size();
		List list = new ArrayList(count);
		for (int i = 0; i < count; ++i)
		{
			AttrEditor editor = (AttrEditor)editors.get(i);
			list.add(editor.getAttribute().getName());
		}
		return list;
	}


	protected DocFragmentElem createInsertFragment()
	{
		return new DocFragmentElem(mElem);
	}


	protected void fieldChanged(AttrEditor attrEditor)
	{
		fieldChanged(attrEditor, true);		
	}


	/**
	 * Writing to the element here only happens for unadopted elements. Adopted ones are updated by
	 * the listener, which gets the full edited value map, and only if that map is non-empty.
	 */
	protected final void fieldChanged(AttrEditor attrEditor, boolean fireEvent)
	{
		// Set edited attribute on element.
		if (!attrEditor.isCustom())
		{
			DocumentElement elem = attrEditor.getElement();
			if (!elem.isAdopted())
				NestedTagAttrUtil.setAttributeValue(
					(TagElem)elem,
					attrEditor.getAttribute().getName(),
					attrEditor.getValue());
		}

		if (fireEvent && mModifListener != null)
		{
			Map attrValues = getEditedAttrValues();
			if (attrValues != null && !attrValues.isEmpty())
			{
				TagEditorEvent event = new TagEditorEvent(this);
				event.setAttrValues(attrValues);
				fireTagEditorEvent(event);
			}
		}
	}


	protected void radioSelected(AttrEditor attrEditor)
	{
		// May be implemented by subclasses
	}


	protected void attrEditorFocusGained(AttrEditor attrEditor)
	{
		if (mModifListener != null)
			mModifListener.attrEditorFocusGained(attrEditor);
	}


	// Subclasses may override to perform validation of edited attributes.
	// Returns false if edited attributes are invalid.
	protected boolean setElemAttributes()
	{
		// Applies the whole edited map in one call, including the nulls from unselected radios.
		Map attrValues = getEditedAttrValues();
		if (attrValues == null)
			return false;
		NestedTagAttrUtil.setAttributeValues((TagElem)mElem, attrValues);
		return true;
	}


	/**
	 * Records the modal and form flags that isModal and isFormEditing later report.
	 */
	protected JPanel createTagPanel(
		TagEditInfo.DialogInfo dlgInfo,
		boolean modal,
		boolean isFormEditing)
	{
		mIsModal = modal;
		mIsFormEditing = isFormEditing;
		mTagPanel = new TagPanel(this, dlgInfo, modal, isFormEditing);
		return mTagPanel;
	}


	public void reconstructPanels()
	{
		mTagPanel.reconstructPanels();
		initFields();
	}


// TagEditor interface

	public boolean isModal()
	{
		return mIsModal;
	}


	public boolean isFormEditing()
	{
		return mIsFormEditing;
	}


	public DocumentElement getElement()
	{
		return mElem;
	}


	/**
	 * Before a panel exists, or when there was no previous element, only the field is swapped. A
	 * tag-dependent panel is rebuilt and the dialog grows by the size change: an old 300x200 panel
	 * with a new preferred size of 340x200 widens the dialog by 40. Otherwise the existing editors
	 * are pointed at the new element and all of them are re-filled.
	 */
	public void setElement(DocumentElement element)
	{
		DocumentElement oldElem = mElem;
		mElem = element;

		if (oldElem == null || mTagPanel == null)
			return;

		if (isPanelTagDependent())
		{
			Dimension oldSize = mTagPanel.getSize();
			reconstructPanels();
			if (mTagDialog != null)
			{
				// resize for the new content
				Dimension newSize = mTagPanel.getPreferredSize();  
				int deltaWidth = newSize.width - oldSize.width;
				int deltaHeight = newSize.height - oldSize.height;
				if (deltaWidth != 0 || deltaHeight != 0)
				{
					Dimension size = mTagDialog.getSize();
					mTagDialog.updateSize(size.width + deltaWidth, size.height + deltaHeight);
				}
			}
		}
		else
		{
			// Tell all AttrEditors of the new element.
			List editors = mTagPanel.getAttrEditors();
			int count = editors.size();
			for (int i = 0; i < count; ++i)
			{
				AttrEditor editor = (AttrEditor)editors.get(i);
				editor.setElement(element);
			}
			mIsSettingElem = true;
			try
			{
				initFields();
			}
			finally
			{
				mIsSettingElem = false;
			}
			mTagPanel.editedTagChanged();
		}
	}


	/**
	 * When the edited element is in the document, the change is sent to the client as a fragment
	 * instead of being applied here. Otherwise a new, unadopted replacement takes the current
	 * element's future parent and model offset, so it lands at the same spot, and then becomes the
	 * edited element.
	 */
	public void elementChanged(DocumentElement elem, boolean removeWhites)
	{
		if (getElement().isAdopted())
		{
			// Fire event to notify client.
			DocFragmentElem fragment = new DocFragmentElem(elem);
			if (removeWhites)
				fragment.removeWhites();
			TagEditorEvent event = new TagEditorEvent(this);
			event.setDocFragment(fragment);
			fireTagEditorEvent(event);
		}
		else
		{
			if (!elem.isAdopted())
			{
				elem.setFutureParent(getElement().getParent());
				elem.setModelOffset(getElement().getModelOffset());
			}
			setElement(elem);
		}
	}


	public TagEditInfo getTagEditInfo()
	{
		return mEditInfo;
	}


	public AttrEditor getAttrEditor(String fieldName)
	{
		return mTagPanel.getAttrEditor(fieldName);
	}


	/**
	 * The editor's value is set without going through fieldChanged, so no listener event is fired.
	 */
	public void setAttrEditorValue(String fieldName, AttributeValue av)
	{
		AttrEditor attrEditor = getAttrEditor(fieldName);
		if (attrEditor != null)
		{
			attrEditor.setValue(av);
			if (!attrEditor.isCustom())
			{
				DocumentElement elem = attrEditor.getElement();
				if (!elem.isAdopted())
					NestedTagAttrUtil.setAttributeValue((TagElem)elem, fieldName, av);
			}
		}
	}


	public void setAttrEditorValues(Map map)
	{
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			setAttrEditorValue((String)entry.getKey(), (AttributeValue)entry.getValue());
		}
	}


	/**
	 * Expects a fresh editor with no panel yet. It returns null if there is no insert dialog info
	 * or the user cancels, and otherwise returns a fragment built from the edited element.
	 */
	public DocFragmentElem getInsertFragment()
	{
		assert mTagPanel == null;

		if (!showTagDialog(true))
			return null;
		return createInsertFragment();
	}


	/**
	 * Returns an existing panel as is, ignoring the new listener and flags; null means the edit
	 * info defines no modify dialog.
	 */
	public final JPanel getModifyPanel(
		final TagEditorListener listener, boolean isModal, final boolean isForm)
	{
		if (mTagPanel != null)  // already constructed
			return mTagPanel;

		TagEditInfo.DialogInfo dlgInfo = mEditInfo.getModifyDialogInfo();
		if (dlgInfo == null)
			return null;

		mModifListener = listener;
		createTagPanel(dlgInfo, isModal, isForm);

		// Init attr editor fields with current tag values.
		initFields();

		return mTagPanel;
	}


	public final JPanel getInsertPanel(final TagEditorListener listener)
	{
		if (mTagPanel != null)  // already constructed
			return mTagPanel;

		TagEditInfo.DialogInfo dlgInfo = mEditInfo.getInsertDialogInfo();
		if (dlgInfo == null)
			return null;

		mModifListener = listener;  // May be null for insert
		createTagPanel(dlgInfo, true, false);

		// Init attr editor fields with current tag values.
		initFields();

		return mTagPanel;
	}


	/**
	 * Reuses the panel from getInsertPanel or getModifyPanel and reports false when there is no
	 * panel or the dialog was cancelled.
	 */
	public boolean showTagDialog(boolean insert)
	{
		JPanel panel = insert ? getInsertPanel(null) : getModifyPanel(null, true, false); 
		if (panel == null)
			return false;

		panel.setBorder(new EmptyBorder(2, 5, 0, 5));

		TagDialog insertDlg = new TagDialog((TagPanel)panel);
		mTagDialog = insertDlg;
		insertDlg.pack();
		insertDlg.setVisible(true);
		mTagDialog = null;

		if (insertDlg.isCancelled())
			return false;
		return true;
	}


	public void setWrapInsert(boolean b)
	{
		mIsWrapInsert = b;
	}


	public boolean isWrapInsert()
	{
		return mIsWrapInsert;
	}


	public void fireTagEditorEvent(TagEditorEvent event)
	{
		if (mModifListener != null)
			mModifListener.tagModified(event);
	}


	public List getActions()
	{
		return Collections.EMPTY_LIST;  // no actions
	}


// TagDialog


	private class TagDialog extends OkDialog
	{
		/**
		 * The dialog title is built from the resource message "insertTagDlgTitle" with the tag's
		 * display name, for both insert and modify.
		 */
		public TagDialog(TagPanel tagPanel)
		{
			String title = NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.baseName(), "insertTagDlgTitle",
				mElem.getTagDefinition().getDisplayName());
			setTitle(title);

			addCenter(tagPanel);
			setHelpId(DefaultTagEditor.this.getHelpId());
		}


		/**
		 * The dialog stays open when setElemAttributes returns false, which lets subclasses reject
		 * invalid input.
		 */
		@Override
		protected void okPressed()
		{
			mTagPanel.okActionPerformed();

			// Set edited attributes on element and do validation.
			if (DefaultTagEditor.this.setElemAttributes())
				super.okPressed();  // pop down dialog
		}
	}
}
