package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.AttrEditorFactory;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorEvent;

import java.util.Collection;

import javax.swing.JComponent;

/**
 * DefaultAttrEditor for virtual attributes which are actually attributes of a
 * child (only) tag.
 */
public class TagChildAttrAttrEditor extends DefaultAttrEditor {
	private TagElem mParentTag;
	private String mChildAttrName;
	private DefaultAttrEditor mRealAttrEditor;

	/**
	 * The child tag is the edited element of both this editor and the real editor for the child's
	 * own attribute.
	 */
	public TagChildAttrAttrEditor(TagElem parentTag, TagAttribute ta, TagElem childTag,
			String childAttrName) {
		super(childTag, ta);

		TagAttribute realTa = childTag.getTagDefinition().getAttribute(childAttrName);
		mRealAttrEditor =
				(DefaultAttrEditor) AttrEditorFactory.createAttrEditor(childTag, realTa);
		mParentTag = parentTag;
		mChildAttrName = childAttrName;
	}

	/**
	 * Returns a clone of the first matching child, or a new tag placed at the parent's offset.
	 * Returns null only when a taglib id is given and creating the tag fails. A taglib that is not
	 * imported leaves the search empty, so a tag is created.
	 */
	public static TagElem getChildTag(TagElem parentTag, String childTaglibUid,
			String childTagName, String childAttrName, String initialValue) {
		TagElem childTag = null;
		Document document = parentTag.getDocument();

		// if the parent's taglib defines the child tag, the actual child's
		// prefix may be different...
		if (childTaglibUid != null) {
			String childPrefix =
					DocumentUtil.getTagPrefixByUniqueId(document, childTaglibUid);
			if (childPrefix != null) // if the taglib is imported
				childTag =
						ElementIteratorUtil.getFirstTag(childTagName, childPrefix, parentTag);
		} else
			// search w/ the same default prefix as the parent
			childTag = ElementIteratorUtil.getFirstTag(childTagName, parentTag);
		if (childTag == null) {
			// DO NOT add a new tag to an adopted parent!

			// create the tag from its taglib
			if (childTaglibUid != null) {
				childTag = DocumentUtil.createTagByUniqueId(document, childTaglibUid,
						childTagName);

				if (childTag == null)
					return null;
			} else {
				// create from the parent (default prefix and binding/taglib)
				childTag = document.createTagElement(parentTag.getTagPrefix(), childTagName);
			}
			childTag.setModelOffset(parentTag.getModelOffset());
			// the child tag is only added to the parent if an initial
			// value is given
			if (initialValue != null && !parentTag.isAdopted()) {
				childTag.setAttributeValue(childAttrName,
						new AttributeValue(initialValue));
				parentTag.appendChild((DocumentElement) childTag.clone());
			}
		} else
			childTag = (TagElem) childTag.clone();
		return childTag;
	}

	/**
	 * The parent must not be adopted. The new child goes in before the old one and the old one is
	 * then deleted, so its position is kept. A null newChild only removes the old child.
	 */
	private void setChildTag(TagElem parentTag, TagElem newChild) {
		assert (!parentTag.isAdopted());
		DocumentElement elem = getElement();
		TagElem oldChild =
				ElementIteratorUtil.getFirstTag(elem.getTagDefinition().getName(),
						elem.getTagPrefix(), parentTag);
		if (newChild != null)
			// put the new child before the old one
			parentTag.insertChildBefore(new DocFragmentElem(newChild), oldChild);
		if (oldChild != null)
			// remove the old child
			DocModifierUtil.deleteEntireTag(oldChild);
	}

	/**
	 * av is ignored; the value is read from the child tag's attribute.
	 */
	public void initValue(AttributeValue av) {
		setValue(getElement().getAttributeValue(mChildAttrName));
	}

	/**
	 * Keeps the real editor's value in step with this one.
	 */
	public void setValue(AttributeValue av) {
		super.setValue(av);
		mRealAttrEditor.setValue(av);
	}

	/** Updates the parent tag when this attribute changes. */
	protected void attrChanged() {
		AttributeValue av = getValue();
		TagElem newTag = null;
		// A null value removes the child tag instead of clearing its attribute.
		if (av != null) {
			// create a copy of the tag...
			newTag = (TagElem) getElement().clone();
			newTag.setAttributeValue(mChildAttrName, av);
		}
		// ...and attempt to add it to the parent
		if (mParentTag.isAdopted()) {
			// create a copy of the parent to apply changes onto
			TagElem cloned = (TagElem) mParentTag.clone();
			setChildTag(cloned, newTag);

			// replace entire parent tag by its clone
			TagEditor tagEditor = getTagEditor();
			TagEditorEvent event = new TagEditorEvent(tagEditor);
			event.setDocFragment(new DocFragmentElem(cloned));
			tagEditor.fireTagEditorEvent(event);
		} else {
			setChildTag(mParentTag, newTag);
			super.attrChanged();
		}
	}

	/**
	 * elem is the new parent tag. The child is resolved again with a null initial value, so
	 * nothing is added to the document.
	 */
	public void setElement(DocumentElement elem) {
		TagElem oldChild = (TagElem) getElement();
		mParentTag = (TagElem) elem;
		TagElem childTag =
				getChildTag(mParentTag, ElementUtil.getTagLib(oldChild).getUniqueId(),
						oldChild.getTagDefinition().getName(), mChildAttrName, null);
		// forward new element to the real editor
		mRealAttrEditor.setElement(childTag);
		super.setElement(childTag);
	}

	public boolean hasCustomEditor() {
		return mRealAttrEditor.hasCustomEditor();
	}

	public AttributeValue customEdit() {
		return mRealAttrEditor.customEdit();
	}

	public JComponent createEditorComponent() {
		return mRealAttrEditor.createEditorComponent();
	}

	public Collection getEnumeration() {
		return mRealAttrEditor.getEnumeration();
	}

	public boolean isNavigable() {
		return mRealAttrEditor.isNavigable();
	}

	public void navigateAttr() {
		mRealAttrEditor.navigateAttr();
	}
}
