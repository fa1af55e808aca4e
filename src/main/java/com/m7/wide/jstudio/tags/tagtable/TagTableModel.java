package com.m7.wide.jstudio.tags.tagtable;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.jstudio.tags.table.RowObject;
import com.m7.wide.jstudio.tags.table.RowTableModel;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.xml.TagPath;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Model which can select a list of tags and their attributes to display within
 * a TagTable.  The attributes which are displayed can be anything within the
 * tag definition which corresponds to the child tags, or tag body text of any
 * tag which may be a child of those child tags.  Thus, getting at least one
 * level of indirection beyond the selected tags.
 */
public class TagTableModel extends RowTableModel
{
	public TagTableModel(
		TagElem parentTag,
		TagPath tagsPath,
		String[] columnAttrNames)
	{
		// Without a URL, the child tags are taken from the parent tag's own library.
		init(parentTag, tagsPath, ElementUtil.getTagLib(parentTag).getUrl(), columnAttrNames, false);
	}
	
	public TagTableModel(
		TagElem parentTag,
		TagPath tagsPath,
		URL taglibUrl,
		String[] columnAttrNames)
	{
		init(parentTag, tagsPath, taglibUrl, columnAttrNames, false);
	}
	
	public TagTableModel(
		TagElem parentTag,
		TagPath tagsPath,
		String[] columnAttrNames,
		boolean isLiveEditing)
	{
		init(parentTag, tagsPath, ElementUtil.getTagLib(parentTag).getUrl(), columnAttrNames, isLiveEditing);
	}
    
	private void init(
		TagElem parentTag,
		TagPath tagsPath,
		URL tagLibUrl,
		String[] columnAttrNames,
		boolean isLiveEditing)
	{
		mParentTag = parentTag;
		mChildTagsPath = tagsPath;
		try
		{
			mChildTagLib = TagLibrary.getTagLibrary(tagLibUrl, parentTag.getDocument());
		}
		catch (ConfigException ex)
		{
			LogMgr.getUnhandledExceptionLogger().error("TagTableModel.init", ex);
			// On failure, the column attributes and rows are never set up.
			return;
		}
		mIsLiveEditing = isLiveEditing;
		TagDefinition td = mChildTagLib.getTagDefinition(tagsPath.getTagName());
		
		// Keep only the names which are attributes or nested tags of the child
		// tag definition.
		List list = new ArrayList(columnAttrNames.length);
		for (int i=0; i<columnAttrNames.length; i++)
		{
			// Names that match neither a nested tag, a body text name nor an attribute of the
			// child definition are dropped. Columns can then be fewer than the names given, and
			// column indexes no longer match that array.
			if (NestedTagAttrUtil.isNestedTagName(columnAttrNames[i]))
			{
				String nestedTagName = NestedTagAttrUtil.getNestedTagName(columnAttrNames[i]);
				if (td.hasNestedTag(nestedTagName) || NestedTagAttrUtil.specifiesTagBody(columnAttrNames[i]))
					list.add(columnAttrNames[i]);
			}
			else
			{
				if (td.getAttribute(columnAttrNames[i]) != null)
					list.add(columnAttrNames[i]);
			}
		}
		mColumnAttrs = new TagAttribute[list.size()];
		int n = mColumnAttrs.length;
		for (int i=0; i<n; i++)
		{
			String attrName = (String)list.get(i);
			mColumnAttrs[i] = computeColumnAttr(attrName);
		}
		
		setDefaultTagsList();
    }

	/**
	 * If the column headers are specified with this function, they are used
     * instead of the display names of the attributes.
	 */
	public void setColumnHeaders(String[] headers)
	{
		// Headers must match the filtered column count, not the number of names passed in.
		assert headers.length == mColumnAttrs.length;
		mColHeaders = headers;
	}
		
	public TagLibrary getChildTagLib() { return mChildTagLib; }

	/*
	 * Selects a set of tags to be edited within the table.
	 */
	public void setTagsList(List<? extends TagElem> tagsList)
	{
		assert tagsList != null;
		int count = tagsList.size();
		List<TagRowObject> rowObjects = new ArrayList<TagRowObject>(count);
		for (int i=0; i<count; i++)
		{
			TagElem tag = tagsList.get(i);
			// All rows share one column attribute array.
			rowObjects.add(new TagRowObject(tag, mColumnAttrs));
		}
		setRowObjects(rowObjects);
	}
	/**
	 * Retrieves the tags that were selected with setTagsList.
	 */
	public List getTagsList()
	{
		List rowObjects = getRowObjects();
		int count = rowObjects.size();
		List tagsList = new ArrayList(count);
		for (int i=0; i<count; i++)
		{
			TagRowObject tro = (TagRowObject)rowObjects.get(i);
			tagsList.add(tro.getTag());
		}
		return tagsList;
	}
	
