/*
 * Builds tag elements by reflection: it loads the class named by the tag definition through the
 * plugin-aware class finder, using the definition's plugin ID, and calls that class's constructor
 * that takes one Document.
 */
package com.m7.wide.mldoc;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;

import java.lang.reflect.Constructor;

public class DefaultElemFactory implements ElementFactory
{
   public TagElem createTagElem(Document document, TagLibrary taglib,
      TagDefinition elemType)
   {
      String className = elemType.getElementClassName();
      // A definition with no element class name yields no element rather than an error.
      if (className == null)
         return null;
      try
      {
         Constructor constructor = PluginAwareClassFinder
            .getClass(className, elemType.getElementClassNamePluginID())
            .getConstructor(mConstructorArgs);
         mConstructorParam[0] = document;
         return (TagElem)constructor.newInstance(mConstructorParam);
      }
      catch (Exception x)
      {
         // Any failure, such as a missing class, no Document constructor or a constructor that
         // throws, is logged and turned into a null result.
         LogMgr.getUnhandledExceptionLogger().error(
            "DefaultElemFactory.createTagElem:", x);
         return null;
      }
      finally
      {
         // The argument array is shared across calls, so the document is cleared afterwards and
         // the array does not keep it referenced.
         mConstructorParam[0] = null;
      }
   }

   private static Class[] mConstructorArgs = { Document.class };

   private Object[] mConstructorParam = new Object[1];
}
