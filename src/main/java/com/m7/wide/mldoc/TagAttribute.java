package com.m7.wide.mldoc;

import java.io.Serializable;
import java.util.List;

/**
*  Represents a markup tag attribute.
*/
public class TagAttribute implements Cloneable, Serializable
{
  // ----------------------------------------------------------------------
  // CONSTRUCTORS
  // ----------------------------------------------------------------------

  // Creates a new tag attribute.
  public TagAttribute(String attributeName)
  {
    // A null name becomes an empty string so later calls such as toLowerCase or equalsIgnoreCase
    // on the name do not throw. The no-argument constructor leaves the name null.
    if (attributeName == null)
      attributeName = "";

    mName = attributeName;
  }

  // Creates a new tag attribute.
  public TagAttribute()
  {
  }

  // ----------------------------------------------------------------------
  // PUBLIC INTERFACE
  // ----------------------------------------------------------------------

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  // Gets the display name for the tag attribute.
  public String getDisplayName()
  {
    if (mDisplayName != null)
      return mDisplayName;
    return mName;
  }

  // Sets the display name for the tag attribute.
  public void setDisplayName(String name)
  {
    mDisplayName = name;
  }

  // Gets the Java type name for the tag attribute's value.
  public String getValueType()
  {
    return mType;
  }

  // Sets the Java type name for the tag attribute's value.
  public void setValueType(String type)
  {
    if (type != null)
    {
      mType = type;
      // Both wrapper and primitive spellings count as numeric, e.g. "java.lang.Integer" and "int".
      // This method only ever sets NUMERIC; no branch here clears it.
      if (type.equals(Integer.class.getName()) ||
          type.equals(int.class.getName()) ||
          type.equals(Float.class.getName()) ||
          type.equals(float.class.getName()) ||
          type.equals(Double.class.getName()) ||
          type.equals(double.class.getName()) ||
          type.equals(Short.class.getName()) ||
          type.equals(short.class.getName()) ||
          type.equals(Long.class.getName()) ||
          type.equals(long.class.getName()) ||
          type.equals(Byte.class.getName()) ||
          type.equals(byte.class.getName()))
      {
        mFlags |= NUMERIC;
      }
    }
    else
    {
      // A null type is stored as the String class name, so isString() reports true afterwards.
      mType = STRING_TYPE;
    }
  }

  // Checks whether attribute value is string.
  public boolean isString()
  {
    // An attribute whose type was never set is treated as a string.
    return mType == null || mType.equals(STRING_TYPE);
  }

  // Checks whether attribute value is java.lang.Number instance.
  public boolean isNumeric()
  {
    // The answer comes from the flag that setValueType sets, not from the current mType.
    return (mFlags & NUMERIC) != 0;
  }

  // Checks whether attribute value is java.lang.Boolean instance.
  public boolean isBoolean()
  {
    // A type that was never set is never boolean; this returns false rather than throwing.
    if (mType == null)
      return false;

    if (mType.equals(Boolean.class.getName()) || mType.equals(boolean.class.getName()))
      return true;
    return false;
  }

  // Gets the attribute subtype, i.e. variable name, reference to group, reference to enumeration.
  public String getSubType()
  {
    return mSubType;
  }

  // Sets the attribute subtype, i.e. variable name, reference to group, reference to enumeration.
  public void setSubType(String subType)
  {
    mSubType = subType;
  }

  // Gets the attribute subtype variation.
  public String getSubTypeVariation()
  {
    return mSubTypeVariation;
  }

  // Sets the attribute subtype variation.
  public void setSubTypeVariation(String variation)
  {
    mSubTypeVariation = variation;
  }

  // Gets the name of the Java class that should be used to edit the tag attribute.
  public String getEditorClassName()
  {
    return mEditorClassName;
  }

  // Sets the name of the Java class that should be used to edit the tag attribute.
  public void setEditorClassName(String name, String pluginID)
  {
    mEditorClassName = name;
    mEditorClassPlugin = pluginID;
  }

  public String getEditorClassPlugin()
  {
    return mEditorClassPlugin;
  }

  // Sets a flag that indicates that the attribute is an editor parameter.
  public void setEditorParam(boolean value)
  {
    if (value)
      mFlags |= EDITOR_PARAM;
    else
      mFlags &= ~EDITOR_PARAM;
  }

  // Checks if the attribute is an editor parameter.
  public boolean getEditorParam()
  {
    return (mFlags & EDITOR_PARAM) != 0;
  }

  // Checks whether attribute is required.
  public boolean isRequired()
  {
    return (mFlags & REQUIRED) != 0;
  }

  // Indicates whether attribute is required.
  public void setRequired(boolean isRequired)
  {
    if (isRequired)
      mFlags |= REQUIRED;
    else
      mFlags &= ~REQUIRED;
  }

  // Indicates whether attribute cannot have an empty value.
  public boolean disallowEmpty()
  {
    return (mFlags & DISALLOW_EMPTY) != 0;
  }

  // Indicates whether attribute cannot have an empty value.
  public void setDisallowEmpty(boolean allow)
  {
    if (allow)
      mFlags |= DISALLOW_EMPTY;
    else
      mFlags &= ~DISALLOW_EMPTY;
  }

  // Checks whether the attribute value can host a runtime expression.
  public boolean isRuntimeExprValue()
  {
    return (mFlags & RT_EXPR) != 0;
  }

  // Indicates whether the attribute value can host runtime expressions.
  public void setRuntimeExprValue(boolean isScriptable)
  {
    if (isScriptable)
      mFlags |= RT_EXPR;
    else
      mFlags &= ~RT_EXPR;
  }

  /**
  *  Checks whether the attribute value is a markup tag body text.
  */
  public boolean isBodyText()
  {
    return (mFlags & IS_BODY_TEXT) != 0;
  }

