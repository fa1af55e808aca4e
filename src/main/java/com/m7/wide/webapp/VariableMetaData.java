package com.m7.wide.webapp;

import java.io.Serializable;

/**
 * Helper class for an object holding information for a variable, such as its name, type, scope and description.
 */
public class VariableMetaData implements Serializable
{
   
   /** "page" */
   public static final String PAGE_SCOPE = "page"; 
   /** "request" */
   public static final String REQUEST_SCOPE = "request";
   /** "session" */
   public static final String SESSION_SCOPE = "session";
   /** "application" */
   public static final String APPLICATION_SCOPE = "application";
   /** "at-begin" */
   public static final String AT_BEGIN_SCOPE = "at-begin";
   /** "at-end" */
   public static final String AT_END_SCOPE = "at-end";
   /** "nested" */
   public static final String NESTED_SCOPE = "nested";
      
   
   
   /** The name of a variable as given in the JSP/JSF, usually a value expression */
   private String mNameGiven = null;
   /**
    * This copies mNameGiven while it is still null, so it starts null. After construction it is
    * independent of mNameGiven.
    */
   private String mNameFromAttribute = mNameGiven;
   private String mVariableTypeName = null;
   /**
    * Starts null, and setVariableTypeName does not change it.
    */
   private String mTypeFromAttribute = mVariableTypeName;
   /**
    * Variable.scopeFromStr compares scope strings against the constants above and treats null as
    * page scope.
    */
   private String mScopeGiven = null;
   /**
    * Starts null, and setScopeGiven does not change it.
    */
   private String mScopeFromAttribute = mScopeGiven;
   /**
    * false until setDeclare is called.
    */
   private boolean mDeclare;
   private String mDescription;
   
   /**
    * @return the name
    */
   public String getNameGiven()
   {
      return mNameGiven;
   }
   /**
    * @param name the name to set
    */
   public void setNameGiven( String name )
   {
      mNameGiven = name;
   }
   
   /**
    * @return the name
    */
   public String getNameFromAttribute()
   {
      return mNameFromAttribute;
   }
   /**
    * @param name the issued name to set from an id="name" attribute
    */
   public void setNameFromAttribute( String name )
   {
      mNameFromAttribute = name;
   }

   /**
    * @return the variable class name
    */
   public String getVariableTypeName()
   {
      return mVariableTypeName;
   }
   /**
    * @param vc the variable type name
    */
   public void setVariableTypeName( String vc )
   {
      mVariableTypeName = vc;
   }
   
   /**
    * @return the typeName
    */
   public String getTypeFromAttribute()
   {
      return mTypeFromAttribute;
   }
   /**
    * @param name the typeName from an attribute type="typeName" to set
    */
   public void setTypeFromAttribute( String name )
   {
      mTypeFromAttribute = name;
   }

   /**
    * @return the scope
    */
   public String getScopeGiven()
   {
      return mScopeGiven;
   }
   /**
    * @param scope the scope to set
    */
   public void setScopeGiven( String scope )
   {
      mScopeGiven = scope;
   }
   /**
    * @return the scope
    */
   public String getScopeFromAttribute()
   {
      return mScopeFromAttribute;
   }
   /**
    * @param name the scope from an attribute scope="xxx" to set
    */
   public void setScopeFromAttribute( String name )
   {
      mScopeFromAttribute = name;
   }
   /**
    * @return the declare
    */
   public boolean isDeclare()
   {
      return mDeclare;
   }
   
   /**
    * @param declare the declare to set
    */
   public void setDeclare( boolean declare )
   {
      mDeclare = declare;
   }
   /**
    * @return the description
    */
   public String getDescription() {
      return mDescription;
   }
   /**
    * @param desc the description to set
    */
   public void setDescription( String desc ) {
      mDescription = desc;
   }
}
