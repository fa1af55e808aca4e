package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Contains the results of calling the scanner on a tag token.
 *
 * @see Scanner
 */
public class ScannerTagInfo
{
	//* Public methods

	/**
	   Changes the prefix
	   @param aPrefix The new value of prefix
	   @param offset the offset where to find the prefix in the tag text
	  */
	public void setPrefix(String aPrefix, int offset)
	{
		prefix = aPrefix;
		prefixOffset = offset;
		// The prefix length is derived from aPrefix, which must not be null. The offset is within
		// the tag text.
		prefixLength = aPrefix.length();
	}

	/**
	  Refer to the prefix
	  @return The value of prefix
	  @return null if the tag has no prefix
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	  Refers to the prefix offset within the tag text
	  @return The offset of the prefix
	 */
	public int getPrefixOffset()
	{
		return prefixOffset;
	}

	/**
	  Refers to the prefix length
	  @return The value of the prefix length
	 */
	public int getPrefixLength()
	{
		return prefixLength;
	}

	/**
	   Changes the name
	   @param aName The new value of name
	   @param offset the offset where to find the name in the tag text
	  */
	public void setName(String aName, int offset)
	{
		name = aName;
		tagOffset = offset;
		// The name length is derived from aName, which must not be null.
		tagLength = aName.length();
	}

	/**
	  Changes the parsability status
	  @param parsable The parsable status
	  */
	public void setIsParsable(boolean parsable)
	{
		isParsable = parsable;
	}

	/**
	  Refer to the parsable status
	  @return true if the tag is parsable, or false if not
	 */
	public boolean getIsParsable()
	{
		return isParsable;
	}

	/**
	  Refer to the name
	  @return The value of name
	 */
	public String getName()
	{
		return name;
	}

	/**
	  Refers to the tag name offset within the tag text
	  @return The offset of the tag name
	 */
	public int getTagNameOffset()
	{
		return tagOffset;
	}

	/**
	  Refers to the tag name length
	  @return The length of the tag name
	 */
	public int getTagNameLength()
	{
		return tagLength;
	}

	/**
	   Changes the isEmpty
	   @param empty The new status
	  */
	public void setIsEmpty(boolean empty)
	{
		isEmpty = empty;
	}

	/**
	  Refer to the isEmpty
	  @return true if the start tag doesn't have a matching end tag, or false if not
	 */
	public boolean getIsEmpty()
	{
		return isEmpty;
	}

	/**
	  Refers to the original offset that corresponds to the first character of the tag
	  @return The tag offset
	 */
	public int getOffset()
	{
		return offset;
	}

	/**
	  Changes the offset
	  @param anOffset The new offset value
	  */
	public void setOffset(int anOffset)
	{
		offset = anOffset;
	}

	/**
	  Refers to the attributes read by the parser
	  @return The attribute map
	 */
	public SortedMap getPosAttributes()
    {
      return posAttributes;
    }

	/**
	  Changes the attribute map
	  @param theAttributes The map that contains new attributes
	  */
	public void setPosAttributes(SortedMap theAttributes)
    {
      // The string map is rebuilt here, so this is the only way attributes change and the two maps
      // stay consistent.
      posAttributes = theAttributes;
      attributes = toStringAttrs(theAttributes);
    }

	/**
	  Refers to the tag length
	  @return The total length of the tag
	 */
	public int getLength()
	{
		return length;
	}

	/**
	  Changes the length
	  @param len The new value of length
	  */
	public void setLength(int len)
	{
		length = len;
	}

	/**
	  Refer to the type of the tag
	  @return The tag type
	  @see #START_TAG
	  @see #END_TAG
	 */
	public int getTagType()
	{
		return tagType;
	}

	/**
	   Changes the tag type
	   @param type   The tag type
	   @see #START_TAG
	   @see #END_TAG
	 */
	public void setTagType(int type)
	{
		tagType = type;
	}

