package com.m7.wide.mldoc;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
*  Represents a markup tag definition.
*/

public class TagDefinition implements Cloneable, Serializable
{
  // ----------------------------------------------------------------------
  // CONSTRUCTORS
  // ----------------------------------------------------------------------

  /**
  *  Defines a new tag.
  */
  public TagDefinition(String tagName)
  {
    // A null name becomes an empty string, so isDirective and attribute lookups do not hit a null
    // name.
    if (tagName == null)
      tagName = "";

    // New definitions start out empty, so getCategory reports INLINE_CATEGORY even though the
    // stored category is CONTAINER_CATEGORY. They also use default palette visibility. The
    // no-argument constructor sets neither flag and leaves the category at 0.
    mFlags |= EMPTY_FLAG | DEFAULT_PALETTE_VIS_FLAG;
    mCategory = CONTAINER_CATEGORY;
    setName(tagName);
  }

  // Defines a new tag.
  public TagDefinition()
  {
  }

  // ----------------------------------------------------------------------
  // PUBLIC INTERFACE
  // ----------------------------------------------------------------------

  /**
  *  Gets the name of the tag.
  */
  public String getName()
  {
    return mName;
  }

  /**
   * Private, so the name is fixed after construction. Only inherit renames a clone.
   */
  private void setName(String tagName)
  {
    mName = tagName;
  }

  /**
  *  Gets the tag name variation used to distinguish a tag from another which is using the
  *  same element class and has the very same attributes, but is used in different ways.
  *
  *  @return the tag name variation or the tag name itself if no variation was defined.
  *  @see #setVariationName
  */
  public String getVariationName()
  {
    if (mVariationName != null)
      return mVariationName;
    return mName;
  }

  /**
  *  Sets the name variation.
  *
  *  @param name variation of the name, or null to remove the name variation
  *
  *  @see #getVariationName
  *  @see #getVariationMapper
  */
  public void setVariationName(String name)
  {
    mVariationName = name;
  }

  /**
  *  Gets the tag display name.
  */
  public String getDisplayName()
  {
    if (mDisplayName != null)
      return mDisplayName;
    return mName;
  }

  /**
  *  Sets the tag display name.
  */
  public void setDisplayName(String name)
  {
    mDisplayName = name;
  }

  /**
  *  Gets the list of {@link TagAttribute tag attributes} for the specified
  *  tag, or an empty list if tag has no attributes.
  */
  public List getAttributes()
  {
    return mAttributes != null ? mAttributes : Collections.EMPTY_LIST;
  }

  /**
  *  Adds an attribute definition to this tag definition.
  */
  public void addAttribute(TagAttribute attribute)
  {
    if (mAttributes == null)
      mAttributes = new ArrayList();

    mAttributes.add(attribute);

    if (mAttributesMap == null)
      mAttributesMap = new HashMap();

    // Attribute lookups are case-insensitive because of the lowercase key. If two attributes share
    // a name ignoring case, the list keeps both but the map keeps only the later one.
    mAttributesMap.put(attribute.getName().toLowerCase(), attribute);
  }

  /**
  *  Gets a list of {@link VariableMetaData} instances that define metadata for
  *  for the variables available on the document on which specified tag find its
  *  place.
  *
  *  @return the list of {@link VariableMetaData} instances, or an empty list
  *          if tag does not define metadata about variables available where
  *          tag is allowed to appear.
  *
  *  @see #setVariablesMetaData
  *  @see VariableMetaData
  */
  public List getVariablesMetaData()
  {
    return mVariablesMetaData != null ? mVariablesMetaData : Collections.EMPTY_LIST;
  }

  /**
  *  Sets metadata for the variables available on the document on which specified tag find its
  *  place.
  *
  *  @see #getVariablesMetaData
  *  @see VariableMetaData
  */
  public void setVariablesMetaData(List vmd)
  {
    mVariablesMetaData = vmd;
  }