	// Replaces the child tags of the parent tag passed into the constructor
	// with clones of the tags currently in the table, and returns that parent.
	public TagElem getModifiedTag()
	{
        TagElem modifiedTag;
        
        // If the parent tag is adopted, then clone it and return the cloned value.
        // Otherwise, just update the parent tag.
        if (mParentTag.isAdopted())
            modifiedTag = (TagElem)mParentTag.clone();
        else
            modifiedTag = mParentTag;
		
		// Delete the old tags.
		List<TagElem> oldChildren = getChildTags(modifiedTag);
		for (TagElem tag : oldChildren)
			DocModifierUtil.deleteEntireTag(tag);
		
		// Create the new set of child tags.
		List newChildren = getTagsList();
		TagElem parentTag = getRealParentTag(modifiedTag);
		Iterator iter = newChildren.iterator();
		while (iter.hasNext())
		{
			TagElem childTag = (TagElem)iter.next();
			// Clones are inserted, so the table's tags stay separate from the returned tree, and
			// repeated calls insert fresh copies.
			XmlDocumentUtil.insertTag((TagElem)childTag.clone(), parentTag, null);
		}
		
		return modifiedTag;
	}
	
	public void addTagListener(TagTableListener listener)
	{
		listenerList.add(TagTableListener.class, listener);
	}
	
	public void removeTagListener(TagTableListener listener)
	{
		listenerList.remove(TagTableListener.class, listener);
	}
	
