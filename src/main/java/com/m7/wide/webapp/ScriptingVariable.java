package com.m7.wide.webapp;

/**
 * Encapsulates a variable declared in a demarcated code block of a script.
 */
public class ScriptingVariable extends Variable
{
   /** start offset of demarcated block in source code */
   private int mOffset;
   private int mLen;


   /**
    * Constructor
    * @param name
    * @param type
    * @param offset
    * @param len
    */
   public ScriptingVariable( String name, DataType type, int offset, int len )
   {
      // A scripting variable always has at-begin scope, whatever scope the caller intended.
      super( name, type, Variable.AT_BEGIN_SCOPE );
      mOffset = offset;
      mLen = len;
   }

   /**
    * @return start offset of demarcated block in source code.
    */
   public int getOffset()
   {
      return mOffset;
   }

   /**
    * @return length of demarcated code in source code.
    */
   public int getLength()
   {
      return mLen;
   }

   public boolean equals( Object obj )
   {
      if( super.equals( obj ) )
      {
         if( obj instanceof ScriptingVariable )
         {
            ScriptingVariable thatVar = (ScriptingVariable)obj;
            // The same name and type at a different block position make a distinct variable.
            return mOffset == thatVar.mOffset && mLen == thatVar.mLen;
         }
      }
      return false;
   }

   public int hashCode()
   {
      // Uses the same fields as equals.
      return super.hashCode() + mOffset + mLen;
   }
   
}