  /**
  *  Reorders tag attribute. Attributes that have a certain name are moved
  *  at the beginning of the attribute list, attributes that do not appear in the
  *  list follow them.
  */
  public void setAttrOrder(List attrNames)
  {
    int countNames = attrNames.size();
    // An empty name list leaves the order untouched.
    if (countNames == 0)
      return;

    // With assertions disabled, a definition without attributes returns silently.
    assert mAttributes != null;
    if (mAttributes == null)
      return;

    List orderedList = new ArrayList(countNames);
    for (int i = 0;  i < countNames;  i++)
    {
      String attrName = (String)attrNames.get(i);
      int countAttr = mAttributes.size();
      // The search runs backwards, so when names repeat, the last matching attribute moves. Each
      // name moves at most one attribute, and names with no match are skipped.
      for (int j = countAttr - 1;  j >= 0;  j--)
      {
        TagAttribute ta = (TagAttribute)mAttributes.get(j);
        if (ta.getName().equalsIgnoreCase(attrName))
        {
          mAttributes.remove(j);
          orderedList.add(ta);
          break;
        }
      }
    }

    // Moved attributes go to the front in the order of attrNames. For example, [a, b, c] ordered
    // by [c, a] becomes [c, a, b]. The map needs no update because it holds the same objects.
    mAttributes.addAll(0, orderedList);
  }

  // Gets a tag attribute.
  public TagAttribute getAttribute(String attributeName)
  {
    if (mAttributesMap == null)
      return null;
    return (TagAttribute)mAttributesMap.get(attributeName.toLowerCase());
  }

  public TagAttribute getBodyTextAttribute()
  {
    return mBodyTextAttribute;
  }

  /**
   * Created lazily, named after the tag and flagged as body text. It is not added to the attribute
   * list or map, so getAttribute does not find it.
   */
  public TagAttribute ensureBodyTextAttribute()
  {
    if (mBodyTextAttribute == null)
    {
      mBodyTextAttribute = new TagAttribute(getName());
      mBodyTextAttribute.setBodyText();
    }
    return mBodyTextAttribute;
  }

  /**
  *  Checks if tag is an element that has no content.
  */
  public boolean isEmpty()
  {
    return (mFlags & EMPTY_FLAG) != 0;
  }

  /**
  *  Indicates whether tag is an element that has no content.
  */
  public void setEmpty(boolean isEmpty)
  {
    if (isEmpty)
      mFlags |= EMPTY_FLAG;
    else
      mFlags &= ~EMPTY_FLAG;
  }

  /**
   * Checks whether this definition allows arbitrary attributes, i.e. tag behaviour and structure depends
   * on attributes values at runtime.
   */
  public boolean hasDynaAttributes()
  {
    return (mFlags & HAS_DYNA_ATTR) != 0;
  }

  /**
   * Sets a flag stating that this definition allows arbitrary attributes, i.e. tag behaviour and structure depends
   * on attributes values at runtime.
   */
  public void setDynaAttributes(boolean b)
  {
    if (b)
      mFlags |= HAS_DYNA_ATTR;
    else
      mFlags &= ~HAS_DYNA_ATTR;
  }

  // Checks if tag is empty by default, but may not be empty.
  public boolean isDefaultSelfEnded()
  {
    return (mFlags & DEFAULT_SELF_ENDED) != 0;
  }

  // Indicates whether tag is empty by default, but may not be empty.
  public void setDefaultSelfEnded(boolean isSelfEnded)
  {
    if (isSelfEnded)
      mFlags |= DEFAULT_SELF_ENDED;
    else
      mFlags &= ~DEFAULT_SELF_ENDED;
  }

  /**
  *  Checks whether tag has no rendering on canvas.
  */
  public boolean isNoRendering()
  {
    return (mFlags & NO_RENDERING) != 0;
  }

