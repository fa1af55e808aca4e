package com.m7.wide.jstudio.bind;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of the VariblesTreeFilter that fitlers out all variables
 * that are not referenced by an element in the document.
 */
public class UsedValRefFilter implements VariablesTreeFilter
{
   private Document mDocument;
   /**
    * Null means not yet computed; refresh sets it back to null.
    */
   private HashSet mValRefs;

   /**
    * UsedValRefFilter constructor.
    */
   public UsedValRefFilter(Document doc)
   {
      mDocument = doc; 
   }

   /**
    * Clear lazy state.
    */
   public void refresh()
   {
      // clear lazy loaded value references to they can be then recomputed
      mValRefs = null; 
   }

   /**
    * Build set of ValueReferences used in document.
    */
   private void computeValueRefs()
   {
      ElementIterator iter = mDocument.getElementIterator(new Range(0, mDocument.getLength()),
         ElementIterator.SHOW_VAR_REFS, null);
      // Gathers the references of every element the iterator yields across the whole document.
      mValRefs = new HashSet();
      while (iter.hasNext())
      {
         DocumentElement elem = (DocumentElement) iter.next();
         Set elemValRefs = ElementUtil.getValueRefs(elem);
         mValRefs.addAll(elemValRefs);
      }
   }

   /**
    * Returns 1 (accept) when the reference is already used, 2 (reject) otherwise.
    * But if valRef corresponds to a parent, i.e. without field name (and is
    * of struct type), then any usage of that variable should be accepted.
    * Also, if the valRef has a field name, then accept it when any used
    * valRef has a sub field of that field.
    */
   public int acceptValueRef(ValueReference valRef)
   {
      // Built on first use and reused until refresh is called.
      if (mValRefs == null)
         computeValueRefs(); // so we don't do it until we first need it

      if (mValRefs.contains(valRef))
         return ACCEPT;

      String fieldName = valRef.getFieldName();
      if (fieldName != null)
      {
         // A field also accepts used references to its sub fields.
         fieldName += '.';
         for (Iterator iter = mValRefs.iterator(); iter.hasNext(); )
         {
            String usedFieldName = ((ValueReference)iter.next()).getFieldName();
            if (usedFieldName != null)
            {
               if (usedFieldName.startsWith(fieldName))
                  return ACCEPT;
            }
         }
      }
      else
      {
         // A ValueRef corresponding to a complex variable (whole) also accepts (by default)
         // all variable references that are fields of this variable.
         Variable var = valRef.getVariable();
         // A whole variable whose type may have fields is accepted when any used reference names
         // the same variable.
         if (var.getType().mightHaveFields())
         {
            for (Iterator iter = mValRefs.iterator(); iter.hasNext(); )
            {
               ValueReference usedValRef = (ValueReference)iter.next();
               if (usedValRef.getVariable().equals(var))
                  return ACCEPT;
            }
         }
      }

      return SKIP;
   }

   /**
    * Always accepts elements so that used variables deep in "if" or "for" loops
    * are a part of the set.
    */
   public int acceptElement(DocumentElement element)
   {
      // Always ACCEPT, so the filter never rejects an element.
      return ACCEPT;
   }
      
}
