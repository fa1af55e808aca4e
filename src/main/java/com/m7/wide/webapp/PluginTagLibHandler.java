package com.m7.wide.webapp;

import com.m7.wide.Marker;
import com.m7.wide.mldoc.TagLibrary;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;

/**
 * Provides a mechanism to aid a plugin in providing tag lib support to a document type.
 */
public class PluginTagLibHandler
{
   /**
    * The base handler supports no tag libraries. Each method returns empty or null, and plugins
    * that provide tag libraries override these methods.
    */
   private WebAppPlugin mPlugin;

   /**
    * Constructor.
    */
   public PluginTagLibHandler( WebAppPlugin plugin )
   {
      mPlugin = plugin;
   }

   /**
    * Return the WebAppPlugin.
    */
   public WebAppPlugin getPlugin()
   {
      return mPlugin;
   }

   /**
    * Return a collection of taglib project URLs, or an empty collection.
    * 
    * @param docType - the framework docType for which the taglibs apply
    */
   public Collection getAvailableTagLibUrls( String docType )
   {
      // Returns the shared immutable empty list, so callers must not add to it.
      return Collections.EMPTY_LIST;
   }

   /**
    * Given a namespace and docType return the taglib URL from any available library. If there is no taglib associated
    * with the namespace, null is returned.
    * 
    * @param docType - the framework docType for which the taglibs apply.
    * @param nameSpace - a namespace that identifies a tag library.
    * @return a taglib if one is associated with the namespace, null otherwise.
    */
   public URL getTagLibUrlFromNameSpace( String docType, String nameSpace, String schemaLocation )
   {
      // By default no namespace resolves to a taglib. schemaLocation is ignored here.
      return null;
   }
   
   /**
    * Given a taglib URL return the URL of its associated helper file, if any.
    *
    * @param tagLibUrl - the URL to the taglib
    * @param tagLibUniqueId - the unique string identifier used if the extra information is located in a jar archive
    * @param docType - The doc type
    * @return the helper file's URL, or null if no helper file is present
    */
   public URL getTagLibExtraInfoUrl( URL tagLibUrl, String tagLibUniqueId, String docType )
   {
      // By default no taglib has a helper file.
      return null;
   }

   /**
    * Given a taglib URL, return the taglib. If it is not in the cache, create it and return it. If, after the
    * attempt, if it is not in the cache, return null.
    * 
    * @param url a url specifying a taglib.
    * @return a taglib if it is known, or if it can be created given the url, null otherwise.
    */
   public TagLibrary createTagLibrary( URL url )
   {
      // The default creates no library, so every URL is treated as unknown.
      return null;
   }

   /**
    * Given a tag name, get the associated Marker for the tag name. If found, return the marker, otherwise return null.
    * 
    * @param tagLib TagLibrary
    * @param tagName String
    */
   public Marker getTagMarker( TagLibrary tagLib, String tagName )
   {
      // The default finds no tag marker.
      return null;
   }

   /**
    * Given a tag name and an attribute name, get the associated Marker for the attribute. If found, return the marker,
    * otherwise return null.
    * 
    * @param tagLib TagLibrary
    * @param tagName String
    * @param attrName String
    */
   public Marker getTagAttrMarker( TagLibrary tagLib, String tagName, String attrName )
   {
      // The default finds no attribute marker.
      return null;
   }

   /**
    * Indicates that the plugin configuration changed.
    */
   public void pluginConfigurationChanged()
   {
   }
}