	/**
	 * Tag has just been added to the table model.
	 */
	protected void fireAddTag(TagElem tag)
	{
		Object[] listeners = listenerList.getListenerList();
		// Listeners are stored as class/listener pairs. Walking back from the last pair notifies
		// the most recently added listener first.
		for (int i = listeners.length - 2; i>=0; i -= 2)
		{
			if (listeners[i]==TagTableListener.class)
				((TagTableListener)listeners[i+1]).addTag(tag);
		}
	}
	/**
	 * Tag row has just been removed from the table model.
	 */
	protected void fireRemoveTag(TagElem tag)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i>=0; i -= 2)
		{
			if (listeners[i]==TagTableListener.class)
				((TagTableListener)listeners[i+1]).removeTag(tag);
		}
	}
	/**
	 * Tag row has just been modified in the table model.
	 */
	protected void fireEditTag(TagElem tag)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i>=0; i -= 2)
		{
			if (listeners[i]==TagTableListener.class)
				((TagTableListener)listeners[i+1]).editTag(tag);
		}
	}
	
    private void setDefaultTagsList()
	{
		List<TagElem> tags = getChildTags(mParentTag);
		int n = tags.size();
		for (int i=0; i<n; i++)
		{
			TagElem childTag = tags.get(i);
			// Without live editing, rows hold clones, so table edits reach the document only
			// through getModifiedTag. With live editing, rows are the document's own tags.
			if (!mIsLiveEditing)
				childTag = (TagElem)childTag.clone();
			tags.set(i, childTag);
		}
		setTagsList(tags);
	}

	private List<TagElem> getChildTags(TagElem parentTag)
	{
		// See if there is an existing tag library binding.  If not, then just
		// return an empty list of tags.
		TagLibBinding tlb = DocumentUtil.getTagLibBinding(mParentTag.getDocument(), mChildTagLib.getUrl());
		if (tlb == null)
			return Collections.emptyList();
		
		return ElementIteratorUtil.getTags(mChildTagsPath, tlb.getPrefix(), parentTag, TagElem.class);
	}
    
	private TagAttribute computeColumnAttr(String attrName)
	{
		TagDefinition td = mChildTagLib.getTagDefinition(mChildTagsPath.getTagName());
		// Body text is checked before nested names. Cloned attributes are renamed to the column
		// name, which the renderer uses to look up values.
		if (NestedTagAttrUtil.specifiesTagBody(attrName))
		{
			TagAttribute ta = td.ensureBodyTextAttribute();
			if (ta != null)
			{
				ta = (TagAttribute)ta.clone();
				ta.setName(attrName);
			}
			return ta;
		}
		else if (NestedTagAttrUtil.isNestedTagName(attrName))
		{
			String nestedTagName = NestedTagAttrUtil.getNestedTagName(attrName);
			td = mChildTagLib.getTagDefinition(nestedTagName);
			
			// Attempt to display the body text attribute, if it exists.
			TagAttribute ta = td.getBodyTextAttribute();
			
			if (ta != null)
			{
				ta = (TagAttribute)ta.clone();
				ta.setName(attrName);
			}
			else
			{
				// A nested tag without body text gets a plain attribute named after the column,
				// labelled with the nested tag's display name.
				ta = new TagAttribute(attrName);
				ta.setDisplayName(td.getDisplayName());
			}
			return ta;
		}
		else
		{
			return td.getAttribute(attrName);
		}
	}
	
	// Implementation of TableModel interface
    public int getColumnCount() { return mColumnAttrs.length; }
	public String getColumnName(int col)
	{
		if (mColHeaders != null)
			return mColHeaders[col];
		else
			return mColumnAttrs[col].getDisplayName();
	}
    public Class getColumnClass(int col) { return String.class; }
	
	// Overridden from RowTableModel class
    public RowObject createRowObject()
	{
		TagElem parentTag = getRealParentTag(mParentTag);
		
		// Create a temporary tag to hold the new attribute values.  Set the
		// offset to the end of the parent tag so that if some processing occurs
		// on the temporary tag, it will show up near the end of the parent tag
		// being edited.
		TagElem tag = DocumentUtil.createTagElement(parentTag.getDocument(), mChildTagsPath.getTagName(), mChildTagLib.getUrl());
		tag.setFutureParent(parentTag);
		tag.setModelOffset(parentTag.getModelOffset() + parentTag.getModelLength());
		
		// Wrap the newly created tag in a row object
		return new TagRowObject(tag, mColumnAttrs);
	}
	public int insertRow(RowObject obj)
	{
		// The row goes into the table first, then listeners are notified. In live mode the tag is
		// inserted into the document and all rows are rebuilt from it.
		int row = super.insertRow(obj);

		// Notify listeners of the new tag.
		TagElem tag = ((TagRowObject)obj).getTag();
		fireAddTag(tag);
		if (mIsLiveEditing)
		{
			// Perform the insertion
			XmlDocumentUtil.insertTag(tag, getRealParentTag(mParentTag), null);
	
			// Reselect the tags.
			setDefaultTagsList();
		}
		return row;
	}
	public void removeRow(int row)
	{
		// The tag is read before super.removeRow, which drops the row object.
		RowObject obj = getRowObject(row);
		TagElem tag = ((TagRowObject)obj).getTag();

		super.removeRow(row);
		fireRemoveTag(tag);
		if (mIsLiveEditing)
		{
			// Perform the removal
			mParentTag.removeChild(tag);
	
			// Reselect the tags
			setDefaultTagsList();
		}
	}
	public void editRow(int row)
	{
		// The tag is taken before editing, so listeners receive the tag the row held.
		RowObject obj = getRowObject(row);
		TagElem elem = ((TagRowObject)obj).getTag();
		
		super.editRow(row);
		fireEditTag(elem);
		
		if (mIsLiveEditing)
		{
			// Reselect the tags
			setDefaultTagsList();
		}
	}

	// Returns the tag that new tags should actually be inserted under.  This is
	// the given parent if the child tags path has no parent path, otherwise the
	// tag at that parent path below the given parent, created if needed.
	private TagElem getRealParentTag(TagElem parentTag)
	{
		TagPath parentPath = mChildTagsPath.getParentPath();
		if (parentPath == null)
			return parentTag;
		return XmlDocumentUtil.ensureTagPath(parentTag, parentPath.getPathStr());
	}

	private TagElem mParentTag;     // Tag which contains the set of children which are being edited
	private TagPath mChildTagsPath; // Path to the tag within the parent which should be edited
	private TagLibrary mChildTagLib;
	private TagAttribute[] mColumnAttrs; // Attributes corresponding with each column
	private String[] mColHeaders;
	private boolean mIsLiveEditing;	// If true, then whenever a change is made to this model, the underlying
									//  tree is modified immediately.
}