  /**
  *  Marks this attribute as markup tag body text.
  */
  protected void setBodyText()
  {
    // Protected and one-way: this class offers no way to clear the body-text flag once set.
    mFlags |= IS_BODY_TEXT;
  }

  // Returns the list of attribute values.
  public List getEnumeration()
  {
    return mEnumeration;
  }

  // Sets the list of attribute values.
  public void setEnumeration(List enumeration)
  {
    mEnumeration = enumeration;
  }

  // Checks if attribute is a loose enumeration, i.e. attribute value can be other than the
  // declared values.
  public boolean isLooseEnumeration()
  {
    return (mFlags & IS_LOOSE_ENUM) != 0;
  }

  // Indicates whether attribute value can be other than the declared values.
  public void setLooseEnumeration()
  {
    mFlags |= IS_LOOSE_ENUM;
  }

  /**
  *  Gets the name of the CSS property associated with markup attribute, or
  *  <code>null</code> if none is associated.
  */
  public String getCssPropertyName()
  {
    return mCssPropertyName;
  }

  /**
  *  Sets the name of the CSS property associated with markup attribute, or
  *  <code>null</code> to remove property association.
  */
  public void setCssPropertyName(String propName)
  {
    mCssPropertyName = propName;
  }

  /**
  *  Checks whether markup tag attribute is an HTML flag.
  */
  public boolean isHtmlFlag()
  {
    List enumeration = getEnumeration();
    // An attribute counts as a flag when its enumeration holds exactly one value equal to its own
    // name, ignoring case. For example, name "checked" with enumeration ["CHECKED"] is a flag.
    // Enumeration entries are cast to String.
    return enumeration != null && enumeration.size() == 1 &&
           getName().equalsIgnoreCase((String)enumeration.get(0));
  }

  /**
  *   Returns a string representation of this object.
  */
  public String toString()
  {
    return mName;
  }

  /**
  *   Creates a shallow clone of this object
  */
  public Object clone()
  {
    try
    {
      // The copy is shallow: the enumeration list is shared with the original.
      return super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // Not reached in practice because this class implements Cloneable. Callers still get null on
      // this path.
      return null;
    }
  }

  // ----------------------------------------------------------------------
  // DATA
  // ----------------------------------------------------------------------

  /**
  *  Represents a list of markup tag attributes that are functionally related, i.e. a combo-box
  *  and an edit control that represent a markup attribute.
  */
  public static class AttributeGroup implements Serializable
  {
    private String mGroupName;
    /**
     * The list passed to the constructor is kept as given, not copied.
     */
    private List mAttrNames;

    /**
     * Creates an object that groups the specified attributes.
     *
     * @param groupName label used to group the attributes
     * @param attrNames the names of the attributes to be grouped
     */
    public AttributeGroup(String groupName, List attrNames)
    {
      mGroupName = groupName;
      mAttrNames = attrNames;
    }

    public String getGroupName()
    {
      return mGroupName;
    }

    public List getAttrNames()
    {
      return mAttrNames;
    }
  }

  // attribute name
  private String mName;

  // Flags
  private byte mFlags;

  /**
   * Each flag is a distinct power of two so they can be combined in mFlags. 64 is the highest bit
   * a byte can hold as a positive value; a further flag would not fit.
   */
  private static byte REQUIRED = 1;
  private static byte DISALLOW_EMPTY = 2;
  private static byte RT_EXPR = 4;
  private static byte NUMERIC = 8;
  private static byte IS_LOOSE_ENUM = 16;
  private static byte EDITOR_PARAM = 32;
  private static byte IS_BODY_TEXT = 64;

  // the string representation of the name of the attribute Java type
  private String mType;
  private static final String STRING_TYPE = String.class.getName();

  // the attribute subtype
  private String mSubType;

  // the attribute subtype variation
  private String mSubTypeVariation;

  // The human-readable name for the tag attribute.
  private String mDisplayName;

  // The name of the Java class that should be used to edit the tag attribute.
  private String mEditorClassName;
  /**
   * Set only together with the editor class name through setEditorClassName.
   */
  private String mEditorClassPlugin;

  // the list of attribute values, or null if attribute value is free format
  private List mEnumeration;

  private String mCssPropertyName;

  // subtypes
  public static final String VAR_NAME_SUBTYPE = "var-name";    // markup attribute is the name of a variable
  public static final String FIELD_NAME_SUBTYPE = "field-name"; // markup attribute is the name of a
                                                               // member field of the object featured by the tag
  public static final String VALUE_REF_SUBTYPE = "value-ref";  // markup attribute is a reference to a variable with a parameter value
  public static final String DATA_TYPE_SUBTYPE = "type";       // markup attribute is a reference to a Java type
  public static final String STYLE_SUBTYPE = "style";          // markup attribute refers to a style
  public static final String STYLE_CLASS_SUBTYPE = "style-class"; //markup attribute is a a style class
  public static final String STYLE_ID_SUBTYPE = "style-id";    // markup attribute is a style id
  public static final String LANGUAGE_CODE_SUBTYPE = "lang";   // markup attribute refers to a language code
  public static final String RESOURCE_KEY_SUBTYPE = "resource-key"; // attribute value must be in format: basename:tag_name:key
  public static final String SCRIPT_SUBTYPE = "script";        // attribute value is a compilable/interpretable string
  public static final String URI_SUBTYPE = "uri";
  /**
   * A subtype variation value, used with setSubTypeVariation rather than setSubType.
   */
  public static final String ABSOLUTE_URI_SUBTYPE_VARIATION = "absolute";
  public static final String IMAGE_URI_SUBTYPE = "image-uri";
  public static final String COLOR_SUBTYPE = "color";          // markup attribute is a color value
}
// end of TagAttribute class
