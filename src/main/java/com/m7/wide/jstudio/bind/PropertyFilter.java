package com.m7.wide.jstudio.bind;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.ValueReference;

/**
 * Accepts value references whose variable type might have fields.
 * Only properties are valid selections.
 */
public class PropertyFilter implements BindDialogVarFilter
{
   public boolean isValidSelection(ValueReference valRef)
   {
      // A bare variable has no field name, so only its properties can be chosen.
      return valRef.getFieldName() != null; // must be a property
   }
   
   public int acceptValueRef(ValueReference valRef)
   {
      // Variables whose type cannot have fields are rejected.
      return valRef.getVariable().getType().mightHaveFields() ? ACCEPT : SKIP;
   }
   
   /**
    * @return Always returns 1 (include) - value filtering only.
    */
   public int acceptElement(DocumentElement element)
   {
      return ACCEPT;
   }
}
