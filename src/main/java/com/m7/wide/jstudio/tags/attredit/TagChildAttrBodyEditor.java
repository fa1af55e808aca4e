package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.AttrBinder;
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
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorEvent;

/*
 * internal class to edit the body of a virtual child tag. super.getValue/
 * setValue store/retrieve the body of the child tag.
 */
public class TagChildAttrBodyEditor extends DefaultAttrEditor {
	private TagElem mParentTag;

	public TagChildAttrBodyEditor(TagElem parentTag, TagAttribute ta, TagElem childTag) {
		super(childTag, ta);
		mParentTag = parentTag;
	}

	/**
	 * Like the attribute variant, but the initial value becomes the child's body. Returns a clone
	 * of the found child, a new detached tag, or null if creation by taglib id fails.
	 */
	public static TagElem getChildTag(TagElem parentTag, String childTaglibUid,
			String childTagName, String initialValue) {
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
				// A null attribute name addresses the child's body. The clone keeps the returned
				// tag detached.
				AttrBinder.setAttrValue(childTag, null, new AttributeValue(initialValue));
				parentTag.appendChild((DocumentElement) childTag.clone());
			}
		} else
			childTag = (TagElem) childTag.clone();
		return childTag;
	}

	/**
	 * The parent must not be adopted. Inserting before the old child keeps its position; a null
	 * newChild only removes the old one.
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
	 * av is ignored; the value is read from the child tag's body.
	 */
	public void initValue(AttributeValue av) {
		setValue(AttrBinder.getAttrValue((TagElem) getElement(), null));
	}

	// force to update the value by its attribute
	protected void attrChanged() {
		AttributeValue av = getValue();
		TagElem newTag = null;
		// A null value removes the child tag entirely.
		if (av != null) {
			// create a copy of the tag...
			newTag = (TagElem) getElement().clone();
			AttrBinder.setAttrValue(newTag, null, av);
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
	 * elem is the new parent. A null initial value means resolving the child never adds to the
	 * document.
	 */
	public void setElement(DocumentElement elem) {
		TagElem oldChild = (TagElem) getElement();
		mParentTag = (TagElem) elem;
		TagElem childTag =
				getChildTag(mParentTag, ElementUtil.getTagLib(oldChild).getUniqueId(),
						oldChild.getTagDefinition().getName(), null);
		super.setElement(childTag);
	}
}
