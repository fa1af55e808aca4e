/*
 * Reads a tag-library extra-info XML file and merges its settings into an existing TagLibrary:
 * library-wide values first, then global attribute groups and global attributes, then each listed
 * tag and its own attributes. loadExtraInfo is the entry point. It first resolves the owning
 * plugin and class loader, which the resource-text lookups and class-name setters used afterwards
 * depend on, so no parse helper may run before it. An inherit-tlei entry makes a fresh loader fill
 * the same library from the referenced file before this file's own values are applied. Tag entries
 * can inherit from another tag, possibly in a library found through the Document, or register a
 * cloned variation. The reusable helpers make equal strings and lists share one instance.
 */
package com.m7.wide.mldoc.internal;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.MetaDataUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagFinder;
import com.m7.wide.mldoc.TagFormat;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.DateValueRefOutElem;
import com.m7.wide.mldoc.elemkit.NumValueRefOutElem;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.mldoc.elemkit.TagLibElem;
import com.m7.wide.mldoc.elemkit.ValueRefOutElem;
import com.m7.wide.webapp.VariableMetaData;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each loader fills one TagLibrary from one file; inherited files get their own loader, so plugin,
 * class loader, default bundle and the reusable maps are never shared between files.
 */
public class TagLibExtraInfoLoader
{

  /**
   * Only keeps the library and document; the owner plugin, class loader and default bundle stay
   * unset until loadExtraInfo runs.
   */
  public TagLibExtraInfoLoader(TagLibrary tagLib, Document document)
  {
    mTagLib = tagLib;
    mDocument = document;
  }


