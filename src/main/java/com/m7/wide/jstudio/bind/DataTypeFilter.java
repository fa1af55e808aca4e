/*
 * Filters variables-tree value references by data type, using a category name given at
 * construction. acceptValueRef keeps a reference when its type might have fields, so containers
 * stay open for browsing, or when the type fits the category. isValidSelection demands a fitting
 * type, so a container can be shown yet still not be chosen. isValidType holds the category rules,
 * and every one of them lets unknown types through.
 */
package com.m7.wide.jstudio.bind;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

public class DataTypeFilter implements BindDialogVarFilter
{
   public static final String ALL = "all";
   public static final String STRING = "string";
   public static final String NUMERIC = "numeric";
   public static final String DATE = "date";
   public static final String STRING_NUMERIC = "string-numeric";
   public static final String STRING_DATE = "string-date";
   public static final String BOOLEAN = "boolean";
   public static final String ENUMERABLE = "enumerable";
   
   private String mFilterName;
   
   public DataTypeFilter(String filterName)
   {
      mFilterName = filterName;
   }
   
   protected boolean isValidType(DataType type)
   {
      // Unknown types and the "all" category match everything, so no other check is needed.
      if (type.isUnknown() || mFilterName.equals(ALL))
         return true;
         
      if (mFilterName.equals(STRING))
         return type.isString();
      else if (mFilterName.equals(NUMERIC))
         return type.isNumeric();
      else if (mFilterName.equals(DATE))
         return type.isDate();
      else if (mFilterName.equals(STRING_NUMERIC))
         return type.isString() || type.isNumeric(); 
      else if (mFilterName.equals(STRING_DATE))
         return type.isString() || type.isDate();
      else if (mFilterName.equals(BOOLEAN))
         return type.isBoolean();
      else if (mFilterName.equals(ENUMERABLE))
         return type.isEnumerable();
      else
         assert(false);
      // A name that matches no constant trips the assertion when assertions are on; with them off,
      // every type is accepted.
      return true;
   }
   
   /**
    * Accept values refs that can represent valid types for the
    * set property.
    */
   public int acceptValueRef(ValueReference valRef)
   {
      DataType dt = valRef.getType();
      // With the "date" category, a bean type that might have fields is still shown so its date
      // properties can be reached, while a plain string type is skipped; a null type is always
      // skipped.
      if ((dt != null) && (dt.mightHaveFields() || isValidType(dt)))
         return ACCEPT;
         
      return SKIP;
   }

   public boolean isValidSelection(ValueReference valRef)
   {
      DataType dt = valRef.getType();
      // A null type is never a valid selection, even under "all".
      return (dt != null) && isValidType(dt);
   }
   
   /**
    * @return This method always returns 1 (include).
    */
   public int acceptElement(DocumentElement element)
   {
      return ACCEPT;
   }
}