  /**
  *  Sets the tag to be invisible on canvas.
  */
  public void setNoRendering(boolean noRendering)
  {
    if (noRendering)
      mFlags |= NO_RENDERING;
    else
      mFlags &= ~NO_RENDERING;
  }

  /**
  *   Checks whether this is a directive element.
  */
  public boolean isDirective()
  {
    return mName.startsWith(DIRECTIVE_NAME_PREFIX);
  }

  /**
  *  Gets the tag description.
  */
  public String getDescription()
  {
    return mDescription;
  }

  /**
  *  Sets the tag description.
  */
  public void setDescription(String desc)
  {
    mDescription = desc;
  }

  public int getCategory()
  {
    // An empty tag always reports the inline category, whatever category is stored.
    return isEmpty() ? INLINE_CATEGORY : mCategory;
  }

  public void setCategory(int category)
  {
    // Narrowed to a byte; the category constants 1 to 5 fit.
    mCategory = (byte)category;
  }

  public TagFormat getFormat()
  {
    // The format is computed from the stored category, not from getCategory, so the empty flag
    // does not affect it. Once cached it is kept: a later setCategory has no effect unless
    // setFormat(null) is called first.
    if (mFormat == null)
    {
      switch(mCategory)
      {
        case INLINE_CATEGORY:
          mFormat = INLINE_FORMAT;
          break;
        case CONTAINER_CATEGORY:
          mFormat = CONTAINER_FORMAT;
          break;
        case TEXT_CATEGORY:
          mFormat = TEXT_FORMAT;
          break;
        case BLOCK_CATEGORY:
          mFormat = BLOCK_FORMAT;
          break;
        case CUSTOM_CATEGORY:
          mFormat = CUSTOM_FORMAT;
          break;
        default:
          assert false;
      }
    }
    return mFormat;
  }

  public void setFormat(TagFormat format)
  {
    mFormat = format;
  }

  /**
  *  Sets the list of names of tags that may be nested in this tag.
  *  @param names list of names strings, empty list specifies that the tag
  *    does not nest any other tags, null specifies a that tag constraints on nested tags
  *    are defined elsewhere, e.g. defined by contextual constraints.
  */
  public void setNestedTagNames(List names)
  {
    // An empty list means nothing may be nested, while null means no constraint is defined here.
    // Empty lists are replaced by the shared immutable EMPTY_LIST.
    if (names != null && names.isEmpty())
      names = Collections.EMPTY_LIST;
    mNestedTagsNames = names;
    // Drops the cached lowercase set so hasNestedTag rebuilds it from the new names.
    mNestedTagsNamesSet = null;
  }

  /**
  *  Get the list of names of tags that may be nested in this tag.
  *  @return the list of names strings
  */
  public List getNestedTagNames()
  {
    return mNestedTagsNames;
  }

  /**
  *  Checks whether this tag has a constraint on nested tags.
  */
  public boolean hasNestedTags()
  {
    return mNestedTagsNames != null;
  }

  /**
  *  Checks whether parameter tag name is a nested tag's name constraint for this tag.
  */
  public boolean hasNestedTag(String tagName)
  {
    // Both null and empty lists answer false, so an "allows nothing" constraint and "no
    // constraint" look the same here.
    if (mNestedTagsNames == null || mNestedTagsNames.isEmpty())
      return false;

    // Built on first use and transient, so it is rebuilt lazily after deserialization. Names are
    // compared ignoring case.
    if (mNestedTagsNamesSet == null)
    {
      int count = mNestedTagsNames.size();
      mNestedTagsNamesSet = new HashSet(count);
      for (int i = 0;  i < count;  i++)
      {
        mNestedTagsNamesSet.add(((String)mNestedTagsNames.get(i)).toLowerCase());
      }
    }

    return mNestedTagsNamesSet.contains(tagName.toLowerCase());
  }

