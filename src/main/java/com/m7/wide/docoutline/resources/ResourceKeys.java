package com.m7.wide.docoutline.resources;

import com.m7.util.ObjectUtil;

 /**
  * The ResourceKeys class provides the base name and class of this
  * package's resource bundle.
  */
 public class ResourceKeys
 {
   private static final String RSRC_FILE_NAME = "resources";

   public static String baseName()
   {
     // Names the bundle "resources" inside this class's package.
     return ObjectUtil.getPackageName(ResourceKeys.class.getName())
                      + "." + RSRC_FILE_NAME;
   }

   public static Class baseClass()
   {
     return ResourceKeys.class;
   }
 }