  /**
   * Missing files are not an error: the call then returns without touching the library, though the
   * owner plugin and loader fields have already been set. Any other read or parse IO failure
   * surfaces as ConfigException, as can a failure in an inherited file.
   */
  public void loadExtraInfo(URL eiUrl)
    throws ConfigException
  {
    mOwnerPlugin = WideEnv.getEnv().determinePlugin(eiUrl);
    mOwnerLoader = WebAppPluginMetaData.getWebAppPluginClassLoader(mOwnerPlugin);

    // Without this fallback every getRsrcText call below would get a null loader for files whose
    // plugin has no web-app class loader.
    if ( mOwnerLoader == null ) {
      // no plugin class loader, fall back to this class's loader
      mOwnerLoader = getClass().getClassLoader();
    }
    
    // A null root means the file does not exist (see getRootNode), so there is nothing to merge.
    Element rootNode = getRootNode(eiUrl);
    if ( rootNode == null ) {
      return;
    }

    // default bundle
    mDefaultBundle = XmlUtil.getTagText(rootNode, "default-bundle");
    
    // inherit other tlei file
    String inheritedTleiUri = XmlUtil.getTagText(rootNode, "inherit-tlei");
    // The inherited file is fully loaded into the same library before this file's unique-id,
    // properties and other entries are applied, so those are set after the inherited ones.
    if ( inheritedTleiUri != null ) {
      inheritTlei(inheritedTleiUri, eiUrl);
    }
    
    // unique-id
    String uniqueId = XmlUtil.getTagText(rootNode, "unique-id");
    // This and the following library settings are only applied when their element is present, so
    // an absent element leaves whatever an inherited file or the library already holds.
    if ( uniqueId != null ) {
      mTagLib.setUniqueId(uniqueId);
    }

    // properties
    parseProperties(rootNode);

    // css-uri
    String cssUri = XmlUtil.getTagText(rootNode, "css-uri");
    if ( cssUri != null ) {
      mTagLib.setCssUri(cssUri);
    }
    
    // default prefix
    String defaultPrefix = XmlUtil.getTagText(rootNode, "default-prefix");
    if ( defaultPrefix != null ) {
      mTagLib.setDefaultPrefix(defaultPrefix);
    }
    
    // default tag icon
    String defaultTagIcon = XmlUtil.getTagText(rootNode, "default-tag-icon");
    if ( defaultTagIcon != null ) {
      mTagLib.setDefaultTagIconUri(defaultTagIcon);
    }
    
    // taglib icon
    String tagLibIcon = XmlUtil.getTagText(rootNode, "taglib-icon");
    if ( tagLibIcon != null ) {
      mTagLib.setTagLibIconUri(tagLibIcon);
    }

    // display name
    String displayName =
      MetaDataUtil.getRsrcText(XmlUtil.getFirstNamedElement(rootNode, "display-name"), mDefaultBundle, mOwnerLoader);
    // getRsrcText resolves the element's text through the default bundle with the owner plugin's
    // class loader, so the bundle must be read before this point.
    if ( displayName != null ) {
      mTagLib.setDisplayName(displayName);
    }

    // description
    String description =
      MetaDataUtil.getRsrcText(XmlUtil.getFirstNamedElement(rootNode,"description"), mDefaultBundle, mOwnerLoader);
    if ( description != null ) {
      mTagLib.setDescription(description);
    }

    // default-palette-visible
    if ( XmlUtil.getTagText(rootNode, "default-palette-visible") != null ) {
      // The presence check above keeps an absent element from forcing the default of true onto a
      // value set elsewhere.
      mTagLib.setDefaultPaletteVisible(XmlUtil.getTagBoolValue(rootNode, "default-palette-visible", true));
    }

    // global-attr-groups
    NodeList groupNodeList = rootNode.getElementsByTagName("global-attr-group");
    // parseGroups returns null for no groups, so an empty file does not replace groups already
    // set.
    List globalGroups = parseGroups(groupNodeList);
    if ( globalGroups != null ) {
      mTagLib.setGlobalAttrGroups(globalGroups);
    }

    // global attributes
    NodeList attrList = rootNode.getElementsByTagName("global-attribute");
    // Global attributes are applied to every tag already in the library before the per-tag loop,
    // so a tag's own attribute entry processed later is applied on top of them.
    parseGlobalAttrExtraInfo(attrList);

    // tags
    NodeList tagList = rootNode.getElementsByTagName("tag");

    int countTags =  tagList.getLength();
    // Tags are processed in document order; a later entry for the same tag name is applied after
    // an earlier one.
    for ( int tagIndex = 0; tagIndex < countTags; tagIndex++ ) {

      Element tagElem = (Element) tagList.item(tagIndex);
      TagDefinition td = parseTagExtraInfo(tagElem);
      // Null means the tag is unknown to the library or its inherit entry failed validation in a
      // way that left no definition, so its attributes are skipped too.
      if ( td == null ) {
        continue;
      }
      // tag attributes
      NodeList tagAttrList = tagElem.getElementsByTagName("attribute");
      // getElementsByTagName searches all descendants of the tag element, so any element named
      // attribute nested under it is processed; global-attribute elements have a different name
      // and are not matched.
      parseAttrExtraInfo(tagAttrList, td);
      
    } // end for

    // record the standard element types of each tag
    setTagTypes();

  }

  /**
   * Reads only the unique-id element, without loading anything into a library or following
   * inherit-tlei; returns null when the file is missing or has no such element.
   */
  public static String getTagLibUniqueId(URL eiUrl)
    throws ConfigException
  {
    String uniqueId;
    
    Element rootNode = getRootNode(eiUrl);
    if ( rootNode == null ) {
      uniqueId = null;
    } else {
      uniqueId = XmlUtil.getTagText(rootNode, "unique-id");
    }
    return uniqueId;
  }

  /**
   * Parses the whole file and returns its root element, mapping a missing file to null.
   */
  private static Element getRootNode(URL eiUrl)
    throws ConfigException
  {
    Element rootNode;  
    try {
      rootNode = XmlUtil.parse(eiUrl);
    } catch (IOException ex) {
      // FileNotFoundException is the only IO failure treated as absence; every other IOException
      // is wrapped in ConfigException for the caller.
      if (ex instanceof FileNotFoundException) {
        // ignore if file not found
        return null;
      }
      throw new ConfigException(ex);
    }
    return rootNode;
  }