  /**
  *  Gets the fully qualified Java class name for the {@link com.m7.wide.mldoc.TagElement} element that
  *  can parse the tag.
  */
  public String getElementClassName()
  {
    return mElementClassName;
  }

  public String getElementClassNamePluginID()
  {
    return mElementClassNamePluginID;
  }

  /**
  *  Sets the fully qualified Java class name for the {@link com.m7.wide.mldoc.TagElement} instance that
  *  can parse the tag.
  *
  *  @param className fully qualified Java class name
  *  @param pluginID name of the plugin that provides the element class
  */
  public void setElementClassName(String className, String pluginID)
  {
    mElementClassName = className;
    mElementClassNamePluginID = pluginID;
  }

  /**
  *  Gets an instance of the variation mapper class for the tag.
  */
  public TagVariationMapper getVariationMapper()
  {
    // Instantiated once and cached. If loading fails, the error is logged, null is returned, and
    // the next call tries again.
    if (mVariationMapper == null && mVariationMapperClassName != null)
    {
      try
      {
        mVariationMapper = (TagVariationMapper)PluginAwareClassFinder.getClass(
            mVariationMapperClassName, mVariationMapperClassPluginID).newInstance();
      }
      catch (Exception ex)
      {
        LogMgr.getUnhandledExceptionLogger().error("TagDefinition.getVariationMapper", ex);
      }
      return mVariationMapper;
    }
    return mVariationMapper;
  }

  /**
  *  Sets the fully qualified class name of variation mapper class for the tag.
  *  Variation mapper allows to convert tag element instances with given attribute values
  *  into variations of this tag.
  */
  public void setVariationMapperClassName(String className, String pluginID)
  {
    mVariationMapperClassName = className;
    mVariationMapperClassPluginID = pluginID;
  }

  /**
  *  Gets the tag conversion parameters for its element, or an empty map if there are none.
  */
  public Map getElementParams()
  {
    if (mElementParams == null)
      return Collections.EMPTY_MAP;
    return mElementParams;
  }

  /**
  *  Sets or removes tag convertion parameters.
  *
  *  @param params map of parameter names to parameter values, or null to remove current parameters.
  */
  public void setElementParams(Map params)
  {
    // An empty map is stored as null, so getElementParams returns the shared EMPTY_MAP.
    if (params != null && params.isEmpty())
      params = null;

    mElementParams = params;
  }

  /**
  *  Gets the strings that represent the Java types that host tag information.
  */
  public String[] getTypes()
  {
    return mTypes;
  }

  /**
  *  Adds a string that represent a Java type that hosts tag information.
  */
  public void addType(String type)
  {
    // The array grows by one on each call. getTypes returns this same array, or null if no type
    // was added.
    if (mTypes == null)
    {
      mTypes = new String[] { type };
    }
    else
    {
      String[] newTypes = new String[mTypes.length + 1];
      System.arraycopy(mTypes, 0, newTypes, 0, mTypes.length);
      newTypes[mTypes.length] = type;
      mTypes = newTypes;
    }
  }

  /**
  *  Gets the fully qualified Java class name for the {@link com.m7.wide.host.view.TagElementView}
  *  instance that can display the tag.
  */
  public String getViewClassName()
  {
    return mViewClassName;
  }

  public String getViewClassPluginID()
  {
    return mViewClassPluginID;
  }

  /**
  *  Sets the fully qualified Java class name for the {@link com.m7.wide.host.view.TagElementView}
  *  instance that can display the tag.
  *
  *  @param className fully qualified Java class name for the view
  *  @param pluginID name of the plugin that provides the view class
  */
  public void setViewClassName(String className, String pluginID)
  {
    mViewClassName = className;
    mViewClassPluginID = pluginID;
  }

