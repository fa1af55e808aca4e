/*
 * Holds a declared variable's name, DataType and scope, plus bit flags for scripting, validation
 * and a pending type reload. checkTypeChange sets the reload flag when the variable's type depends
 * on a changed type name, and the next getType call then marks the type unloaded once and clears
 * the flag. equals and hashCode use only name, type and scope.
 */
package com.m7.wide.webapp;

import com.m7.util.ObjectUtil;
import com.m7.wide.FileMessage;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;

/**
 * A variable is something that defines a type and an associated name. Somewhere, it is used to declare a variable which can then be
 * referred to by another expression to get or set its values.
 */
public class Variable
{
   private String mName;
   private DataType mType;
   private byte mScope;
   private FileMessage mErrorMessage;
   /**
    * Packs the RECOMPUTE_TYPE, SCRIPTABLE and VALIDATION bits into one byte.
    */
   private byte mFlags;
      
   private static final byte RECOMPUTE_TYPE = 1;
   private static final byte SCRIPTABLE = 1 << 1;
   private static final byte VALIDATION = 1 << 2;     
   
   /**
    * setScope stores these values 1 to 7 in a byte, and scopeFromStr maps the VariableMetaData
    * scope strings onto them.
    */
   public static final int PAGE_SCOPE = 1;
   public static final int REQUEST_SCOPE = 2;
   public static final int SESSION_SCOPE = 3;
   public static final int APPLICATION_SCOPE = 4;
   public static final int AT_BEGIN_SCOPE = 5;
   public static final int AT_END_SCOPE = 6;
   public static final int NESTED_SCOPE = 7;

   public Variable(String name, DataType type, int scope)
   {
      // A null name is stored as an empty string, so equals and hashCode treat it like any other
      // name.
      if (name == null)
         name = "";
      mName = name;
      setType(type);
      setScope(scope);
      // New variables start scriptable and validated, with no type reload pending.
      mFlags = SCRIPTABLE | VALIDATION;
   }

   public String getName()
   {
      return mName;
   }
   
   public void setName(String name)
   {
      mName = name;
   }

   public DataType getType()
   {
      // A reload is pending from checkTypeChange, which sets this bit only while mType is
      // non-null. The type is marked unloaded so it reloads, and clearing the bit makes this
      // happen once per detected change.
      if((mFlags & RECOMPUTE_TYPE) != 0)
      {
         mType.setLoaded(false);
         mFlags = (byte)(mFlags & (~RECOMPUTE_TYPE));
      }
      return mType;
   }
   
   public void setType(DataType type)
   {
      mType = type;
   }
   
   public int getScope()
   {
      return mScope;
   }
   
   public void setScope(int scope)
   {
      // The assert runs only when assertions are enabled; otherwise any int is cast to a byte as
      // given.
      assert scope == PAGE_SCOPE || scope == REQUEST_SCOPE || scope == SESSION_SCOPE || scope == APPLICATION_SCOPE
         || scope == AT_BEGIN_SCOPE || scope == AT_END_SCOPE || scope == NESTED_SCOPE;
      mScope = (byte)scope;
   }
   
   public String getDescription()
   {
      return null;
   }

    public static int scopeFromStr( String scopeStr )
    {
        // A missing scope means page scope; any unrecognized scope means nested scope.
        if( scopeStr == null || scopeStr.equals( VariableMetaData.PAGE_SCOPE ) )
        {
            return PAGE_SCOPE;
        }
        if( scopeStr.equals( VariableMetaData.REQUEST_SCOPE ) )
        {
            return REQUEST_SCOPE;
        }
        if( scopeStr.equals( VariableMetaData.SESSION_SCOPE ) )
        {
            return SESSION_SCOPE;
        }
        if( scopeStr.equals( VariableMetaData.APPLICATION_SCOPE ) )
        {
            return APPLICATION_SCOPE;
        }
        if( scopeStr.equals( VariableMetaData.AT_BEGIN_SCOPE ) )
        {
            return AT_BEGIN_SCOPE;
        }
        if( scopeStr.equals( VariableMetaData.AT_END_SCOPE ) )
        {
            return AT_END_SCOPE;
        }
        
        // Both the nested scope string and any unrecognized string, such as "foo", end up here and
        // yield 7.
        return NESTED_SCOPE;
 
    }
   
    public boolean isScriptable()
    {
       return (mFlags & SCRIPTABLE) != 0; 
    }
    
    public void setScriptable(boolean isScriptable)
    {
       if (isScriptable)
       {
          mFlags |= SCRIPTABLE;
       }
       else
       {
          mFlags &= ~SCRIPTABLE;
       }
    }

    public boolean getValidation()
    {
       return (mFlags & VALIDATION) != 0; 
    }
    
    public void setValidation(boolean validation)
    {
       if (validation)
       {
          mFlags |= VALIDATION;
       }
       else
       {
          mFlags &= ~VALIDATION;
       }
    }
  
   
   
    public FileMessage getErrorMessage()
    {
       return mErrorMessage;
    }
    
    public void setErrorMessage(FileMessage errMsg)
    {
       mErrorMessage = errMsg;
    }
    
    /**
     * if the variable's type depends on a changed type, mark the variable as requiring its type to be reloaded
     * @return true if the Variable depends on the changed type.
     */
    public boolean checkTypeChange(String typeName)
    {
       // A reload is already pending, so the dependency is reported without checking the type
       // again.
       if((mFlags & RECOMPUTE_TYPE) != 0)
          return true;
       if (mType != null && mType.dependsOn(typeName))
       {
          // The next getType call consumes this bit.
          mFlags |= RECOMPUTE_TYPE;
          return true;
       }
          
       return false;
    }

    public void collectArtifacts( IArtifactCollectionMgr mgr, IArtifact src, DocumentElement docElem )
    {
        // Calling getType may trigger the pending reload. Only types that are not synthetic and
        // that have a dependency type name record a type reference.
        String typeName = getType().getDependencyTypeName();
        if ( typeName != null && !getType().isSynthetic() )
        {
            mgr.addTypeReference( src, typeName, docElem, null, true );
        }
   }

   
   public boolean equals(Object obj)
   {
      if (!(obj instanceof Variable))
         return false;
      
      Variable thatVar = (Variable)obj;
      // Flags and the error message are left out, so two variables differing only in those are
      // equal.
      return ObjectUtil.equalObjects(mName, thatVar.mName) &&
             ObjectUtil.equalObjects(mType, thatVar.mType) &&
             mScope == thatVar.mScope ;
   }
   
   public int hashCode()
   {
      // Sums the scope and the hashes of name and type, the same fields equals compares.
      int hash = mScope;
      if (mName != null)
      {
         hash += mName.hashCode();
      }
      if (mType != null)
      {
         hash += mType.hashCode();
      }
      return hash;
   }
}