  /**
   * The inherited URI is resolved relative to the inheriting file's URL, so a plain file name
   * refers to a sibling of that file.
   */
  private void inheritTlei(String inheritedUri, URL inheritingUrl)
    throws ConfigException
  {
    URL inheritedUrl = UrlUtil.resolveUri(inheritingUrl, inheritedUri);
    assert inheritedUrl != null;
    // With assertions disabled an unresolvable URI is silently ignored here.
    if ( inheritedUrl == null ) {
      return;
    }
    TagLibExtraInfoLoader loader = new TagLibExtraInfoLoader(mTagLib, mDocument);
    loader.loadExtraInfo(inheritedUrl);

    // The URL is recorded only after loading returned normally; a ConfigException from the
    // inherited file propagates before this line.
    mTagLib.addInheritedUrl(inheritedUrl);
  }

  /**
   * Collects every property element's name and value into one map and hands it to the library in a
   * single call; with no property elements the library's properties are left alone. Duplicate
   * names keep the last value.
   */
  private void parseProperties(Element rootNode)
  {
    NodeList nodeList = rootNode.getElementsByTagName("property");

    int count = nodeList.getLength();
    if ( count == 0 ) {
      return;
    }  
    Element propElem;
    // Sized to the element count since each element adds at most one entry.
    Map props = new HashMap(count);
    
    for ( int i = 0; i < count; i++ ) {
      propElem = (Element) nodeList.item(i);
      String name = XmlUtil.getElemAttrValue(propElem, "name");
      String value = XmlUtil.getElemAttrValue(propElem, "value");
      assert name != null && value != null;
      
      props.put(name, value);
    }
    
    mTagLib.setProperties(props);
  }
  
  /**
   * @return null if nodeList is empty
   */
  private List parseGroups(NodeList groupNodeList)
  {
    // Builds one AttributeGroup per global-attr-group element: the group name comes from the
    // element's resource text and the member attribute names from its text split on commas.
    int countGroups = groupNodeList.getLength();
    if ( countGroups == 0 ) {
      return null;
    }  
    ArrayList groups = new ArrayList(countGroups);

    for ( int groupIndex = 0; groupIndex < countGroups; groupIndex++ ) {

      Element groupElem = (Element) groupNodeList.item(groupIndex);

      String groupName = MetaDataUtil.getRsrcText(groupElem, mDefaultBundle, mOwnerLoader);
      
      String attrNamesStr = XmlUtil.getTagText(groupElem);
      List attrNames = StringUtil.strToList(attrNamesStr, ',', true);
      groups.add(new TagAttribute.AttributeGroup(groupName, attrNames));

      
    } // end for
    
    // The list is kept by the library, so spare capacity is dropped.
    groups.trimToSize();
    return groups;
  }