  /**
  *  Checks whether the tag can be added as a component of a canvas's palette,
  *  i.e. is to visible by the designer.
  */
  public boolean isPaletteVisible(boolean defaultVis)
  {
    // Three states: default (the caller's defaultVis decides), hidden, or visible.
    if ((mFlags & DEFAULT_PALETTE_VIS_FLAG) != 0)
      return defaultVis;

    return (mFlags & PALETTE_VIS_FLAG) != 0;
  }

  /**
  *  Defines whether the tag can be added as a component of a canvas's palette.
  */
  public void setPaletteVisible(int v)
  {
    // Negative means default visibility, 0 hides the tag, and any positive value shows it. For
    // example, setPaletteVisible(0) makes isPaletteVisible(true) return false.
    if (v < 0)
    {
      mFlags |= DEFAULT_PALETTE_VIS_FLAG;
    }
    else
    {
      mFlags &= ~DEFAULT_PALETTE_VIS_FLAG;
      if (v == 0)
        mFlags &= ~PALETTE_VIS_FLAG;
      else
        mFlags |= PALETTE_VIS_FLAG;
    }
  }

  /**
  *  Gets the URI of the icon associated with the tag definition.
  */
  public String getIconUri()
  {
    return mIconUri;
  }

  public void setIconUri(String uri)
  {
    mIconUri = uri;
  }

  /**
  *   Gets the tag rendering label, i.e. the text displayed for tag on
  *   a visual canvas.
  *   @return the label's text or null if the tag has a default label
  */
  public String getRenderingLabel()
  {
    // mRenderingStr holds a label, a template or a template URL, and the flags decide which.
    // Label: IS_RENDERING_LABEL is set. Template: neither flag is set. URL: only
    // IS_RENDERING_TEMPLATE_URI is set.
    if (mRenderingStr == null || (mFlags & IS_RENDERING_LABEL) == 0)
      return null;
    return mRenderingStr;
  }

  /**
  *   Defines the tag label, i.e. the text displayed for tag on a visual canvas.
  */
  public void setRenderingLabel(String labelTempl)
  {
    mRenderingStr = labelTempl;
    // The URI flag is left as it was. With both flags set, only getRenderingLabel returns the
    // string.
    mFlags |= IS_RENDERING_LABEL;
  }

  /**
  *   Gets the tag rendering template, which is the template for dynamically build
  *   label for the tag on a visual canvas.
  */
  public String getRenderingTemplate()
  {
    if (mRenderingStr == null || (mFlags & (IS_RENDERING_LABEL | IS_RENDERING_TEMPLATE_URI)) != 0)
      return null;
    return mRenderingStr;
  }

  /**
  *   Defines the tag template for dynamically build tag label on a visual canvas.
  */
  public void setRenderingTemplate(String templ)
  {
    mRenderingStr = templ;
    mFlags &= ~(IS_RENDERING_LABEL | IS_RENDERING_TEMPLATE_URI);
  }

  /**
  *   Gets the tag rendering template, which is an URL from which it is possible
  *   to load template for dynamically build label for the tag on a visual canvas.
  */
  public URL getRenderingTemplateUrl()
  {
    // The masked flags must equal exactly the URI bit. For example, a value of 0x0018 (label plus
    // URI) yields null.
    if (mRenderingStr == null || (mFlags & (IS_RENDERING_LABEL | IS_RENDERING_TEMPLATE_URI)) != IS_RENDERING_TEMPLATE_URI)
      return null;

    try
    {
      return new URL(mRenderingStr);
    }
    catch (MalformedURLException e)
    {
      LogMgr.getUnhandledExceptionLogger().error("TagDefinition.getRenderingTemplateUrl", e);
    }
    return null;
  }

  /**
  *   Defines the tag template for dynamically build tag label on a visual canvas.
  */
  public void setRenderingTemplateUrl(URL url)
  {
    // Stored in external string form and parsed again on every get. A null URL clears the string
    // but still sets the URI flag.
    mRenderingStr = url != null ? url.toExternalForm() : null;
    mFlags &= ~IS_RENDERING_LABEL;
    mFlags |= IS_RENDERING_TEMPLATE_URI;
  }