	/**
	   Sets the script handler for this tag
	   @param handler the handler
	 */
	public void setScriptHandler(DocumentScriptingHandler handler)
	{
		this.handler = handler;
	}

	/**
	   Refers to the handler that can take care of this tag
	   @return the handler, or null
	 */
	public DocumentScriptingHandler getScriptHandler()
	{
		return handler;
	}

	/**
	 * Determines the string argument that corresponds to the given tytpe.
	 *
	 * @param type one of the types of tags that can be scanned.
	 *
	 * @return the string representation of the given type.
	 */
	public String tagTypeStr(int type)
	{
		// An unset tagType (-1) and UNKNOWN both give UNKNOWN_STR.
		switch (type)
		{
			case START_TAG :
				return START_TAG_STR;
			case END_TAG :
				return END_TAG_STR;
			case XML_PROCESSING_TAG :
				return XML_PROCESSING_TAG_STR;
			case COMMENT_TAG :
				return COMMENT_TAG_STR;
			case LANGUAGE_SCRIPT:
			   return LANGUAGE_SCRIPT_STR;
			default :
				return UNKNOWN_STR;
		}
	}

   /**
    * Transforms the given StringPos map into a String map
    *
    * @param posAttrs a map containing attributes represented by StringPos
    *
    * @return a map of attribute names (Strings) -> attribute values (Strings)
    */
   private Map toStringAttrs(Map posAttrs)
   {
     // Null stays null, so getAttributes later returns the empty map.
     if (posAttrs == null)
       return null;

     Map result = new HashMap();
     for (Iterator iter = posAttrs.keySet().iterator(); iter.hasNext();)
     {
       StringPos strPosAttr = (StringPos)iter.next();
       assert strPosAttr != null;
       StringPos strPosVal = (StringPos)posAttrs.get(strPosAttr);
       // Values are unquoted, and a valueless attribute maps to null. If two keys carry the same
       // name string, only the last one visited survives.
       result.put(strPosAttr.getString(), strPosVal == null ? null : ScannerUtils.unQuote(strPosVal.getString()));
     }
     return result;
   }

   /**
    * Returns attributes of the tag in form like attrname->attrValue.
    *
    * @return attributes.
    * Null is not allowed.
    */
   public Map getAttributes()
   {
     // The empty map is immutable, so callers must not add to the result.
     return attributes == null ? Collections.EMPTY_MAP : attributes;
   }


   /**
    * Returns the same result as {@link #getAttributes()} except that attributes whose name
    * starts with '<' or with a non-identifier character are left out.
    * 
    * @param doc the document the tag belongs to.
    *
    * @return the Map of attribute name -> attribute value
    */
   public Map getAttributesFiltered(Document doc)
   {
     // The check runs first so the stored map is returned without copying when nothing needs
     // dropping.
     if (hasFiltrableAttrs(attributes, doc))
       return filter(attributes, doc);
     else
	return getAttributes();
   }

   /**
    * Returns a copy of the given attributes without those whose name starts with '<'
    * or with a non-identifier character.
    *
    * @param original the attribute Map to filter
    * @param doc the document the tag belongs to
    *
    * @return the filtered attributes.
    */
   private Map filter(Map original, Document doc)
   {
     if (original != null && original.size() > 0)
     {
       // The copy keeps this object's own map unchanged.
       Map newMap = new HashMap(original);

	List list = new ArrayList();
	String attr;
	for (Iterator iterAttrs = newMap.keySet().iterator(); iterAttrs.hasNext();)
	{
	    attr = (String) iterAttrs.next();

		if (attr.charAt(0) == '<')
		{
			list.add(attr);
			continue;
		}
		if (!ScannerUtils.isIdentifierChar(attr.charAt(0)))
		{
			list.add(attr);
		}
	}

	// Removal happens after the key loop, because removing from the map while iterating its key
	// set would throw ConcurrentModificationException.
	for (int i = 0; i < list.size(); ++i)
	{
		newMap.remove(list.get(i));
	}

	return newMap;
	}

	// A null or empty map is returned as given.
	return original;
   }

