package com.m7.wide.mldoc;

import com.m7.util.ObjectUtil;
import com.m7.wide.mldoc.xml.TagPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for working with nested tag attributes, which are virtual
 * attributes that specify nested tags. For example, in the following ML document:
 * <pre>
 * &lt;foo id="451" name="joe">
 *    &lt;bar>xyz&lt;/bar>
 * &lt;/foo>
 * </pre>
 * Attribute "@bar" is a nested tag attribute and points at the "bar" tag
 * nested in the "foo" tag; "@" points at the body text of the tag itself.
 */
public class NestedTagAttrUtil {
   private static final String NESTED_TAG_PREFIX = "@";

   /**
    * From a tag name, create a nested tag attribute name.
    * @param tagName the tag name to convert. Assumed to be valid (isValidTag() == true).
    * @return the name of the nested tag attribute.
    */
   public static String getNestedTagAttrName(String tagName) {
      return NESTED_TAG_PREFIX + tagName;
   }

   /**
    * From a nested tag attribute name, create a tag name.
    * @param attrName the nested tag attribute name to convert.
    * @return the name of the tag or null if the attribute name provided does
    * not specify a nested tag attribute.
    */
   public static String getNestedTagName(String attrName) {
      // For example, "@bar" gives "bar" and "@" gives "". A name without the prefix gives null.
      if (!isNestedTagName(attrName)) {
         return null;
      }
      return attrName.substring(NESTED_TAG_PREFIX.length());
   }

   /**
    * From a nested tag attribute name, create a tag path.
    * @param attrName the nested tag attribute name to convert.
    * @return the tag path for the attribute provided or null if
    * the attribute name provided does not specify a nested tag attribute.
    */
   public static TagPath getNestedTagPath(String attrName) {
      if (!isNestedTagName(attrName)) {
         return null;
      }
      // The text after "@" becomes the path. "@" alone yields an empty path, which callers treat
      // as the tag's own body.
      return new TagPath(attrName.substring(NESTED_TAG_PREFIX.length()));
   }

   /**
    * Returns true if the given name identifies a nested tag, which must be prefixed with
    * '@'. Such tag attributes are pseudo (non real) attributes. As attributes, their
    * values point to a nested tag in the parent tag. For example, in the following
    * ML document:
    * <pre>
    * &lt;foo id="451" name="joe">
    *    &lt;bar>xyz&lt;/bar>
    * &lt;/foo>
    * </pre>
    * Attribute name "@bar" is a nested tag attribute that points at the "bar" tag and
    * would return true from this method.
    * @param attrName the name of the attribute to test. Must be a valid attribute name.
    * @return true if the name given specifies a nested tag, false if not.
    */
   public static boolean isNestedTagName(String attrName) {
      // A null name throws NullPointerException here rather than returning false.
      return attrName.startsWith(NESTED_TAG_PREFIX);
   }

   /**
    * Returns true if the given name identifies the tag's own body text.
    * @param attrName the name of the attribute to test. Must be a valid attribute name.
    * @return true if the name given points at the tag's body text. Returns false if not.
    */
   public static boolean specifiesTagBody(String attrName) {
      return attrName.equals(NESTED_TAG_PREFIX);
   }

   /**
    * Determines the attribute value given an attribute name.
    * Nested tag names are allowed as attribute names in an ML document
    * and point at the body text of nested tags. If the given name is not
    * a nested tag name, the tag's own attribute value is returned.
    * @param tag the tag to search for the attribute.
    * @param attrName the attribute name to search for (e.g., "foo").
    * Must be a valid tag attribute name.
    * @return the value of the attribute or null if there is no such
    * attribute value.
    */
   public static AttributeValue getAttributeValue(TagElem tag, String attrName) {
      TagPath nestedTagPath = getNestedTagPath(attrName);
      if (nestedTagPath != null) {
         // An empty path means "@" itself, so the tag's own text is read rather than a nested
         // tag's.
         String value = nestedTagPath.getPathStr().equals("") ?
            ElementUtil.getTagText(tag) : ElementUtil.getTagText(nestedTagPath, tag);
         return ((value != null) ? new AttributeValue(value) : null);
      } else {
         return tag.getAttributeValue(attrName);
      }
   }

   /**
    * Returns the attribute value for the given attribute.
    * @param attrName the name of the attribute to return the value of. This attribute
    * does not have to be part of the tag's definition.
    * @return the string value of the attribute or null if the attribute
    * contains no value in this element.
    */
   public static String getFixedAttrValue(TagElem tag, String attrName) {
      // Works for both real and "@" nested attribute names, since it goes through
      // getAttributeValue(TagElem, String).
      return ElementUtil.getFixedAttrValue(tag, getAttributeValue(tag, attrName));
   }

////////////////////////////////////////////// Internal Methods