  /**
  *   Checks whether tag definition is associated with a rendering template.
  */
  public boolean hasRenderingTemplate()
  {
    // True for both a template string and a template URL, but not for a label.
    return mRenderingStr != null && (mFlags & IS_RENDERING_LABEL) == 0;
  }

  /**
  *  Gets the URL where section that defines the tag is located.
  */
  public URL getEditInfoUrl()
  {
    if (mEditInfoUrl != null)
    {
      try
      {
        return new URL(mEditInfoUrl);
      }
      catch (MalformedURLException e)
      {
        LogMgr.getUnhandledExceptionLogger().error("TagDefinition.getEditInfoUrl", e);
      }
    }
    return null;
  }

  public void setEditInfoUrl(URL url)
  {
    // Stored as a string and parsed again on each call to getEditInfoUrl; a malformed value is
    // logged and yields null.
    mEditInfoUrl = url != null ? url.toExternalForm() : null;
  }

  /**
  *   Gets the name of the help entry that is associated with this tag definition.
  */
  public String getHelpId()
  {
    return mHelpId;
  }

  /**
  *   Defines the name of the help entry that is associated with this tag definition.
  */
  public void setHelpId(String helpId)
  {
    mHelpId = helpId;
  }

  /**
  *   Creates a clone of this object with its own attribute list and map.
  */
  public Object clone()
  {
    try
    {
      // Only the attribute list and map are copied. The TagAttribute objects, nested-name list and
      // its cached set, types array, element params, body-text attribute and variation mapper are
      // all shared with the original.
      TagDefinition cloned = (TagDefinition)super.clone();
      if (mAttributes != null)
        cloned.mAttributes = new ArrayList(mAttributes);
      if (mAttributesMap != null)
        cloned.mAttributesMap = new HashMap(mAttributesMap);
      return cloned;
    }
    catch (CloneNotSupportedException ex)
    {
      return null;
    }
  }