  /**
   * Returns the definition that the rest of the file's data for this tag should go into, which may
   * be a replacement created by inheritance or a newly added variation clone rather than the
   * library's original entry.
   */
  private TagDefinition parseTagExtraInfo(Element tagElem)
  {
    TagDefinition td = getTagDefinition(tagElem);
    if ( td == null ) {
      return null;
    }
    // element class
    String elemClassName = XmlUtil.getTagText(tagElem, "element-class");
    if ( elemClassName != null ) {
      // Class names are stored together with the owner plugin so they can later be loaded through
      // that plugin.
      td.setElementClassName(elemClassName, mOwnerPlugin);
    }

    // variation mapper class
    String variationMapperClassName = XmlUtil.getTagText(tagElem, "variation-mapper-class");
    if ( variationMapperClassName != null ) {
      td.setVariationMapperClassName(variationMapperClassName, mOwnerPlugin);
    }

    // element-params
    parseElementParams(tagElem, td);

    // variables
    parseVariables(tagElem, td);

    // view class
    String viewClassName = XmlUtil.getTagText(tagElem, "view-class");
    if ( viewClassName != null ) {
      td.setViewClassName(viewClassName, mOwnerPlugin);
    }

    // small icon
    String iconUri = XmlUtil.getTagText(tagElem, "small-icon");
    if ( iconUri != null ) {
      td.setIconUri(iconUri);
    }
    
    Element renderingElem;
    
    // rendering-template
    renderingElem = XmlUtil.getFirstNamedElement(tagElem, "rendering-template");
    // Only one rendering source is used, in priority order: inline template text, then a template
    // URI resolved against the library, then a plain label.
    if ( renderingElem != null ) {
      td.setRenderingTemplate(XmlUtil.getTagText(renderingElem));
    } else {
      // rendering-template-uri
      renderingElem = XmlUtil.getFirstNamedElement(tagElem, "rendering-template-uri");
      if ( renderingElem != null ) {
        td.setRenderingTemplateUrl(mTagLib.resolveUri(XmlUtil.getTagText(renderingElem)));
      } else {
        // rendering-label
        String renderingLabel = XmlUtil.getTagText(tagElem, "rendering-label");
        if ( renderingLabel != null ) {
          td.setRenderingLabel(renderingLabel);
        }
      }
    } //end default rendering template
    
    // display name
    String displayName =
      MetaDataUtil.getRsrcText(XmlUtil.getFirstNamedElement(tagElem, "display-name"), mDefaultBundle, mOwnerLoader);
    if ( displayName != null ) {
      td.setDisplayName(displayName);
    }

    // description
    String description =
      MetaDataUtil.getRsrcText(XmlUtil.getFirstNamedElement(tagElem,"description"), mDefaultBundle, mOwnerLoader);
    if ( description != null ) {
      td.setDescription(description);
    }

    // palette-visible
    if ( XmlUtil.getTagText(tagElem, "palette-visible") != null ) {
      // The palette visibility is passed as an int, 1 for true and 0 for false; without the
      // element nothing is set.
      int vis = XmlUtil.getTagBoolValue(tagElem, "palette-visible")? 1 : 0;
      td.setPaletteVisible(vis);
    }

    // default-self-ended
    if ( XmlUtil.getTagText(tagElem, "default-self-ended") != null ) {
      td.setDefaultSelfEnded(XmlUtil.getTagBoolValue(tagElem, "default-self-ended"));
    }

    // no-rendering
    if ( XmlUtil.getTagText(tagElem, "no-rendering") != null ) {
      td.setNoRendering(XmlUtil.getTagBoolValue(tagElem, "no-rendering"));
    }

    // attr-order
    String attrOrderStr = XmlUtil.getTagText(tagElem, "attr-order");
    if ( attrOrderStr != null ) {
      // The parsed list goes through reusable, so tags with identical attr-order text share one
      // list instance.
      td.setAttrOrder(reusable(StringUtil.strToList(attrOrderStr, ',', true)));
    }
    
    // edit info xml uri
    String editInfoUri = XmlUtil.getTagText(tagElem, "tag-edit-uri");
    if ( editInfoUri != null ) {
      // Resolved through the library's resolveUri, not against this file's URL.
      td.setEditInfoUrl(mTagLib.resolveUri(editInfoUri));
    }

    // help id
    String helpId = XmlUtil.getTagText(tagElem, "help-id");
    if ( helpId != null ) {
      td.setHelpId(helpId);
    }
    
    // category
    parseTagCategory(tagElem, td);

    // format
    parseTagFormat(tagElem, td);
      
    return td;
  }

  /**
   * Looks the tag up by its name attribute and decides which definition to fill: the original, a
   * new one built by inheritance that replaces it in the library, or a clone added as a variation.
   */
  private TagDefinition getTagDefinition(Element tagElem)
  {
    String tagName = XmlUtil.getElemAttrValue(tagElem, "name");
    TagDefinition td = mTagLib.getTagDefinition(tagName);
    if ( td == null ) {
      // tlei file requests info on a tag that does not exist
      return null;
    }

    // inherit
    Element inheritElem = XmlUtil.getFirstNamedElement(tagElem, "inherit");
    String variationName = XmlUtil.getElemAttrValue(tagElem, "variation-name");
    
    if ( inheritElem != null ) {
      
      // With assertions disabled, an entry that has both inherit and variation-name is treated as
      // an inheritance only.
      assert variationName == null; // cannot inherit and be a variation at the same time

      // need to inherit info from inherited tag
      TagDefinition inheritedTd = getInheritedTagDefinition(inheritElem, tagName);
      if ( inheritedTd != null ) {
        // inherit returns a new definition; replaceTag swaps it into the library so lookups by
        // name find the merged result.
        TagDefinition newTd = td.inherit(inheritedTd);
        mTagLib.replaceTag(td, newTd);
        td = newTd;
      }
    } else if ( variationName != null ) {
      // register a copy of the tag as a variation
      td = (TagDefinition) td.clone();
      td.setVariationMapperClassName(null, null);
      td.setVariationName(variationName);
      mTagLib.addTag(td);
    }
    return td;
  }

