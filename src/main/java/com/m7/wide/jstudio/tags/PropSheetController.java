/*
 * Supports a property-sheet view of one document's tag elements by supplying attributes grouped or
 * as one sorted list, building table-cell attribute editors and writing edited values back.
 * Grouping is delegated to a new GroupedAttributes instance on every call. Value changes are
 * applied only to include elements or ranges the document allows editing, and keyboard focus then
 * returns to the editor pane if one was set.
 */
package com.m7.wide.jstudio.tags;

import com.m7.util.ObjectUtil;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorFactory;
import com.m7.wide.tagedit.TagEditInfo;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

// PropSheetController is the controller for attribute views (such as a table)
// that delegates inline editing to AttrEditor and caret focus handling to the
// editor pane.

public class PropSheetController
{
	public PropSheetController(Document doc)
	{
		mDocument = doc;
	}


	public Document getDocument()
	{
		return mDocument;
	}


	public void setPane(EditorPane pane)
	{
		mPane = pane;
	}


	/**
	 * The tag library is found through the element's prefix binding; with no binding it is null,
	 * and every attribute lands in the general group.
	 */
	public Map getGroupedAttributes(DocumentElement elem)
	{
		assert elem.getDocument() == mDocument;

		TagLibBinding tlBinding =
			DocumentUtil.getTagLibBinding(elem.getDocument(), elem.getTagPrefix());
		TagLibrary taglib = tlBinding != null ? tlBinding.getTagLibrary() : null;
		return getGroupedAttributes(taglib, elem.getTagDefinition());
	}


	public Map getGroupedAttributes(TagLibrary taglib, TagDefinition td)
	{
		GroupedAttributes ga = new GroupedAttributes(taglib, td);
		return ga.getGroupedAttributes();
	}


	// Returns ordered list of PropSheetAttribute for the specified tag element.
	public List getAttributes(DocumentElement elem)
	{
		List attributes = elem.getTagDefinition().getAttributes();
		if (attributes == null)
			return Collections.EMPTY_LIST;

		int count = attributes.size();
		List psAttributes = new ArrayList(count);
		for (int i=0; i < count; ++i)
		{
			TagAttribute attribute = (TagAttribute)attributes.get(i);
			psAttributes.add(new PropSheetAttribute(attribute));
		}
		Collections.sort(psAttributes);

		return psAttributes;
	}


	/**
	 * Binding info is added only when the attribute accepts runtime expressions and the document
	 * supports binding. The editor starts with the element's current value.
	 */
	public AttrEditor createAttrEditor(DocumentElement elem, String attrName)
	{
		TagAttribute ta = elem.getTagDefinition().getAttribute(attrName);
		AttrEditor editor = AttrEditorFactory.createAttrEditor(elem, ta);
		editor.setTableEditing(true);

		boolean canBind = ta.isRuntimeExprValue() && BindingUtil.canBind(elem.getDocument());
		if (canBind)
			editor.setBindInfo(new TagEditInfo.BindInfo("attribute"));

		editor.setValue(elem.getAttributeValue(attrName));
		return editor;
	}


	/**
	 * Needs at least one component. Extra components nest to the right: with [a, b, c] the result
	 * is panel(panel(a east b) east c), and only the outermost container gets the left padding.
	 */
	public JComponent getAttrEditorComponent(AttrEditor editor)
	{
		List comps = editor.getEditorComponents();
		JComponent result = (JComponent)comps.get(0);
		int count = comps.size();
		for (int i = 1; i < count; i++)
		{
			JComponent comp = (JComponent)comps.get(i);
			result = addComponents(result, comp);
		}
		result.setBorder(new EmptyBorder(0, CELL_LEFT_PADDING, 0,0));
		return result;
	}


	private static JComponent addComponents(JComponent comp1, JComponent comp2)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(comp1, BorderLayout.CENTER);
		panel.add(comp2, BorderLayout.EAST);
		return panel;
	}


	/**
	 * An unchanged value returns early, with no edit and no focus change. A refused edit still
	 * hands focus back to the pane.
	 */
	public void attrValueChanged(
		DocumentElement elem, PropSheetAttribute psAttr, AttributeValue newValue)
	{
		Document doc = elem.getDocument();
		String attrName = psAttr.getTagAttribute().getName();
		AttributeValue currValue = elem.getAttributeValue(attrName);
		if (ObjectUtil.equalObjects(currValue, newValue))
			return;

		// Only allow attribute value changes for include elements or in a region
		// where document editing is allowed.
		Range elemRange = new Range(elem.getModelOffset(), elem.getModelLength());
		if (elem instanceof IncludeElem || DocEditorUtil.canEdit(doc, elemRange))
			elem.setAttributeValue(attrName, newValue);

		// Return focus to the editor pane later.
		if (mPane != null)
		{
			// Deferred so the focus request runs after the current event has been handled.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mPane.requestFocus(true);
				}
			});
		}
	}


// instance vars

	private Document mDocument;
	private EditorPane mPane;  // may be null

	/**
	 * Left inset, in pixels, put on each editor cell component.
	 */
	public static final int CELL_LEFT_PADDING = 2;
}