   /**
    * Must apply the same tests as filter, or getAttributesFiltered could return attributes that
    * filter would drop.
    */
   private boolean hasFiltrableAttrs(Map original, Document doc)
   {
     if (original != null && original.size() > 0)
     {
	String attr;
	for (Iterator iterAttrs = original.keySet().iterator(); iterAttrs.hasNext();)
	{
	    attr = (String) iterAttrs.next();
		if (attr.startsWith("<"))
		  return true;
		if (!ScannerUtils.isIdentifierChar(attr.charAt(0)))
		{
			return true;
		}
	}
      }
      return false;
   }

	/**
	   Returns content as string.
	   @return string containing contents of this structure
	 */
	@Override
	public String toString()
	{
		String result = tagTypeStr(tagType) + " prefix=" + prefix + " name=" + name + " isEmpty=" + isEmpty +
			attributes;
		return result;
	}

	/**
	   Returns the value of an attribute as read by the parser
	   @return the value for a given attribute, or null if the value is not found
         */
	public StringPos getAttributeValue(String attribute)
		{
			// A case-insensitive linear scan. The StringPos is returned as scanned, with quotes
			// kept, unlike getAttributes. A valueless attribute also returns null, like an absent
			// one.
			if ((posAttributes == null) || (posAttributes.size() == 0))
			{
				return null;
			}
			for (Iterator iter = posAttributes.keySet().iterator(); iter.hasNext();)
			{
				StringPos strPosAttr = (StringPos)iter.next();
				if (strPosAttr.string.equalsIgnoreCase(attribute))
				{
					return (StringPos)posAttributes.get(strPosAttr);
				}
			}
			return null;
		}

		//* Private instance data
		/** The prefix, if any, that is given by the tag */
	private String  prefix    = null;

	/** The tag name */
	private String  name      = null;

	/** Whether the tag is parsable */
	private boolean   isParsable;

	/** The tag queried is an empty tag (like <name/>) */
	private boolean   isEmpty;

	/** The offset of the tag */
	private int     offset;

	/** The tag length */
	private int     length;

	/** The tag type (START_TAG or END_TAG) */
	private int     tagType = -1;

	/** The offset of the prefix of the tag */
	private int     prefixOffset = 0;

	/** The length of the prefix of the tag */
	private int     prefixLength = 0;

	/** The offset of the tag name */
	private int     tagOffset = 0;

	/** The length of the tag name */
	private int     tagLength;

	/** The handler that is going to deal with this tag */
	private DocumentScriptingHandler handler;

	/**
	 * Tag type codes. Codes 4 and 5 are not defined, and tagTypeStr maps any code without a case
	 * to UNKNOWN_STR.
	 */
	public static final int START_TAG = 0;
	public static final int END_TAG = 1;
	public static final int XML_PROCESSING_TAG = 2;
	public static final int COMMENT_TAG = 3;
        public static final int UNKNOWN = 6;
        public static final int LANGUAGE_SCRIPT = 7;

	public static String START_TAG_STR = "START_TAG";
	public static String END_TAG_STR = "END_TAG";
	public static String XML_PROCESSING_TAG_STR = "XML_PROCESSING_TAG";
	public static String COMMENT_TAG_STR = "COMMENT_TAG";
public static String SERVER_SCRIPT_TAG_STR = "SERVER_SCRIPT_TAG";
	public static String UNKNOWN_STR = "UNKNOWN";
        public static String LANGUAGE_SCRIPT_STR = "LANGUAGE_SCRIPT";

	/** Contains name, value pairs for the attributes */
	private SortedMap posAttributes = null;
	/**
	 * Derived from posAttributes by setPosAttributes; null until that is called.
	 */
	private Map     attributes    = null;
}