   /**
    * Determines the attribute value given an attribute.
    */
   public static AttributeValue getAttributeValue(TagElem tag, TagAttribute ta) {
      // Body-text attributes read the tag's text, and a tag without text gives null rather than an
      // empty value.
      if (ta.isBodyText()) {
         String bodyText = ElementUtil.getTagText(tag);
         if (bodyText == null) {
            return null;
         }
         return new AttributeValue(bodyText);
      } else {
         return tag.getAttributeValue(ta.getName());
      }
   }

   /**
    * Sets the given attribute to the given value.
    * @param av the value to set the attribute to.
    */
   public static void setAttributeValue(TagElem tag, String attrName, AttributeValue av) {
      // Routed through setAttributeValues so the same unchanged-value check and nested-tag
      // handling apply to a single attribute.
      Map attrValues = new HashMap(1);
      attrValues.put(attrName, av);
      setAttributeValues(tag, attrValues);
   }

   /**
    * Returns the TagAttribute for the given attribute name and tag (element).
    * The attribute may be resolved from the tag definition or a nested tag's
    * body text.
    * @param tag the tag to return the attribute of. This attribute
    * may not be part of the tag's definition if it is a nested tag.
    * @param attrName the name of the attribute to return. Must be a valid attribute
    * name.
    * @return the attribute from the tag definition or null if the attribute is not
    * valid for this tag.
    */
   public static TagAttribute getTagAttribute(TagElem tag, String attrName) {
      TagDefinition td = tag.getTagDefinition();
      // The tag definition is checked first, so a defined attribute is returned even if its name
      // starts with "@".
      TagAttribute ta = td.getAttribute(attrName);
      if (ta != null) {
         return ta;
      }
      TagPath nestedTagPath = getNestedTagPath(attrName);
      if (nestedTagPath == null) {
         return null;
      }

      // Each tag in the path must be allowed as a nested tag of the previous definition. For
      // "@a/b", a must nest in this tag and b in a; otherwise the result is null.
      if (nestedTagPath.getPathStr().length() != 0) {
         // resolve nested tags
         TagLibrary tagLib = ElementUtil.getTagLib(tag);
         if (tagLib == null) {
            return null;
         }
         List nestedTagNames = nestedTagPath.getTagNames();
         int n = nestedTagNames.size();
         for (int i=0; i<n; i++) {
            String nestedTagName = (String) nestedTagNames.get(i);
            if (!td.hasNestedTag(nestedTagName)) {
               return null;
            }
            td = tagLib.getTagDefinition(nestedTagName);
            if (td == null) {
               return null;
            }
         }
      }

      // The body-text attribute of the last definition in the path is cloned before renaming, so
      // the shared definition's attribute keeps its own name.
      ta = td.getBodyTextAttribute();
      if (ta != null) {
         ta = (TagAttribute) ta.clone();
         ta.setName(attrName);
      } else {
         ta = new TagAttribute(attrName);
      }
      return ta;
   }

   /**
    * Sets the given attributes to the values specified.
    * @param tag the tag containing the attributes to set.
    * @param attrValues a map between attribute names and their new values.
    * Each key is a String name of an attribute and each value is an AttributeValue
    * containing the new attribute. Attributes whose values are unchanged are
    * silently ignored. Map contents may be modified. Map cannot be null.
    */
   public static void setAttributeValues(TagElem tag, Map attrValues) {
      // Nested-tag entries are moved out of attrValues, so the caller's map is modified. Only real
      // attributes remain for tag.setAttributeValues.
      Map nestedTagValues = new HashMap();
      Iterator iter = attrValues.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();
         String attrName = (String) entry.getKey();
         AttributeValue av = (AttributeValue) entry.getValue();

         // Entries whose value equals the current value, including null equal to null, are removed
         // and not written.
         if (ObjectUtil.equalObjects(av, getAttributeValue(tag, attrName))) {
            // no change in value
            iter.remove();
            continue;
         }
         // special handling for nested tags
         TagPath nestedTagPath = getNestedTagPath(attrName);
         if (nestedTagPath != null) {
            nestedTagValues.put(nestedTagPath, av);
            iter.remove();
         }
      }
      // Real attributes are written in one call before any nested tag text is changed.
      if (!attrValues.isEmpty()) {
         tag.setAttributeValues(attrValues);
      }
      if (!nestedTagValues.isEmpty()) {
         // handle nested tags
         iter = nestedTagValues.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            TagPath nestedTagPath = (TagPath) entry.getKey();
            AttributeValue av = (AttributeValue) entry.getValue();
            // A non-null value writes text: into the tag itself for "@", or into the nested tag
            // for a path.
            if (av != null) {
               if (nestedTagPath.getPathStr().equals("")) {
                  // pointing at tag body text
                  ElementUtil.setTagText(tag, ((av != null) ? av.getString() : null));
               } else {
                  ElementUtil.setTagText(nestedTagPath, tag, ((av != null) ? av.getString() : null));
               }
            } else {
               // remove nested tag
               TagElem child = ElementIteratorUtil.getFirstTag(nestedTagPath, tag);
               if (child != null) {
                  DocModifierUtil.deleteEntireTag(child);
               }
            }
         }
      }
   }
}
