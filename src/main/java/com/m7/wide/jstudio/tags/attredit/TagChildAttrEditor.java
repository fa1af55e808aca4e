package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Simple AttrEditor for editing the single primary child tag of a tag.
 */
public class TagChildAttrEditor extends DefaultAttrEditor {
	private TagElem mParentTag;

	public TagChildAttrEditor(TagElem parentTag, TagAttribute parentAttr, TagElem childTag) {
		super(childTag, parentAttr);
		mParentTag = parentTag;
	}

	protected TagElem getParentTag() {
		return mParentTag;
	}

	protected TagElem getChildTag() {
		return (TagElem) getElement();
	}

	// to be overridden if the child tag needs changing at specific occasions
	protected void childElemChanged() {
	}

	/**
	 * newChild must not be null. It replaces an existing child of the same name and prefix at the
	 * same position, or is appended when none exists.
	 */
	private void setChildTag(TagElem parentTag, TagElem newChild) {
		assert (!parentTag.isAdopted());

		TagElem oldChild =
				ElementIteratorUtil.getFirstTag(newChild.getTagDefinition().getName(),
						newChild.getTagPrefix(), parentTag);
		if (oldChild != null) {
			// replace existing child by new one
			parentTag.insertChildBefore(new DocFragmentElem(newChild), oldChild);
			DocModifierUtil.deleteEntireTag(oldChild);
		} else
			// there was no such child, so append new one
			parentTag.appendChild(new DocFragmentElem(newChild));
	}

	/**
	 * Read-only text; changes go through customEdit.
	 */
	public JComponent createEditorComponent() {
		JComponent comp = super.createEditorComponent();
		if (comp instanceof JTextField)
			((JTextField) comp).setEditable(false);
		return comp;
	}

	public boolean hasCustomEditor() {
		return true;
	}

	/**
	 * Always returns null; a confirmed edit is written into the parent's children instead of the
	 * attribute value. An adopted parent is changed in a clone that the tag editor's event carries
	 * into the document.
	 */
	public AttributeValue customEdit() {
		// delegate edit to the child's tag editor
		TagElem childToModify = (TagElem) getElement();
		TagEditor childTagEditor = TagEditorFactory.createTagEditor(childToModify);
		if (childTagEditor.showTagDialog(false)) {
			if (mParentTag.isAdopted()) {
				// create a copy of the parent to apply changes onto
				TagElem parentToModify = (TagElem) mParentTag.clone();
				setChildTag(parentToModify, childToModify);
				// fire a new event for the entire parent tag, which replaces it in the document
				getTagEditor().elementChanged(parentToModify, false);
			} else
				setChildTag(mParentTag, childToModify);
			childElemChanged();
		}
		return null;
	}

	/**
	 * Returns a clone of the first matching child so the document structure is not held, or a new
	 * detached tag at the parent's offset. Returns null if creation fails.
	 */
	public static TagElem getChildTag(TagElem parentTag, String childTagName) {
		TagElem childTag = null;
		Document document = parentTag.getDocument();

		childTag = ElementIteratorUtil.getFirstTag(childTagName, parentTag);
		if (childTag != null)
			// make sure we don't lock the doc structure
			return (TagElem) childTag.clone();

		childTag = document.createTagElement(parentTag.getTagPrefix(), childTagName);
		if (childTag == null)
			return null;
		childTag.setModelOffset(parentTag.getModelOffset());
		return childTag;
	}
}
