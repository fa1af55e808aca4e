package com.m7.wide.mldoc;

import com.m7.wide.WideEnv;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Representation of an extension for a particular concrete tag name, e.g. wtp:text, ifc:attribute, etc.
 * An extension includes the name of the editor class that is to be used on the given tag.
 */
public class TagExtension {
	/** ID of the TagLibrary that this extension applies to. */
	private String mTagLibId;
	
	/** Name of the tag that this extension applies to, e.g. "icontext" */
	private String mTagName;
	
	/** Fully qualified name of the editor class to be used for this tag in property dialogs. */
	private String mEditorClassName;
	
	/** Class object corresponding to the mEditorClassName editor class */
	private Class mEditorClass;
	
	/** ID of the plugin that provides the mEditorClass. */
	private String mEditorClassPluginID;
	
	public TagExtension(String taglibId, String tagName) {
		assert taglibId != null && tagName != null;		
		this.mTagLibId = taglibId;
		this.mTagName = tagName;
	}
	
	public String getTagLibId() {
		return mTagLibId;
	}
	
	public String getTagName() {
		return mTagName;
	}
	
	public String getEditorClassName() {
		return mEditorClassName;
	}	
	
	public void setEditorClassName(String className, String pluginID) {
		this.mEditorClassName = className;
		this.mEditorClassPluginID = pluginID;
	}	
	
	/** 
	 * Retrieve tag extension for the given tag library ID and tag name. 
	 * Return null if tag is not one of the registered extensions.
	 */
	public static TagExtension getTagExtension(String taglibId, String tagName) {
		if (mMap == null) {
			List extensions = WideEnv.getEnv().getTagExtensions();
			mMap = new HashMap(extensions.size());
			for (Iterator iter= extensions.iterator(); iter.hasNext(); ) {
				TagExtension te = (TagExtension)iter.next();				
				Map	m = (Map)mMap.get(te.getTagLibId());
				if (m == null) {
					m = new HashMap(); 
					mMap.put(te.getTagLibId(), m);
				}
				m.put(te.getTagName(), te);
			}
		}
		
		Map	m = (Map)mMap.get(taglibId);
		if (m == null)
			return null;
		else
			return (TagExtension)m.get(tagName);
	}

	/** 
	 * Retrieve tag extension for the given TagElem instance. 
	 * Return null if tag is not one of the registered extensions.
	 */
	public static TagExtension getTagExtension(TagElem tag) {
		// Returns null when the tag has no library or the library has no unique ID. The inner
		// lookup uses the tag definition's name.
		TagLibrary taglib = ElementUtil.getTagLib(tag);
		if (taglib == null)
			return null;
		
		String taglibId = taglib.getUniqueId();
		if (taglibId == null)
			return null;
		
		return TagExtension.getTagExtension(taglibId, tag.getTagDefinition().getName());
	}	
	
	public String getEditorClassPluginID() {
		return mEditorClassPluginID;
	}	
	
	/** Map of map of registered TagExtension objects. The outer map is keyed by the tag library IDs and 
	 * each mMap value is an inner map keyed by the tag name.
	 */
	private static Map mMap;
}
