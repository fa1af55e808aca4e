package com.m7.wide.mldoc.internal;

import com.m7.util.CollectionUtil;
import com.m7.util.StringUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.elemkit.TagAttributeElem;
import com.m7.wide.mldoc.resources.ResourceKeys;

import java.util.Iterator;
import java.util.List;

/**
 * Checks the following:
 * <ul>
 *   <li>invalid tag prefix (warning only)
 *   <li>unknown tag name (warning only)
 *   <li>missing required attribute
 *   <li>unknown attribute (warning only)
 *   <li>invalid uri
 *   <li>attribute value out of allowable enumeration
 *   <li>tag cannot have children
 *   <li>missing tag start or end
 *   <li>invalid tag hierarchy
 * </ul>
 */
public class TagValidator
{
   /**
    * Validate elem, add messages to errors list.
    */
   public static void validate(DocumentElement elem, List errors)
   {
      // Implied elements are skipped entirely, so no message is ever reported for them or their
      // attributes.
      if (elem.isImplied()) return;

      final int elemType = elem.getType();
      // Only types 3 and 4 are expected here. Type 3 is cast to TagElem below, and the other type
      // goes to the end-tag check.
      assert (elemType == DocumentElement.TAG_ELEMENT || elemType == DocumentElement.END_TAG_ELEMENT);

      boolean isHtml = elem.getDocument().getMetaData().isHtml();

      // Make sure tag prefix is valid within this document.
      String prefix = elem.getTagPrefix();
      TagLibrary lib = ElementUtil.getTagLib(elem);
      // A prefix with no tag library, or one not valid here, is reported only in HTML documents.
      // The return then skips every other check for this element.
      if (prefix != null && (lib == null || !elem.isValidPrefix()) &&
          isHtml)
      {
         String msg = CoreResourceUtil.getInstance().getMessage(
               ResourceKeys.baseName(),
               "invalidPrefix",
               prefix);
         errors.add(new ElementMessage(elem, msg, ElementMessage.WARNING));
         return;
      }

      // Outside HTML, a prefixed element without a library reaches this line and is skipped
      // without a message. An invalid library is skipped the same way.
      if (lib == null || lib.isInvalid()) return;

      // Is this a valid element for its tag library?
      TagDefinition elemTagDef = elem.getTagDefinition();
      String tagName = elemTagDef.getName();
      // The tag is looked up again by name in its library. Null means the library does not declare
      // it.
      TagDefinition tagDef = lib.getTagDefinition(tagName);
      if (tagDef == null)
      {
         // Unknown tags are reported unless they are directives
         if (!elemTagDef.isDirective())
         {
            String msg = CoreResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName(),
                  "invalidTagName",
                  ElementUtil.qualifiedTagName(elem));
            errors.add(new ElementMessage(elem, msg, ElementMessage.WARNING));
         }
         // Return in both cases, because without a definition from the library there are no
         // attribute or structure rules to check.
         return;
      }

      if (elemType == DocumentElement.TAG_ELEMENT)
      {
         if (!isHtml)
         {
            // Validate tag hierarchy (only if not HTML)
            if (!validateTagHier((TagElem) elem, errors)) return;
         }
         validateAttr((TagElem)elem, tagDef, lib, errors);
      }

