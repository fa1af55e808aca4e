/*
 * Adds a method name to a variable-and-field reference, so that printing, equality and hashing all
 * take the method into account.
 */
package com.m7.wide.webapp;

import com.m7.util.ObjectUtil;

/**
 * A reference to a method on a variable.
 */
public class MethodReference extends ValueReference
{
   private String mMethodName;

   public MethodReference(Variable var, String fieldName, String methodName)
   {
      super(var, fieldName);
      assert methodName != null;
      mMethodName = methodName;
   }
   
   public String getMethodName()
   {
      return mMethodName;
   }

   public String toString()
   {
      String s = super.toString();
      if (s != null && mMethodName != null)
      {
         // Appends the method after the inherited text; for example, variable bean with field item
         // and method size gives bean.item.size.
         s += '.' + mMethodName;
      }
      return s;
   } 

   public boolean equals(Object obj)
   {
      // Variable and field name must match first, then the method name.
      if (!super.equals(obj))
      {
         return false;
      }
      
      if (!(obj instanceof MethodReference))
      {
         return false;
      }
      
      MethodReference thatRef = (MethodReference) obj;
      return ObjectUtil.equalObjects(mMethodName, thatRef.mMethodName);
   }
   
   public int hashCode()
   {
      int hash = super.hashCode();
      if (mMethodName != null)
      {
         hash += mMethodName.hashCode();
      }
      return hash;
   }
}
