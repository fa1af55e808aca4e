/*
 * Reads a tag-editing metadata XML document from a URL and builds a TagEditInfo from it: the
 * editor class and its parameters, the help id, the insert and modify dialog layouts with their
 * field groups and fields, the context menu and the wrap-insert flag. The constructor fixes the
 * owning plugin and its class loader once. getTagEditInfo then parses the document and calls the
 * private parse methods. Those methods share the default bundle and the TagEditInfo under
 * construction through fields that each call sets first. Resource texts are looked up through the
 * default bundle and the owner plugin's class loader.
 */
package com.m7.wide.tagedit.internal;

import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.MetaDataUtil;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagEditInfoReader {
	
	/**
	 * Owner plugin and class loader are derived from the URL here, so every later parse and both
	 * getters use the same owner.
	 */
	public TagEditInfoReader(URL metadataUrl) {
		mUrl = metadataUrl;
		mOwnerPlugin = WideEnv.getEnv().determinePlugin(metadataUrl);
		mOwnerPluginLoader
			= WebAppPluginMetaData.getWebAppPluginClassLoader(mOwnerPlugin);
	}
	
	
	/**
	 * Each call parses the document again and replaces mDefaultBundle and mEditInfo, which the
	 * private parse methods read, so they only work after those two assignments below. An
	 * IOException from parsing is rethrown wrapped in a ConfigException.
	 */
	public TagEditInfo getTagEditInfo() throws ConfigException {
		Element root;
		try {
			root = XmlUtil.parse(mUrl);
		}
		catch (IOException e) {
			throw new ConfigException(e);
		}
		
		mDefaultBundle = XmlUtil.getTagText(root, "default-bundle");
		
		mEditInfo = new TagEditInfo();
		
		// Track if the editor-class element is declared in a host-ide element,
		// and if there is a host-ide element for the current IDE.  If so, use
		// the editor-class element in the host-ide element.
		Element editorClassElem
			= MetaDataUtil.getHostIdeElem(root, "editor-class");
		mEditInfo
			.setEditorClassName(XmlUtil.getTagText(editorClassElem),
								mOwnerPlugin);
		
		// get the editor-param elements, which declare editor-specific values
		NodeList paramList = root.getElementsByTagName("editor-param");
		// getElementsByTagName searches all descendants, so editor-param elements at any depth
		// count, and with duplicate names the later value wins in the map; with none,
		// setEditorParams is never called.
		int count = paramList.getLength();
		if (count != 0) {
			Map params = new HashMap(count);
			for (int i = 0; i < count; i++) {
				Element elem = (Element)paramList.item(i);
				params.put(XmlUtil.getElemAttrValue(elem, "name"),
							 XmlUtil.getElemAttrValue(elem, "value"));
			}
			mEditInfo.setEditorParams(params);
		}
		
		mEditInfo.setHelpId(XmlUtil.getTagText(root, "help-id"));
		parseDialogInfo(root);
		parseContextMenu( XmlUtil.getFirstNamedElement(root, "context-menu") );
		mEditInfo.setSupportsWrapInsert(XmlUtil.getTagBoolValue(root, "wrap-insert"));
		
		return mEditInfo;
	}
	
	
	private void parseDialogInfo(Element docElem) {
		NodeList diList = docElem.getElementsByTagName("dialog-info");
		int count = diList.getLength();
		
		for (int i = 0; i < count; i++) {
			Element diElem = (Element)diList.item(i);
			TagEditInfo.DialogInfo di = new TagEditInfo.DialogInfo();
			
			List fieldGroups = parseFieldGroups(diElem);
			di.setFieldGroups(fieldGroups);
			
			// A missing kind or insert-modify puts one shared DialogInfo in both slots. A later
			// dialog-info overrides earlier ones for the slots it sets, so insert-modify followed
			// by modify leaves insert with the first and modify with the second. Any other kind
			// reaches the modify branch; the assert checks it only when assertions are enabled.
			String kind = XmlUtil.getElemAttrValue(diElem, "kind");
			if (kind == null || kind.equals("insert-modify")) {
				mEditInfo.setInsertDialogInfo(di);
				mEditInfo.setModifyDialogInfo(di);
			}
			else if (kind.equals("insert"))
				mEditInfo.setInsertDialogInfo(di);
			else { assert kind.equals("modify");
				mEditInfo.setModifyDialogInfo(di);
			}
		}
	}
	
	
	private List parseFieldGroups(Element diElem) {
		NodeList groupList = diElem.getElementsByTagName("field-group");
		int count = groupList.getLength();
		List l = new ArrayList(count);
		
		for (int i = 0; i < count; i++) {
			Element groupElem = (Element)groupList.item(i);
			TagEditInfo.FieldGroup group = new TagEditInfo.FieldGroup();
			group.setName(XmlUtil.getElemAttrValue(groupElem, "name"));
			
			// A custom group keeps only its name and custom flag; no border, title, radio setting
			// or fields are read.
			if (XmlUtil.getElemBoolAttrValue(groupElem, "is-custom")) {
				group.setCustom(true);
				// other information is not used
			}
			else {
				boolean borderless
					= XmlUtil.getElemBoolAttrValue(groupElem, "borderless");
				group.setBorderless(borderless);
				
				// Only bordered groups get a title: a key attribute selects bundle text for the
				// group element itself, and if that yields null the label child element is used
				// instead.
				if (!borderless) {
					// get the title from a resource bundle or from the label
					// element
					String title = null;
					// label defined in a resource bundle?
					if (XmlUtil.getElemAttrValue(groupElem, "key") != null)
						title = MetaDataUtil.getRsrcText(groupElem,
														 mDefaultBundle,
														 mOwnerPluginLoader);
					if (title == null) {
						Element labelElem
							= XmlUtil.getFirstNamedElement(groupElem, "label");
						title = MetaDataUtil.getRsrcText(labelElem,
														 mDefaultBundle,
														 mOwnerPluginLoader);
					}
					
					group.setTitle(title);
				}
				
				// Either flag makes a radio group, which decides below whether each field reads
				// is-radio.
				group.setRadioGroup
					(XmlUtil.getElemBoolAttrValue(groupElem, "is-radio-group")
					 || XmlUtil.getElemBoolAttrValue(groupElem, "exactlyOne"));
				List fields = parseFields(groupElem, group.isRadioGroup());
				group.setFields(fields);
			}
			
			l.add(group);
		}
		
		return l;
	}
	
	
	private List parseFields(Element groupElem, boolean isRadioGroup) {
		NodeList fieldList = groupElem.getElementsByTagName("field");
		int count = fieldList.getLength();
		List l = new ArrayList(count);
		
		for (int i = 0; i < count; i++) {
			Element fieldElem = (Element)fieldList.item(i);
			String name = XmlUtil.getElemAttrValue(fieldElem, "name");
			boolean isCustom = XmlUtil.getElemBoolAttrValue(fieldElem,
															"is-custom");
			
			TagEditInfo.Field field = new TagEditInfo.Field(name, isCustom);
			
			String displayName
				= MetaDataUtil
					.getRsrcText
						(XmlUtil.getFirstNamedElement(fieldElem,
													  "display-name"),
						 mDefaultBundle, mOwnerPluginLoader);
			field.setDisplayName(displayName);
			field.setEditorClassName
						(XmlUtil.getTagText(fieldElem, "attr-editor-class") );
			field.setEditorClassPlugin(mOwnerPlugin);
			
			Element initialValueElem
				= XmlUtil.getFirstNamedElement(fieldElem, "initial-value");
			// setInitialValue is only called when an initial-value element exists.
			if (initialValueElem != null) {
				String initialValue
					= MetaDataUtil
						.getRsrcText(initialValueElem, mDefaultBundle,
									 mOwnerPluginLoader);
				field.setInitialValue(initialValue);
			}
			field.setDefaultValue(XmlUtil.getTagText(fieldElem, "default-value"));
			
			if (isCustom) {
				String customType
					= XmlUtil.getTagText(fieldElem, "custom-type");
				// A custom field whose custom-type text comes back null gets java.lang.String as
				// its type.
				if (customType == null)
					customType = String.class.getName();
				field.setCustomType(customType);
			}
			
			field.setRenderingType
						(XmlUtil.getTagText(fieldElem,
											"rendering-type"));
			parseBindInfo(fieldElem, field);
			
			// is-radio defaults to true, so in a radio group each field is a radio unless it says
			// otherwise; outside radio groups setRadio is never called.
			if (isRadioGroup)
				field.setRadio(XmlUtil.getElemBoolAttrValue(fieldElem,
															"is-radio", true));
			
			l.add(field);
		}
		
		return l;
	}
	
	
	/**
	 * A field without bind-info gets no BindInfo; target-kind goes to the constructor, the other
	 * two through setters.
	 */
	private static void parseBindInfo(Element fieldElem, TagEditInfo.Field field) {
		Element bindElem
			= XmlUtil.getFirstNamedElement(fieldElem, "bind-info");
		if (bindElem == null)
			return;
		
		TagEditInfo.BindInfo bi
			= new TagEditInfo.BindInfo(XmlUtil.getElemAttrValue(bindElem, "target-kind"));
		bi.setSourceKind(XmlUtil.getElemAttrValue(bindElem, "source-kind"));
		bi.setValRefFilter(XmlUtil.getElemAttrValue(bindElem, "valref-filter"));
		field.setBindInfo(bi);
	}
	
	
	private void parseContextMenu(Element contextMenuElem) {
		// Without a context-menu element neither the menu items nor the new-tag filter are set.
		if (contextMenuElem == null)
			return;
		
		// Only direct children are walked, unlike the descendant searches above. Text and comment
		// nodes are skipped. Every element child adds one item in document order, with one of
		// action id, submenu id or actions URL set, or none of them for other element names.
		NodeList menuChildren = contextMenuElem.getChildNodes();
		int childCount = menuChildren.getLength();
		List menuItems = new ArrayList(childCount);
		for (int j = 0; j < childCount; j++) {
			Node childNode = menuChildren.item(j);
			if (childNode.getNodeType() != Node.ELEMENT_NODE) 
				continue;
			
			Element childElem = (Element)childNode;
			String childName = childNode.getNodeName();
			TagEditInfo.ContextMenuItem menuItem = new TagEditInfo.ContextMenuItem();
			if (childName.equals("action-id"))
				menuItem.setActionId(XmlUtil.getTagText(childElem));
			else if (childName.equals("submenu-id"))
				menuItem.setSubMenuId(XmlUtil.getTagText(childElem));
			else if (childName.equals("actions-uri")) {
				String actionsUri = XmlUtil.getTagText(childElem);
				// A relative actions-uri is resolved against the metadata document's own URL.
				menuItem.setActionsUrl(UrlUtil.resolveUri(mUrl, actionsUri));
			}
			
			menuItems.add(menuItem);
		}
		
		mEditInfo.setContextMenuItems(menuItems);
		
		// The filter text is split on commas into a list; without the element the filter stays
		// unset.
		String newTagFilter
			= XmlUtil.getTagText(contextMenuElem, "new-tag-filter");
		if (newTagFilter != null)
			mEditInfo
				.setContextMenuNewTagFilter
					(StringUtil.strToList(newTagFilter, ',', true));
	}
	
	// fields
	
	private URL mUrl;
	
	/**
	 * Created anew by each getTagEditInfo call and filled in by the parse methods.
	 */
	private TagEditInfo mEditInfo;
	
	/** The bundle used if resources have just a key and no bundle is specified. */
	private String mDefaultBundle;
	
	/** The plugin containing this tag definition. */
	 private String mOwnerPlugin;
	 private ClassLoader mOwnerPluginLoader;
	
	/// returns the name of the plugin containing this tag definition
	public String getMOwnerPlugin() {
		return mOwnerPlugin;
	}
	/// returns the classloader for the plugin containing this tag definition
	public ClassLoader getMOwnerPluginLoader() {
		return mOwnerPluginLoader;
	}


}