  /**
  *  Creates a tag definition that inherits all the facets of specified one and
  *  adds the attributes of the current definition that it does not have.
  */
  public TagDefinition inherit(TagDefinition inheritedTd)
  {
    // The result has every facet of inheritedTd except the name. Attributes of this definition are
    // added only when no attribute of the same name exists, ignoring case. For example, inheriting
    // [id, style] into this definition's [ID, title] gives [id, style, title]. Added attributes
    // are the same objects, not copies.
    TagDefinition result = (TagDefinition)inheritedTd.clone();
    result.setName(mName);

    // merge the attribute sets
    List attributes = getAttributes();
    int count = attributes.size();
    for (int i = 0;  i < count;  i++)
    {
      TagAttribute ta = (TagAttribute)attributes.get(i);
      if (result.getAttribute(ta.getName()) == null)
      {
        result.addAttribute(ta);
      }
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////
  //  PRIVATE METHODS
  /////////////////////////////////////////////////////////////////

  // rebuilds the transient attribute map after deserialization
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // The attribute map is transient, so it is rebuilt here with the same lowercase keys as
    // addAttribute. The nested-name set and variation mapper are rebuilt lazily on first use
    // instead.
    in.defaultReadObject();
    if (mAttributes == null)
      return;

    int countAttr = mAttributes.size();
    mAttributesMap = new HashMap(countAttr);
    for (int i = 0;  i < countAttr;  i++)
    {
      TagAttribute ta = (TagAttribute)mAttributes.get(i);
      mAttributesMap.put(ta.getName().toLowerCase(), ta);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /////////////////////////  PROPERTIES     //////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  // TAG CATEGORIES AND FORMATS

  // a content tag
  public static final int CONTAINER_CATEGORY = 1;
  // an inline tag
  public static final int INLINE_CATEGORY = 2;
  // a container tag that must be place on is own line
  public static final int BLOCK_CATEGORY = 3;
  // a container tag that is interpreted as a plain text value
  public static final int TEXT_CATEGORY = 4;
  // a tag with custom format
  public static final int CUSTOM_CATEGORY = 5;

  /**
   * isDirective compares this prefix case-sensitively.
   */
  public static final String DIRECTIVE_NAME_PREFIX = "directive-";

  public static final String PARENT_HELP_ID = "${parent-help}";

  private static final TagFormat CONTAINER_FORMAT = new TagFormat(TagFormat.BEFORE_INSIDE_AFTER_BREAK, TagFormat.WRAP_INDENT);
  private static final TagFormat INLINE_FORMAT = new TagFormat(TagFormat.NO_BREAK, TagFormat.WRAP_NO_INDENT);
  private static final TagFormat TEXT_FORMAT = new TagFormat(TagFormat.BEFORE_AFTER_BREAK, TagFormat.WRAP_NO_INDENT);
  /**
   * Block and custom tags share the container format instance.
   */
  private static final TagFormat BLOCK_FORMAT = CONTAINER_FORMAT;
  private static final TagFormat CUSTOM_FORMAT = CONTAINER_FORMAT;

  //////////// PRIVATE PROPERTIES ///////////////////

  // the name of the tag
  private String mName;

  // the tag name variation, or null if tag doesn't have any variation.
  private String mVariationName;

  // the tag displayed name
  private String mDisplayName;

  // the Java types that host tag information
  private String[] mTypes;

  // the tag description
  private String mDescription;

  // the format of the tag
  private TagFormat mFormat;

  // the tag's attributes
  private List mAttributes;

  private List mVariablesMetaData;

  // the map of the attributes (key: attribute name in lowercase, value: a TagAttribute)
  private transient Map mAttributesMap;

  private TagAttribute mBodyTextAttribute;

  // STRUCTURAL CONSTRAINTS
  // names of tags that are nested in this tag
  private List mNestedTagsNames;
  // set of name of tags that are nested in this tag in lowercase, used for retireval
  private transient Set mNestedTagsNamesSet;

  // tag flags
  private short mFlags;
  /**
   * Each flag is a distinct bit in a short. 0x0080 is the highest in use, so bits up to 0x4000
   * remain free.
   */
  private static final short EMPTY_FLAG = 0x0001;
  private static final short DEFAULT_PALETTE_VIS_FLAG = 0x0002;
  private static final short PALETTE_VIS_FLAG = 0x0004;
  private static final short IS_RENDERING_LABEL = 0x0008;
  private static final short IS_RENDERING_TEMPLATE_URI = 0x0010;
  private static final short DEFAULT_SELF_ENDED = 0x0020;
  private static final short NO_RENDERING = 0x0040;
  private static final short HAS_DYNA_ATTR = 0x0080;

  // tag category
  private byte mCategory;

  // METADATA FOR TAG DEFINITIONS
  // the tag element
  private String mElementClassName;

  // the name of the plugin that provides the element class
  private String mElementClassNamePluginID;

   // the class name of the variation mapper of the tag. Class must implement
   // {@link com.m7.wide.mldoc.TagVariationMapper}.
  private String mVariationMapperClassName;
  /**
   * Not serialized; re-created from the class name and plugin ID on the next getVariationMapper
   * call.
   */
  private transient TagVariationMapper mVariationMapper;

  // the name of the plugin that provides the variation mapper class
  private String mVariationMapperClassPluginID;

  // the tag element view
  private String mViewClassName;

  private String mViewClassPluginID;

  // the icon of the tag
  private String mIconUri;

  // tag rendering label format
  private String mRenderingStr;

  // URL where section that defines the tag is located
  private String mEditInfoUrl;

  // the help id associated to the tag
  private String mHelpId;

  // map of paramater names and values prepared for tag instances
  private Map mElementParams;
}
// end of TagDefinition class
