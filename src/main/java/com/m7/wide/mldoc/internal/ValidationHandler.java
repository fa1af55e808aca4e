package com.m7.wide.mldoc.internal;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FileMessage;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DefaultDocument;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.resources.ResourceKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValidationHandler
{
   private DefaultDocument mDocument;
   private DocumentValidator[] mValidators;

   public ValidationHandler(DefaultDocument document)
   {
      mDocument = document;
      mValidators = mDocument.getValidators();
   }

   public List<FileMessage> validate()
   {
      final int countValidators = mValidators.length;
      final List<FileMessage> messages = new ArrayList();

      // Notify the validators that we are starting a validation pass
      for (int i=0; i<countValidators; i++)
      {
         // Every validator is told of the pass before any element is visited.
         mValidators[i].startValidation(mDocument);
      }

      // Validate syntactic elements (e.g. required attribute, invalid child)
      Range range = new Range(0, mDocument.getLength());
      int treeMask = 467;
      ElementIterator iter = mDocument.getElementIterator(
            range, treeMask, null);
      while (iter.hasNext())
      {
         DocumentElement elem = iter.nextElement();
         validateElem(elem, messages);
      }

      // Let the validators check document level rules, using any state
      // they accumulated while processing the elements.
      for (int i=0; i<countValidators; i++)
      {
         // This runs after all elements have been visited, so each validator has seen every
         // element, including those inside attribute values.
         mValidators[i].validateDocument(mDocument, messages);
      }

      return messages;
   }

   private void validateElem(DocumentElement elem, List<FileMessage> messages)
   {
      // The element checks itself before any validator sees it, and all messages go into the one
      // shared list.
      elem.validate(messages);

      // Notify the validators
      final int countValidators = mValidators.length;
      for (int i=0; i<countValidators; i++)
      {
         mValidators[i].validateElem(elem, messages);
      }

      // Now validate any elements within attribute values
      Map values = elem.getElemAttrValues();
      if (!values.isEmpty())
      {
         Iterator iter = values.entrySet().iterator();
         while (iter.hasNext())
         {
            Map.Entry entry = (Map.Entry)iter.next();
            String attrName = (String)entry.getKey();
            AttributeValue av = (AttributeValue)entry.getValue();

            // A prefixed tag inside an attribute value of a prefixed tag
            // is reported instead of being validated
            DocumentElement attrElem = AttrValueUtil.getAttrValueElem(
                  av, (TagElem)elem, attrName);
            // When both the element and its attribute value element have prefixes, one message is
            // added and the attribute value element is not validated.
            if (elem.getTagPrefix() != null && attrElem.getTagPrefix() != null)
            {
               String msg = CoreResourceUtil.getInstance().getMessage(
                     ResourceKeys.baseName(),
                     "error.attrValueTag",
                     attrName);
               messages.add(new ElementMessage(
                     elem, msg, ElementMessage.WANNABE_ERROR));
               continue;
            }
            // Attribute value elements get the same element and validator checks, including checks
            // on their own attribute values.
            validateElem(attrElem, messages);
         }
      }
   }

}