      // Do all structural checks (e.g. missing closing tag) if
      // - page is not HTML
      // - tag has its own prefix
      if (prefix != null || !isHtml)
      {
         if (elemType == DocumentElement.TAG_ELEMENT)
         {
            validateTagStructure((TagElem)elem, errors);
         }
         else
         {
            // Every element that is not type 3 is checked as an end tag.
            validateEndTagStructure(elem, errors);
         }
      }
   }

   private static boolean validateTagHier(TagElem tag, List errors)
   {
      final DocumentElement parent = tag.getParent();
      final String tagName = tag.getTagDefinition().getName();
      List possibleParents = null;
      if (parent instanceof TagElem)
      {
         TagDefinition parentTagDef = parent.getTagDefinition();
         // Only a TagElem parent whose definition lists nested tag names restricts its children. A
         // non-tag parent, or one without such a list, accepts any child.
         if (parentTagDef.getNestedTagNames() != null)
         {
            if (!parentTagDef.hasNestedTag(tagName))
            {
               possibleParents = getPossibleParentsNames(tag);
               String err;
               // No possible parents gives canNotBeChild. One gives wrongParent. Several are
               // joined with '|', e.g. "form|table|div", for wrongParentMultiple.
               if (possibleParents.isEmpty())
               {
                  err = CoreResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(),
                        "error.canNotBeChild",
                        tagName);
               }
               else
               {
                  String errKey;
                  String parentStr;
                  if (possibleParents.size() == 1)
                  {
                     errKey = "error.wrongParent";
                     parentStr = (String)possibleParents.get(0);
                  }
                  else
                  {
                     errKey = "error.wrongParentMultiple";
                     parentStr = StringUtil.listToStr(possibleParents, '|');
                  }
                  err = CoreResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(),
                        errKey,
                        tagName,
                        parentStr);
               }
               errors.add(new ElementMessage(tag, err, ElementMessage.WANNABE_ERROR));
               // False tells validate to skip attribute and structure checks for this tag.
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Retrieves the list of names of parent tags that this tag can be nested into.
    *
    * @param tag The tag that the list pertains to.
    */
   private static List getPossibleParentsNames(TagElem tag)
   {
      TagLibrary tagLib = ElementUtil.getTagLib(tag);
      // validate returns on a null library before the hierarchy check, so the library is present
      // here.
      assert (tagLib != null);
      return tagLib.getPossibleParentsNames(tag.getTagDefinition().getName());
   }

   private static void validateAttr(
      TagElem elem, TagDefinition tagDef, TagLibrary tagLib,  List errors)
   {
      // Required attributes are checked against the definition's attribute list, so a missing one
      // is reported even when the tag has no attributes at all.
      checkRequired(elem, errors);

      // Check each existing attribute.

      // Don't check HTML tag attributes if tag has prefix (e.g. <foo:a>)
      // because prefix could mean that tag is totally custom.
      boolean isHtml = (
            elem.getTagPrefix() == null &&
            elem.getDocument().getMetaData().isHtml());

      List attrNames = elem.getAttributeNames();
      int count = attrNames.size();
      for (int i = 0; i < count; i++)
      {
         String attrName = (String)attrNames.get(i);
         TagAttribute tagAttr = tagDef.getAttribute(attrName);
         // An unknown attribute is also left unreported when the tag accepts dynamic attributes,
         // when it is the library's implicit attribute, when its name contains ':' such as
         // "xml:lang", or when it is "xmlns".
         if (tagAttr == null)
         {
            // Unknown attributes are not reported for plain HTML tags
            if (!isHtml            &&
                !tagDef.hasDynaAttributes() &&
                !attrName.equals(tagLib.getImplicitAttrName()) &&
                attrName.indexOf(':') < 0 &&
                !attrName.equals("xmlns"))
            {
               String msg = CoreResourceUtil.getInstance().getMessage(
                     ResourceKeys.baseName(),
                     "invalidAttribute",
                     attrName, ElementUtil.qualifiedTagName(elem));
               errors.add(new ElementMessage(elem, msg, ElementMessage.WARNING));
            }
         }
         else
         {
            validateAttrValue(elem, tagAttr, errors);
         }
      }

      // Validate body text attribute
      TagAttribute tagAttr = tagDef.getBodyTextAttribute();
      // The body text attribute is checked separately from the loop over the tag's attribute
      // names.
      if (tagAttr != null)
      {
         validateAttrValue(elem, tagAttr, errors);
      }
   }

   private static void validateAttrValue(
      TagElem elem, TagAttribute tagAttr, List errors)
   {
      AttributeValue attrVal = NestedTagAttrUtil.getAttributeValue(elem, tagAttr);
      // Null means no value was found for this attribute on the tag or through a nested attribute
      // element, so there is nothing to check.
      if (attrVal == null) return;

      // Check the sub type
      String subType = tagAttr.getSubType();
      if (subType != null)
      {
         if ("uri".equals(subType) || "image-uri".equals(subType))
         {
            String uriStr = ElementUtil.getFixedAttrValue(elem, attrVal);
            // A null result from getFixedAttrValue skips the uri check.
            if (uriStr != null)
            {
               ValidationUtil.validateUri(
                  elem, uriStr, elem.getDocument().getBaseUrl(), errors);
            }
         }
      }

      // Check whether the attribute value matches the enumeration, if any
      if (attrVal.getKind() == AttributeValue.CONSTANT)
      {
         List enumeration = tagAttr.getEnumeration();

         // Don't check HTML attribute values if tag has prefix (e.g. <foo:a>)
         // because prefix could imply that tag is totally custom.
         boolean isHtml = (elem.getTagPrefix() == null &&
               elem.getDocument().getMetaData().isHtml());

         // A missing enumeration, a plain HTML tag or a loose enumeration accepts any value.
         if (enumeration == null || isHtml || tagAttr.isLooseEnumeration())
         {
            return;
         }

         String valStr = attrVal.getString();
         // An empty value is never reported as outside the enumeration.
         if (valStr.length() == 0)
         {
            return;
         }

         boolean contains;
         if (elem.getTagPrefix() == null)
         {
            // Tags without prefix are compared case-sensitively.
            contains = enumeration.contains(valStr);
         }
         else
         {
            // Prefixed tags match regardless of case, so "TRUE" matches an entry "true".
            contains = (CollectionUtil.findStrIgnoreCase(valStr, enumeration) != null);
         }

         if (!contains)
         {
            // The message lists the allowed values joined with '|', e.g. "left|right|center".
            String msg = CoreResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName(),
                  "attrOutOfEnum",
                  tagAttr.getName(),
                  StringUtil.listToStr(enumeration, '|'));
            errors.add(new ElementMessage(elem, msg, ElementMessage.WARNING));
         }
      }
   }

   private static void checkRequired(DocumentElement elem, List errors)
   {
      TagDefinition tagDef = elem.getTagDefinition();

      // Check each required attribute.
      Iterator attrIter = tagDef.getAttributes().iterator();

      // Missing attributes of plain HTML tags are reported as warnings only.
      boolean isHtml = (elem.getTagPrefix() == null &&
            elem.getDocument().getMetaData().isHtml());

      while (attrIter.hasNext())
      {
         TagAttribute tagAttr = (TagAttribute)attrIter.next();
         if (!tagAttr.isRequired()) continue;

         // Does the required attribute exist?
         String attrName = tagAttr.getName();
         AttributeValue av = elem.getAttributeValue(attrName);
         if (av != null)
         {
            // An empty value counts as missing only when the attribute disallows empty values.
            if (av.getString().length() == 0 && tagAttr.disallowEmpty())
            {
               av = null;
            }
         }
         else if (hasNestedTagAttr(elem, attrName))
         {
            // An attribute supplied by a nested attribute child element meets the requirement.
            continue;
         }

         if (av == null)
         {
            String msg = CoreResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName(),
                  "requiredAttribute",
                  attrName, ElementUtil.qualifiedTagName(elem));
            // Missing attributes are warnings on plain HTML tags and WANNABE_ERROR on all others.
            int msgType = (isHtml ? ElementMessage.WARNING : ElementMessage.WANNABE_ERROR);
            errors.add(new ElementMessage(elem, msg, msgType));
         }
      }
   }

   /**
    * Validates that an empty tag has no children and is closed, and that
    * any other tag has a matching end element or is self-ending ('/>').
    */
   private static void validateTagStructure(TagElem tag, List errors)
   {
      TagDefinition td = tag.getTagDefinition();

      // Can't validate directives
      if (td.isDirective()) return;

      boolean isEmpty = td.isEmpty();
      if (isEmpty)
      {
         if (tag.getChildrenCount() != 0)
         {
            // If the children are all tag attributes, that's legal
            if (hasOnlyAttributeChildren(tag)) return;
            String msg = CoreResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName(),
                  "tagCannotHaveChild",
                  ElementUtil.qualifiedTagName(tag));
            errors.add(new ElementMessage(tag, msg, ElementMessage.WANNABE_ERROR));
         }
         else if (!tag.isSelfEnded() && ElementUtil.getEndTag(tag) == null)
         {
            String msg = CoreResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName(),
                  "tagNotSelfEnded",
                  ElementUtil.qualifiedTagName(tag));
            errors.add(new ElementMessage(tag, msg, ElementMessage.WANNABE_ERROR));
         }
      }
      else if (!tag.isSelfEnded() && tag.getParent() != null)
      {
         // Check for end element
         DocumentElement endTag = ElementUtil.getEndTag(tag);
         // Only non-empty tags that are not self-ended and have a parent get here. An implied end
         // tag counts as missing.
         if (endTag == null || endTag.isImplied())
         {
            // In HTML, a matching end element may exist later in the
            // document without being attached to this tag
            boolean isHtml = tag.getDocument().getMetaData().isHtml();

            // Outside HTML the end tag must be attached. In HTML, a later end tag of the same name
            // that no real start tag claims is accepted.
            if (!isHtml || !findOrphanEndTag(tag))
            {
               String msg = CoreResourceUtil.getInstance().getMessage(
                     ResourceKeys.baseName(),
                     "missingEndTag",
                     ElementUtil.qualifiedTagName(tag));
               errors.add(new ElementMessage(tag, msg, ElementMessage.WANNABE_ERROR));
            }
         }
      }
   }

   /**
    * Validates that an end tag has a matching start tag.
    */
   private static void validateEndTagStructure(DocumentElement endTag, List errors)
   {
      // Check for missing start tag
      DocumentElement startTag = ElementUtil.getStartTag(endTag);
      if (startTag == null || startTag.isImplied())
      {
         // In HTML, a matching start element may exist earlier in the
         // document without being attached to this end tag
         boolean isHtml = endTag.getDocument().getMetaData().isHtml();

         if (!isHtml || !findOrphanStartTag(endTag))
         {
            String msg = CoreResourceUtil.getInstance().getMessage(
                  ResourceKeys.baseName(),
                  "missingStartTag",
                  ElementUtil.qualifiedTagName(endTag));
            // Missing start tags are warnings in HTML and WANNABE_ERROR otherwise.
            errors.add(new ElementMessage(
                  endTag,
                  msg,
                  (isHtml ? ElementMessage.WARNING : ElementMessage.WANNABE_ERROR)));
         }
      }
   }

   /**
    * Looks for a later end tag of the same name that has no real start tag.
    */
   private static boolean findOrphanEndTag(TagElem tag)
   {
      Document document = tag.getDocument();
      // The search starts just past the start tag. For example, offset 10 and length 5 scan from
      // 15 to the document end.
      int offset = tag.getModelOffset() + tag.getModelLength();
      Range range = new Range(offset, document.getLength() - offset);
      ElementIterator iter = document.getElementIterator(range, ElementIterator.SHOW_END_TAGS, null);
      while (iter.hasNext())
      {
         DocumentElement endTag = iter.nextElement();
         if (endTag.isImplied()) continue;
         if (ElementUtil.isSameTag(tag, endTag))
         {
            // Skip end tags that already belong to a real start tag
            DocumentElement testTag = ElementUtil.getStartTag(endTag);
            // An end tag already paired with a real start tag belongs to another element, so the
            // search continues.
            if (testTag != null && !testTag.isImplied()) continue;
            return true;
         }
      }
      return false;
   }

   /**
    * Looks for an earlier start tag of the same name that has no real end tag.
    */
   private static boolean findOrphanStartTag(final DocumentElement endTag)
   {
      // Only elements from the document start up to the end tag's offset are searched.
      Range range = new Range(0, endTag.getModelOffset());
      ElementIterator iter = endTag.getDocument().getElementIterator(
         range, ElementIterator.SHOW_TAGS, null);
      while (iter.hasNext())
      {
         TagElem startTag = (TagElem)iter.nextElement();
         // Implied and self-ended start tags never take an end tag, so neither can be the match.
         if (startTag.isImplied() || startTag.isSelfEnded()) continue;
         if (ElementUtil.isSameTag(startTag, endTag))
         {
            // Skip start tags that already belong to a real end tag
            DocumentElement testTag = ElementUtil.getEndTag(startTag);
            if (testTag != null && !testTag.isImplied()) continue;
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true if there is a TagAttributeElem child with name attrName.
    */
   private static boolean hasNestedTagAttr(DocumentElement elem, String attrName)
   {
      int n = elem.getChildrenCount();
      for (int i = 0; i < n; i++)
      {
         DocumentElement child = elem.getChild(i);
         if (child instanceof TagAttributeElem)
         {
            if (attrName.equals(((TagAttributeElem)child).getAttributeName()))
            {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean hasOnlyAttributeChildren(TagElem tag)
   {
      // Zero children returns true, but validateTagStructure calls this only when there is at
      // least one child.
      int n = tag.getChildrenCount();
      for (int i = 0; i < n; i++)
      {
         DocumentElement child = tag.getChild(i);
         int type = child.getType();
         // A type 3 child is allowed only as a TagAttributeElem. Types 4, 6 and 7 are allowed, and
         // any other type makes the result false.
         if (type == DocumentElement.TAG_ELEMENT)
         {
            if (!(child instanceof TagAttributeElem))
            {
               return false;
            }
         }
         else if (type != DocumentElement.WHITE_ELEMENT
               && type != DocumentElement.END_TAG_ELEMENT
               && type != DocumentElement.COMMENT_ELEMENT)
         {
            return false;
         }
      }
      return true;
   }

}
