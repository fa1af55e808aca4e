package com.m7.wide.webapp;

import java.util.Collection;

/**
 * An interface for finding method calls and the possible types of their parameters.
 */
public interface MethodTypeFinder
{
   
   Collection getMethodCalls( CodeAnalyzer.MethodDesc [] methods );

   Collection getInvokedMethods();

   
   /** Encapsulates a parameter to find */
   public final static class MethodParam
   {
      /** The value of the method parameter */
      public final String mValue;
      /** A list of the possible types the parameter can be */
      public final Collection mTypes;
      /** A utility field recording which MethodDesc the parameter is matched with */
      public CodeAnalyzer.MethodDesc mSearchFor;


      /**
       * @param searchFor the MethodDesc to search for.
       * @param value the value of the method parameter.
       * @param types a list of the possible types the parameter can be.
       */
      public MethodParam( CodeAnalyzer.MethodDesc searchFor, String value, Collection types)
      {
         // value and types are required. searchFor is not checked and, unlike them, is not final,
         // so a matcher can record which MethodDesc the parameter matched.
         assert value != null;
         assert types != null;
         mValue = value;
         mTypes = types;
         mSearchFor = searchFor;
      }
   }

}