  /**
   * Finds the tag to inherit from: with a taglib-uid attribute it is looked up in the library the
   * Document associates with that uid, otherwise in this library. Each validation failure is
   * logged and yields null, and the caller then keeps the definition unchanged.
   */
  private TagDefinition getInheritedTagDefinition(Element inheritElem, String inheritingTagName)
  {
    String inheritedName = XmlUtil.getElemAttrValue(inheritElem, "tag-name");
    if ( inheritedName == null ) {
      LogMgr.getInfoLogger().error(
        "The 'inherit " +
        "' xml element for the tag '" +
        inheritingTagName + "' in the tlei file is invalid (missing '" +
        "tag-name" +
        "' attribute.");
      return null;
    }
      
    TagDefinition inheritedTd = null;
    
    String taglibUid = XmlUtil.getElemAttrValue(inheritElem, "taglib-uid");
    if ( taglibUid != null ) {
      // look up the tag in the taglib with that uid
      TagFinder.TagId tagId = TagFinder.getTagByTaglibUid(mDocument, taglibUid, inheritedName);
      if ( tagId == null ) {
        LogMgr.getInfoLogger().error(
          "The 'inherit " +
          "' xml element for the tag '" +
          inheritingTagName + "' in the tlei file is invalid (wrong '" +
          "taglib-uid" +
          "' value.");
        return null;
      }

      try {
        TagLibrary inheritedTagLib = TagLibrary.getTagLibrary(tagId.mTagLibUrl, mDocument);
        inheritedTd = inheritedTagLib.getTagDefinition(inheritedName);

        // The other library's URL is recorded as soon as that library loads, before the tag name
        // found in it is checked for null.
        mTagLib.addInheritedUrl(tagId.mTagLibUrl);
        
      } catch (ConfigException ex) {
        // A failure to load the other library is logged rather than thrown, so the rest of the
        // file is still processed.
        LogMgr.getUnhandledExceptionLogger().error(
          "TagLibExtraInfoLoader.getInheritedTagDefinition", ex);
        return null;
      }
    } else {
      inheritedTd = mTagLib.getTagDefinition(inheritedName);
    }
      
    if ( inheritedTd == null ) {
      LogMgr.getInfoLogger().error(
        "The 'inherit " +
        "' xml element for the tag '" +
        inheritingTagName + "' in the tlei file is invalid (wrong '" +
        "tag-name" +
        "' value.");
      return null;
    }
      

    return inheritedTd;
  }


  /**
   * Same pattern as parseProperties but per tag: element-param pairs form one map, later
   * duplicates win, and with none the definition's params are left alone.
   */
  private void parseElementParams(Element tagElem, TagDefinition td)
  {
    NodeList nodeList = tagElem.getElementsByTagName("element-param");

    int count = nodeList.getLength();
    if ( count == 0 ) {
      return;
    }  
    Element paramElem;
    Map params = new HashMap(count);
    
    for ( int i = 0; i < count; i++ ) {
      paramElem = (Element) nodeList.item(i);
      String name = XmlUtil.getElemAttrValue(paramElem, "name");
      String value = XmlUtil.getElemAttrValue(paramElem, "value");
      assert name != null && value != null;
      
      params.put(name, value);
    }
    
    td.setElementParams(params);
  }
  
