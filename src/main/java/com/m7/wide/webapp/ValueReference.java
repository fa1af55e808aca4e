package com.m7.wide.webapp;

import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.Marker;
import com.m7.wide.webapp.DataType.Field;

import java.util.List;

/**
 * Represents a reference to a value of a (complex) Java type.
 */
public class ValueReference
{
   private Variable mVar;
   private String mFieldName;
   private Field mField;
   /**
    * Bit set made of UNKNOWN_VAR and FIELD_COMPUTED.
    */
   private byte mFlags;

   public static final char COMPLEX_FIELD_SEP = '.';

   /** Indicates that the referenced variable is unknown. */
   private static final byte UNKNOWN_VAR = 1;

   /**
    * Set once getField has resolved mField. A null result is also cached and is not retried.
    */
   private static final byte FIELD_COMPUTED = 1 << 1;

   public ValueReference(Variable var)
   {
      this(var, null);
   }

   public ValueReference(Variable var, String fieldName)
   {
      mVar = var;
      mFieldName = fieldName;
   }

   public Variable getVariable()
   {
      return mVar;
   }

   public String getFieldName()
   {
      return mFieldName;
   }

   /**
    * @return the field refered to, or null if the field could not be found.
    */
   public Field getField()
   {
      // Resolution happens only on the first call with a field name. Later calls return the cached
      // field, or the cached null.
      if (mFieldName != null && (mFlags & FIELD_COMPUTED) == 0)
      {
         mFlags |= FIELD_COMPUTED;
         mField = null;
         Field[] fields = getFieldPath();
         if (fields != null)
         {
            mField = fields[fields.length - 1];
         }
      }
      return mField;
   }

   public Field[] getFieldPath()
   {
      if (mFieldName == null)
      {
         return null;
      }
      Field field;
      DataType dt = mVar.getType();
      // A dotted name is resolved one segment at a time. For "address.city", "address" is looked
      // up on the variable's type, then "city" on the type of address.
      if (mFieldName.indexOf(ValueReference.COMPLEX_FIELD_SEP) < 0)
      {
         // Just a simple variable reference.
         field = getDataTypeField(dt, mFieldName);
         if (field == null)
         {
            return null;
         }
         return new Field[] { field };
      }
      
      List fieldNames = StringUtil.strToList(mFieldName, ValueReference.COMPLEX_FIELD_SEP);
      int count = fieldNames.size();
      Field[] fields = new Field[count];
      for (int i = 0; i < count; i++) 
      {
         String fieldName = (String)fieldNames.get(i);
         // Any unresolved segment makes the whole path null.
         if ((field = getDataTypeField(dt, fieldName)) == null)
         {
            return null;
         }
         fields[i] = field;
         dt = field.getType();
      }
      
      return fields;
   }
   /**
    * Returns a FieldInfo for each name in the field path. Fields are resolved along the type hierarchy as far as
    * possible; once a field cannot be found, it and all following entries have a null mField
    * (e.g. for Frame1.Widget1.foo where the frame type does not define Widget1, the entries for Widget1 and foo
    * have no field).
    * 
    * @return the field infos of the path, or null if there is no field name.
    */
   public FieldInfo[] getFieldsInfo()
   {
      if (mFieldName == null)
      {
         return null;
      }
      Field field;
      DataType dt = mVar.getType();
      if (mFieldName.indexOf(ValueReference.COMPLEX_FIELD_SEP) < 0)
      {
         // A single name always yields one entry, even if its field is missing.
         FieldInfo fi = new FieldInfo(mFieldName, getDataTypeField(dt, mFieldName));
         // Just a simple variable reference.
         return new FieldInfo[] { fi };
      }
      
      List fieldNames = StringUtil.strToList(mFieldName, ValueReference.COMPLEX_FIELD_SEP);
      int count = fieldNames.size();
      FieldInfo[] fia = new FieldInfo[count];
      for (int i = 0; i < count; i++) 
      {
         String fieldName = (String)fieldNames.get(i);
         field = null;
         // Once a segment fails, dt stays null. The remaining entries keep their names but get no
         // field.
         if ( dt != null)
         {
            field = getDataTypeField(dt, fieldName);
            if (field != null)
               dt = field.getType();
            else
               dt = null;
         }
         fia[i] = new FieldInfo(fieldName, field);
      }
      
      return fia;
   }

   public Marker getFieldMarker()
   {
      Field [] fields = getFieldPath();
      // A marker is taken relative to the type that owns the last field. That is the variable's
      // type for a single field, otherwise the type of the preceding field.
      if (fields == null || fields.length == 0)
         return null;
      
      Marker marker = null;
      if (fields.length == 1)
      {
         Variable var = getVariable();
         if (var != null)
         {
            marker = fields[0].getMarker(var.getType());
         }
      }
      else
      {
         marker = fields[fields.length - 1].getMarker(fields[fields.length - 2].getType()); 
      }      
      
      return marker;
   }
   
   private Field getDataTypeField(DataType dt, String fieldName)
   {
      Field field = dt.getField(fieldName);
      if (field == null)
      {
         // If an subscripted array then truncate the subscript and get the original field type.
         int index = fieldName.indexOf('[');
         // index > 0 means only a name with text before the bracket is cut. For example,
         // "items[0]" becomes "items".
         if (index > 0)
         {
            fieldName = fieldName.substring(0, index);
            field = dt.getField(fieldName);   
         }  
      }
      
      return field;
   }

   public DataType getType()
   {
      // If a field name is given but cannot be resolved, the variable's own type is returned.
      Field field = getField();
      if (field != null)
      {
         return field.getType();
      }
      Variable var = getVariable();
      if (var != null)
      {
         return var.getType();
      }
      
      return null;
   }
   
   public boolean isUnknownVar()
   {
      return (mFlags & UNKNOWN_VAR) != 0;
   }

   public void setUnknownVar()
   {
      mFlags |= UNKNOWN_VAR;
   }

   public boolean isValid()
   {
      // Valid means the variable is known and any field name resolves.
      return !isUnknownVar() && (getFieldName() == null || getField() != null);
   }

   public String toString()
   {
      if (mVar == null)
         return "";
      
      String varName = mVar.getName();
      if (mFieldName != null)
      {
         return varName + ValueReference.COMPLEX_FIELD_SEP + mFieldName;
      }
      return varName;
   }

   /**
    * Return true if the other object is equivalent. Note that this isn't the same as being
    * identical. This equals() will return true if the other object points to an equal variable 
    * and has the same field name.
    */
   public boolean equals(Object obj)
   {
      // Flags and the cached field are ignored, so resolution state does not affect equality.
      if (!(obj instanceof ValueReference))
      {
         return false;
      }
      ValueReference thatRef = (ValueReference)obj;
      return ObjectUtil.equalObjects(mVar, thatRef.mVar) && 
             ObjectUtil.equalObjects(mFieldName, thatRef.mFieldName);
   }

   public int hashCode()
   {
      int hash = 0;
      if (mVar != null)
      {
         hash += mVar.hashCode();
      }
      if (mFieldName != null)
      {
         hash += mFieldName.hashCode();
      }
      return hash;
   }

   /*
    * Helper class to hold fields in the field path from a Variable reference, such as see getFieldsInfo
    */
   public static class FieldInfo
   {
      public String mFieldName;
      /**
       * A null mField marks a path segment that could not be resolved.
       */
      public Field mField; // might be null, see getFieldsInfo
      FieldInfo( String fieldName )
      {
         mFieldName = fieldName;
      }

      FieldInfo( String fieldName,  Field field )
      {
         mFieldName = fieldName;
         mField = field;
      }
   }
}
