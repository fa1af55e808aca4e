package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagFinder;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.TagLibElem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles persisting of transient TagLibBinding objects.
 *
 *<p>Transient TagLibBinding objects are added when a DocFragmentElem
 * contains elements from a TagLib that isn't already referenced by
 * the Document.
 */
public class TransientRefsHandler
{
   private Document mDocument;

   public TransientRefsHandler(Document document)
   {
      mDocument = document;
   }

   // Converts the transient tag lib bindings to persistent ones and inserts
   // a tag lib element for each of them into the document.
   public void persistTransientRefs()
   {
      List transients = getTransientTagLibs();
      // Null means no binding is transient, so the document is left unchanged.
      if (transients == null) return;

      DocFragmentElem fragment = new DocFragmentElem(mDocument);

      // Locate the tag lib tag
      TagFinder.TagId[] tagIds =
            TagFinder.getTagsByType(mDocument, TagLibElem.class.getName());
      // The assert flags a document without a tag lib element when assertions are enabled.
      // Otherwise the check returns without changes.
      assert (tagIds != null);
      if (tagIds == null) return;
      // The first tag lib element found supplies the tag name and library url used to create every
      // new element.
      TagFinder.TagId  tagLibTagId = tagIds[0];

      // Add a TagLibElem for each transient binding
      int count=transients.size();
      for (int i=0; i<count; i++)
      {
         TagLibBinding tlb = (TagLibBinding)transients.get(i);

         // Create TagLibElem
         TagLibElem tagLibElem = (TagLibElem)DocumentUtil.createTagElement(
               mDocument, tagLibTagId.mTagName, tagLibTagId.mTagLibUrl);
         tagLibElem.setPrefix(tlb.getPrefix());
         tagLibElem.setTaglibUrl(tlb.getTagLibrary().getUrl());

         // Add to fragment
         fragment.appendChild(tagLibElem);

         // Once marked non-transient, the binding is not picked up again by a later call.
         tlb.setTransient(false);
      }

      // Add to document
      int offset = DocModifierUtil.getDirectiveInsertionOffset(mDocument);
      // All new elements are inserted through a single zero-length replace at the directive
      // insertion offset.
      mDocument.getModifier().replace(new Range(offset, 0), fragment);
   }

   public boolean addTransientRefs(DocFragmentElem fragment)
   {
      // Require the source document to be in the same webapp
      if (fragment.getDocument().getWebApp() != mDocument.getWebApp())
      {
         return false;
      }

      // Fail if the document doesn't contain a tag lib element
      TagFinder.TagId[] tagIds =
            TagFinder.getTagsByType(mDocument, TagLibElem.class.getName());
      if (tagIds == null) return false;

      // The set is shared by the whole recursion, so each prefix is handled only at its first
      // occurrence.
      Set prefixSet = new HashSet();
      return addTransientRefs(fragment, prefixSet);
   }

   /**
    * Looks at the element, the elements of its attribute values and its
    * children. For each new prefix whose tag lib isn't bound in this
    * document, adds a binding marked as transient.
    *
    * @return true if any binding was added
    */
   private boolean addTransientRefs(DocumentElement srcElem, Set prefixSet)
   {
      boolean added = false;

      // If the element has a prefix...
      String prefix = srcElem.getTagPrefix();
      if (prefix != null && !prefixSet.contains(prefix))
      {
         // Remember the prefix
         prefixSet.add(prefix);

         // Add the binding if it doesn't already exist on this doc
         TagLibrary srcTagLib = ElementUtil.getTagLib(srcElem);
         if (srcTagLib != null &&
             DocumentUtil.getTagLibBinding(mDocument, srcTagLib.getUrl()) == null)
         {
            TagLibBinding tlBinding = new TagLibBinding(srcTagLib, prefix);
            tlBinding.setTransient(true);
            mDocument.addTagLibBinding(tlBinding);
            added = true;
         }
      }

      // Check the elements of the attribute values
      Map values = srcElem.getElemAttrValues();
      if (!values.isEmpty())
      {
         Iterator iter = values.values().iterator();
         while (iter.hasNext())
         {
            AttributeValue val = (AttributeValue)iter.next();

            // Get the document element that holds the attribute value content
            DocumentElement attrElem = val.getDocElement();
            // Elements inside attribute values can carry prefixes of their own, so they are
            // searched too.
            if (addTransientRefs(attrElem, prefixSet))
            {
               added = true;
            }
         }
      }

      // Check the child elements
      int childCount = srcElem.getChildrenCount();
      for (int i=0; i<childCount; i++)
      {
         // Examine the child element
         if (addTransientRefs(srcElem.getChild(i), prefixSet))
         {
            added = true;
         }
      }

      return added;
   }


   /**
    * @return a List of TagLibBinding objects with isTransient()==true, or null if none
    */
   private List getTransientTagLibs()
   {
      List transients = null;

      // Collect the transient bindings
      List bindingList = mDocument.getTagLibBindings();
      int count = bindingList.size();
      // Scanning from the end returns the transient bindings in reverse order of the document's
      // list.
      for (int i=count-1; i>=0; i--)
      {
         TagLibBinding tlb = (TagLibBinding)bindingList.get(i);
         if (tlb.isTransient())
         {
            if (transients == null) transients = new ArrayList();
            transients.add(tlb);
         }
      }

      return transients;
   }

}