  /**
   * Builds one VariableMetaData per variable element, in document order, and replaces the tag's
   * variable list only when at least one is present.
   */
  private void parseVariables(Element tagElem, TagDefinition td)
  {
    NodeList nodeList = tagElem.getElementsByTagName("variable");

    int count = nodeList.getLength();
    if ( count == 0 ) {
      return;
    }  
    Element varElem;
    List vmdList = new ArrayList(count);
    
    for ( int i = 0; i < count; i++ ) {
      varElem = (Element) nodeList.item(i);

      VariableMetaData vmd = new VariableMetaData();
      
      // name-given
      vmd.setNameGiven(XmlUtil.getTagText(varElem, "name-given"));

      // name-from-attribute
      vmd.setNameFromAttribute(XmlUtil.getTagText(varElem, "name-from-attribute"));

      // either name-given or name-from-attribute must be specified
      assert vmd.getNameGiven() != null || vmd.getNameFromAttribute() != null;

      // type-from-attribute
      vmd.setTypeFromAttribute(XmlUtil.getTagText(varElem, "type-from-attribute"));

      // variable-type
      vmd.setVariableTypeName(reusable(XmlUtil.getTagText(varElem, "variable-type")));
      
      // scope-given
      vmd.setScopeGiven(reusable(XmlUtil.getTagText(varElem, "scope-given")));

      // scope-from-attribute
      vmd.setScopeFromAttribute(XmlUtil.getTagText(varElem, "scope-from-attribute"));

      // declare
      vmd.setDeclare(XmlUtil.getTagBoolValue(varElem, "declare"));
    
      // description
      String description =
        MetaDataUtil.getRsrcText(XmlUtil.getFirstNamedElement(varElem,"description"), mDefaultBundle, mOwnerLoader);
      // Unlike the other optional values, the description is set even when null.
      vmd.setDescription(description);
      
      vmdList.add(vmd);
    }
    
    td.setVariablesMetaData(vmdList);
  }

  // this method only sets the category if one is given in the tlei file
  private void parseTagCategory(Element tagElem, TagDefinition td)
  {
    // The comparison is exact and case-sensitive: inline gives 2, block 3, container 1, and any
    // other value gives 4, the assertion only checking that it was text.
    String catStr = XmlUtil.getTagText(tagElem, "category");
    if ( catStr == null ) {
      return;
    }
    int category;
    if ( catStr.equals("inline") ) {
      category = 2;
    } else if ( catStr.equals("block") ) {
      category = 3;
    } else if ( catStr.equals("container") ) {
      category = 1;
    } else {
      assert catStr.equals("text");
      category = 4;
    }
    td.setCategory(category);
  }
  
  // this method only sets the format if one is given in the tlei file
  private void parseTagFormat(Element tagElem, TagDefinition td)
  {
    // Both attributes are required; the values produced are powers of two, line-break values in 1
    // to 8 and content values in 16 to 64, so the two ranges never overlap. For example line-break
    // before-after with content-format wrap yields TagFormat(2, 64).
    Element formatElem = XmlUtil.getFirstNamedElement(tagElem, "format");
    if ( formatElem == null ) {
      return;
    }

    String lineBreakStr = XmlUtil.getElemAttrValue(formatElem, "line-break");
    String contentFormatStr = XmlUtil.getElemAttrValue(formatElem, "content-format");

    assert lineBreakStr != null && contentFormatStr != null;
    // With assertions disabled, a format element missing either attribute leaves the tag's format
    // unchanged.
    if ( lineBreakStr == null || contentFormatStr == null ) {
      return;
    }
    
    int lineBreak;
    if ( lineBreakStr.equals("none") ) {
      lineBreak = 1;
    } else if ( lineBreakStr.equals("before-after") ) {
      lineBreak = 2;
    } else if ( lineBreakStr.equals("before-inside-after") ) {
      lineBreak = 4;
    } else {
      assert lineBreakStr.equals("after");
      lineBreak = 8;
    }

    int contentFormat;
    if ( contentFormatStr.equals("none") ) {
      contentFormat = 16;
    } else if ( contentFormatStr.equals("wrap-indent") ) {
      contentFormat = 32;
    } else {
      assert contentFormatStr.equals("wrap");
      contentFormat = 64;
    }
      
    TagFormat tf = new TagFormat(lineBreak, contentFormat);
    td.setFormat(tf);
  }

