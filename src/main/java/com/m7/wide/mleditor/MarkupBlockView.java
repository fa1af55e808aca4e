/*
 * Builds a block view whose content is markup generated by a subclass instead of the document
 * text. During createChildViews the subclass appends tags and element references to a buffer. The
 * buffer is parsed, each reference tag is replaced by a clone of the element it indexes, and the
 * fragment is attached under a clone of this view's element. Child views are then mapped back to
 * document elements by model offset.
 */
package com.m7.wide.mleditor;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.parser.Parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class MarkupBlockView extends LabelBlockView {

	public MarkupBlockView (DocumentElement elem, BlockView parent) {
		super (elem, parent);
	}
	
	protected abstract void generateMarkup();

	protected void appendTagMarkup (String tagName, Map attributes, boolean childless) {
		appendTagMarkup (tagName, attributes, childless, null);
	}

	/**
	 * Each non-null attribute is written as name="value", with the value converted by string
	 * append and not escaped. When docElem is given, its position in mElements is added as an
	 * index attribute so the parsed tag can be linked back to it: the first element gets 0, the
	 * next 1, and so on.
	 */
	protected void appendTagMarkup (String tagName, Map attributes, boolean childless, 
		DocumentElement docElem)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append ('<');
		buffer.append (tagName);
		if (attributes != null) {
			Iterator iter = attributes.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object attrVal = entry.getValue();
				if (attrVal == null)
					continue;
				appendAttr (buffer, (String)entry.getKey(), attrVal);
			}
		}
		if (docElem != null) {
			appendAttr (buffer, ELEMENT_INDEX_ATTR, new Integer(mElements.size()));
			mElements.add (docElem);
		}
		if (childless)
			buffer.append ("/>");
		else
			buffer.append ('>');
		
		appendMarkup (buffer.toString());
	}

	private void appendAttr (StringBuffer buffer, String attrName, Object attrVal) {
		buffer.append (' ');
		buffer.append (attrName);
		buffer.append ("=\"");
		buffer.append (attrVal);
		buffer.append ('\"');
	}

	protected void appendEndTagMarkup (String tagName) {
		appendMarkup (new StringBuffer().append("</").append (tagName).append ('>').toString());
	}
	
	protected void appendElementMarkup (DocumentElement elem) {
		assert (elem.isAdopted());
		appendTagMarkup (ELEMENT_REF_TAG, null, true, elem);
	}

	/**
	 * Trims white elements from both ends of the caller's list in place but keeps interior ones.
	 * For example, [white, A, white, B, white] emits references for A, white and B.
	 */
	protected void appendElementsMarkup (List elements) {
		// remove elements of type 6 from the tail of the list
		while (!elements.isEmpty()) {
			int index = elements.size()-1;
			DocumentElement elem = (DocumentElement) elements.get(index);
			if (elem.getType() != DocumentElement.WHITE_ELEMENT)
				break;
			elements.remove (index);
		}

		// remove elements of type 6 from the head of the list
		while (!elements.isEmpty()) {
			DocumentElement elem = (DocumentElement) elements.get(0);
			if (elem.getType() != DocumentElement.WHITE_ELEMENT)
				break;
			elements.remove (0);
		}

		int n = elements.size();
		for (int i = 0; i < n; i++) {
			DocumentElement elem = (DocumentElement) elements.get (i);
			appendElementMarkup (elem);
		}
	}

	protected void appendChildrenMarkup (DocumentElement parent) {
		int n = parent.getChildrenCount();
		List children = new LinkedList();
		for (int i = 0; i < n; i++) {
			children.add (parent.getChild(i));
		}
		appendElementsMarkup (children);
	}

	protected void appendMarkup (String markupText) {
		mMarkupText.append (markupText);
	}

	/**
	 * Implied tags are turned off so the parsed fragment mirrors the generated markup; the
	 * fixed-up fragment then goes under a clone of the current element, which becomes this view's
	 * element.
	 */
	private void computeRenderingElem() {
		Parser parser = getElement().getDocument().getParser();
		parser.getEventHandler().setImplyTags (false);
		parser.parse (mMarkupText.toString(), true);

		DocFragmentElem parserFragment = parser.getEventHandler().getRootElement();
		
		adjustParserElem (parserFragment);

		DocumentElement viewElem = getElement().clone (false);
		viewElem.appendChild (parserFragment);
		setElement (viewElem);
	}

	/**
	 * Zeroes every parsed element's offset and length. A tag carrying an index either is replaced
	 * by a clone of the indexed element (reference tags) or takes that element's offset and
	 * length. Children are copied to an array first because a replacement changes the parent's
	 * child list during recursion.
	 */
	private void adjustParserElem (DocumentElement elem) {
		elem.setModelOffset (0);
		elem.setModelLength (0);
		if (elem instanceof TagElem) {
			Integer elemIndex = ElementUtil.getFixedIntAttrValue (elem, ELEMENT_INDEX_ATTR);
			if (elemIndex != null) {
				DocumentElement docElem = (DocumentElement) mElements.get (elemIndex);
				if (elem.getTagDefinition().getName().equals(ELEMENT_REF_TAG)) {
					elem.getParent().insertChildBefore (
						(DocumentElement) docElem.clone(), elem);
					elem.getParent().removeChild (elem);
				}
				else {
					elem.setModelOffset (docElem.getModelOffset());
					elem.setModelLength (docElem.getModelLength());
				}
			}
		}
		int n = elem.getChildrenCount();
		if (n != 0) {
			DocumentElement[] childList = new DocumentElement[n];
			for (int i = 0; i < n; i++) {
				childList[i] = elem.getChild (i);
			}
			for (int i = 0; i < n; i++) {
				adjustParserElem (childList[i]);
			}
		}
	}

	private DocumentElement findDocElem (int modelOffset) {
		int n = mElements.size();
		for (int i = 0; i < n; i++) {
			DocumentElement docElem = findDocElem (modelOffset, (DocumentElement) mElements.get(i));
			if (docElem != null)
				return docElem;
		}
		return null;
	}

	/**
	 * Children are searched only when the offset lies strictly inside the element's total span.
	 * For example, an element at 40 with total length 10 is searched for offset 45 but not for 50.
	 */
	private DocumentElement findDocElem (int modelOffset, DocumentElement docElem) {
		int elemOffset = docElem.getModelOffset();
		if (elemOffset == modelOffset)
			return docElem;
		if (modelOffset > elemOffset && modelOffset < elemOffset + docElem.getTotalModelLength()) {
			int n = docElem.getChildrenCount();
			for (int i = 0; i < n; i++) {
				DocumentElement elem = findDocElem (modelOffset, docElem.getChild(i));
				if (elem != null)
					return elem;
			}
		}
		return null;		
	}

	protected void createChildViews() {
		mMarkupText = new StringBuffer();
		mElements = new ArrayList();
		try {
			generateMarkup();
			computeRenderingElem();
			super.createChildViews();
		}
		finally {
			mMarkupText = null;
			mElements = null;
		}
	}

	/**
	 * A null buffer means the view is created outside createChildViews. Nonzero offset and length
	 * come only from adjustParserElem copying a document element, so such views map back to it;
	 * the others map to this view's own document element.
	 */
	protected void childViewCreated (ElemView view) {
		if (mMarkupText == null) {
			super.childViewCreated (view);
			return;
		}
		DocumentElement viewElem = view.getElement();
		DocumentElement docElem = null;
		int offset = viewElem.getModelOffset();
		if (offset != 0 && viewElem.getModelLength() != 0) {
			docElem = findDocElem (offset);
			assert (docElem != null);
		}
		if (docElem == null)
			docElem = getDocElement();
		view.setDocElement (docElem);
	}

	public boolean isElemViewMapper() {
		return true;
	}

	private StringBuffer mMarkupText;
	private List mElements;
	private static final String ELEMENT_REF_TAG = "m7_elemref";
	private static final String ELEMENT_INDEX_ATTR = "m7_index";

}