  /**
   * Runs over every tag in the library, including ones this file never mentioned, and adds each
   * listed standard element class name that the tag's element class is assignable to; a class can
   * receive several names if it extends more than one of them.
   */
  private void setTagTypes()
  {
    Class[] stdClasses = {
      ResourceElem.class, NumValueRefOutElem.class, DateValueRefOutElem.class, ValueRefOutElem.class, TagLibElem.class};
    
    Collection tags = mTagLib.getTagDefinitions();
    Iterator iter = tags.iterator();
    while ( iter.hasNext() ) {
      TagDefinition td = (TagDefinition) iter.next();
      String elemClassName = td.getElementClassName();
      if ( elemClassName == null ) {
        // the tag does not have an associated element object
        continue;
      }

      try {
        // Classes are loaded through this file's owner plugin for every tag, whichever file set
        // the class name.
        Class cl = PluginAwareClassFinder.getClass(elemClassName, mOwnerPlugin);

        for ( int j = 0; j < stdClasses.length; j++ ) {
          if ( stdClasses[j].isAssignableFrom(cl) ) {
            td.addType(stdClasses[j].getName());
          }
        }
      } catch ( Throwable ex) {
        // Any load failure, including linkage errors, is logged and only skips that tag's types.
        LogMgr.getUnhandledExceptionLogger().error("could not load class:", ex);
      }
    }
  }
    
  
  /**
   * The tag collection is read once, so each global-attribute element is applied to every tag in
   * the library at this point, including inherited tags and variation clones added earlier.
   */
  private void parseGlobalAttrExtraInfo(NodeList attrList)
  {
    int count = attrList.getLength();
    if ( count == 0 ) {
      return;
    }  
    Collection tags = mTagLib.getTagDefinitions();

    for ( int i = 0; i < count; i++ ) {
      Element attrElem = (Element) attrList.item(i);
      parseAttrExtraInfo(attrElem, tags);
    }
  }

  /**
   * Wraps the single definition in a one-element list so the shared Collection-based overload can
   * be reused.
   */
  private void parseAttrExtraInfo(NodeList attrList, TagDefinition td)
  {
    int count = attrList.getLength();
    if ( count == 0 ) {
      return;
    }  
    List tagList = new ArrayList(1);
    tagList.add(td);

    for ( int i = 0; i < count; i++ ) {
      Element attrElem = (Element) attrList.item(i);
      parseAttrExtraInfo(attrElem, tagList);
    }
  }

  /**
   * Reads each optional setting of one attribute element once, then applies it to every tag in the
   * collection that has an attribute of that name; each setting is applied only when present, so
   * absent ones leave earlier values in place.
   */
  private void parseAttrExtraInfo(Element attrElem, Collection tags)
  {
    String attrName = XmlUtil.getElemAttrValue(attrElem, "name");
    String propName = reusable(XmlUtil.getTagText(attrElem, "css-property"));
    String valueType = reusable(XmlUtil.getTagText(attrElem, "value-type"));
    String subType = reusable(XmlUtil.getTagText(attrElem, "sub-type"));
    String subTypeVariation = reusable(XmlUtil.getTagText(attrElem, "sub-type-variation"));
    String editorClass = reusable(XmlUtil.getTagText(attrElem, "editor-class"));
    String editorClassPlugin = reusable(XmlUtil.getTagText(attrElem, "editor-class-plugin"));
    List enumList = null;
    boolean isLooseEnum = false;
    
    Element enumElem =
      XmlUtil.getFirstNamedElement(attrElem, "enumeration");

    if ( enumElem != null ) {
      String enumeration = XmlUtil.getTagText(enumElem);
      if ( enumeration != null ) {
        enumList = reusable(StringUtil.strToList(enumeration, ',', true));
        // The loose flag is only read when the enumeration has text, so an empty enumeration
        // element changes nothing.
        isLooseEnum = XmlUtil.getElemBoolAttrValue(enumElem, "loose");
      }
    }
    
    String displayName =
      MetaDataUtil.getRsrcText(XmlUtil.getFirstNamedElement(attrElem, "display-name"), mDefaultBundle, mOwnerLoader);

    String disallowEmptyStr = XmlUtil.getTagText(attrElem, "disallow-empty");
      
    Iterator iter = tags.iterator();
    
    while ( iter.hasNext() ) {
      TagDefinition td = (TagDefinition) iter.next();
      TagAttribute ta = td.getAttribute(attrName);
      // A tag without the named attribute is skipped, except for the name "@", for which the tag's
      // body-text attribute is created on demand.
      if ( ta == null ) {
        // "@" stands for the tag's body text
        if ( !attrName.equals("@") ) {
          continue;
        }
        ta = td.ensureBodyTextAttribute();
      }

      if ( propName != null ) {
        ta.setCssPropertyName(propName);
      }

      if ( valueType != null ) {
        ta.setValueType(valueType);
      }
        
      if ( subType != null ) {
        ta.setSubType(subType);
        // A sub-type variation is ignored unless a sub-type is given in the same element.
        if ( subTypeVariation != null ) {
          ta.setSubTypeVariation(subTypeVariation);
        } 
      }

      if ( editorClass != null ) {
        // A missing or blank editor-class-plugin means the editor class is loaded through the
        // plugin that owns this file.
        if ( editorClassPlugin == null || editorClassPlugin.trim().length() == 0 ) {
          ta.setEditorClassName(editorClass, mOwnerPlugin);
        } else {
          ta.setEditorClassName(editorClass, editorClassPlugin);
        }
        // Editor params are only read when an editor class is given, and are applied to each
        // matching tag.
        parseAttrEditorParams(attrElem, ta);
      }

      if ( enumList != null ) {
        ta.setEnumeration(enumList);
        if ( isLooseEnum ) {
          ta.setLooseEnumeration();
        }
      }

      if ( displayName != null ) {
        ta.setDisplayName(displayName);
      }

      if ( disallowEmptyStr != null ) {
        ta.setDisallowEmpty(XmlUtil.getTagBoolValue(attrElem, "disallow-empty"));
      }

    }

  }



  /**
   * Expects at most one editor-param; the attribute's editor param becomes true only when its
   * value is exactly true, any other or missing value gives false.
   */
  private void parseAttrEditorParams(Element attrElem, TagAttribute ta)
  {
    NodeList paramList = attrElem.getElementsByTagName("editor-param");

    int count = paramList.getLength();
    if ( count == 0 ) {
      return;
    }  

    assert count == 1;
    Element paramElem = (Element) paramList.item(0);

    String value = XmlUtil.getElemAttrValue(paramElem, "value");
    assert "true".equals(value) || "false".equals(value);

    ta.setEditorParam("true".equals(value));
  }
  

  /** returns a shared instance equal to the given string */
  private String reusable(String s)
  {
    // The first string seen becomes the shared instance; later equal strings return that one, e.g.
    // two attributes with value-type text share a single String object.
    if ( s == null ) {
      return s;
    }
    
    String rs = (String) mReusableStrMap.get(s);
    if ( rs == null) {
      mReusableStrMap.put(s, s);
      rs = s;
    }
    return rs;
  }
      
  /** returns a shared instance equal to the given list */
  private List reusable(List l)
  {
    if ( l == null ) {
      return l;
    }
    
    // Lists are looked up by equals and hashCode, so a list stored here must not be changed
    // afterwards or later lookups would no longer find it.
    List rl = (List) mReusableListMap.get(l);
    if ( rl == null) {
      mReusableListMap.put(l, l);
      rl = l;
    }
    return rl;
  }
      

  // _________________________________________________________________
  // data
  // _________________________________________________________________

  /** shared strings, keyed by themselves */
  private Map mReusableStrMap = new HashMap();

  /** shared lists, keyed by themselves */
  private Map mReusableListMap = new HashMap();
  

  /** the taglib that we are "filling up" */
  private TagLibrary mTagLib;

  /** plugin that owns the tlei file */
  private String mOwnerPlugin;

  /** class loader used to read resource texts */
  private ClassLoader mOwnerLoader = null;

  /** null only if there is none defined */
  private String mDefaultBundle;

  /** for taglib callback */
  private Document mDocument;
  
}
