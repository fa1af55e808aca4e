package com.m7.wide.mldoc;

import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.ResourceUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class for working with tag and attribute meta data (RDTD data). Usually meta data is loaded
 * into a TagLibrary, which provides a better API.
 */
public class MetaDataUtil {
   /**
    * Attribute naming which host IDE an element applies to; elements without it act as defaults
    * for every IDE.
    */
   public static final String HOST_IDE_ATTR = "host-ide";

   public static final String HOST_IDE_MAJOR_VERSION_ATTR = "host-ide-major-version";
   public static final String BUNDLE = "bundle";
   public static final String KEY = "key";



////////////////////////////////////////////// Private Constants 

   private static final String URI_RSRC_PREFIX = "m7-resource:";



////////////////////////////////////////////// Member Variables 

   /** a class in that app to identify class loader for */
   private static Class mSomeAppClass;

////////////////////////////////////////////// Public Methods

   /**
    * Given a parent node, finds the element containing IDE specific values for the given host IDE.
    * e.g.:
    * <tagName host-ide="Eclipse" host-ide-major-version="2">
    * ...
    * </tagName>
    * @param rootNode the root element of host IDE specific tags to search.
    * @param tagName the name of the host IDE specific tag. In example above,
    * this is "tag-decoration".
    * @return the host-specific element or null if none found for the given
    * IDE name and version.
    */
   public static Element getHostIdeElem(Element rootNode, String tagName) {
      // getElementsByTagName searches all descendants in document order, not only direct children.
      NodeList nodeList = rootNode.getElementsByTagName(tagName);
      int count = nodeList.getLength();
      if (count == 0) {
         return null;
      }

      // If several elements lack host-ide, the last one seen becomes the default.
      Element defaultElem = null; // if one found with no host-specific attr, then this is it
      String hostIdeName = WideEnv.getEnv().getHostIdeName();
      int majorVersion = WideEnv.getEnv().getHostIdeMajorVersion();

      // The first element naming this IDE with a satisfied version wins, even over a default seen
      // earlier. Elements naming a different IDE are never returned.
      for (int i=0; i<count; i++) {
         Element childElem = (Element) nodeList.item(i);
         String elemHostIde = XmlUtil.getElemAttrValue(childElem, HOST_IDE_ATTR);
         if (ObjectUtil.equalObjects(elemHostIde, hostIdeName)) {
            String majorVersionStr = XmlUtil.getElemAttrValue(childElem, HOST_IDE_MAJOR_VERSION_ATTR);
            if (majorVersionStr != null) {
               // A non-numeric version attribute makes parseInt throw NumberFormatException.
               int requiredVersion = Integer.parseInt(majorVersionStr);
               // The version is a minimum. For example, an element requiring "4" is skipped when
               // the host major version is 3, and matches on 3 or lower.
               if (requiredVersion > majorVersion) {
                  continue;
               }
            } 
            return childElem;
         } else {
            if (elemHostIde == null) {
               defaultElem = childElem;
            }
         }
      }
      return defaultElem;   
   }

   /**
    * Given an element which may contain localized text (e.g., it contains a
    * bundle and key attribute), retrieve the specified localized string.
    * @param elem the element to retrieve localized text from. This element may
    * be null. If it doesn't contain a bundle, it will be parsed for text.
    * @param defaultBundle the bundle to use if elem doesn't have a bundle attribute.
    * May be null.
    * @param loader the ClassLoader to use to locate the bundle.
    * See {@link ResourceUtil#getMessage(String,String,ClassLoader)} for details.
    * @return the localized string or null if none could be found.
    */
   public static String getRsrcText(Element elem, String defaultBundle, ClassLoader loader) {
      if (elem == null) {
         return null;
      }

      // A bundle attribute on the element overrides defaultBundle.
      String bundle = XmlUtil.getElemAttrValue(elem, BUNDLE);
      if (bundle == null) {
         bundle = defaultBundle;
      }
      String key = XmlUtil.getElemAttrValue(elem, KEY);
      // Without both a bundle and a key, the element's own text is used instead of a resource
      // lookup.
      if ((bundle == null) || (key == null)) {
         return XmlUtil.getTagText(elem);
      } else {
         return ResourceUtil.getInstance().getMessage(bundle, key, loader);
      }
   }

   /**
    * Tests a version against a version pattern.
    * @param versionPattern the version pattern to test. e.g., ">=5".
    * May be null. (In which case this method returns true.)
    * @param version the version to test against.
    * @return true if version matches pattern; false if not.
    */
   public static boolean checkVersion(String versionPattern, int version) {
      if (versionPattern == null) {
         return true;
      }
      // Index of the first digit. It stays 0 when the pattern starts with a digit, such as "5", or
      // has no digit at all.
      int versionIndex = 0;
      int n = versionPattern.length();
      for (int i=0; i<n; i++) {
         char c = versionPattern.charAt(i);
         if (Character.isDigit(c)) {
            versionIndex = i;
            break;
         }
      }

      String operator;
      String versionStr;
      // A bare number means equality. A pattern with no digit reaches parseInt whole and throws
      // NumberFormatException.
      if (versionIndex == 0) {
         operator = "=";
         versionStr = versionPattern;
      } else {
         // Spaces between operator and number are allowed: ">= 5" gives operator ">=" and number
         // "5".
         operator = versionPattern.substring(0, versionIndex).trim();
         versionStr = versionPattern.substring(versionIndex);
      }
      int testVersion = Integer.parseInt(versionStr);
      if (operator.equals("=")) {
         return (version == testVersion);
      } else if (operator.equals("<")) {
         return (version < testVersion);
      } else if (operator.equals("<=")) {
         return (version <= testVersion);
      } else if (operator.equals(">")) {
         return (version > testVersion);
      } else if (operator.equals(">=")) {
         return (version >= testVersion);
      }
      // An operator outside =, <, <=, >, >= (for example "!=") ends up here, returning false when
      // assertions are off.
      assert false;
      return false;
   }
   
   /**
    * Get a map of parameters in a widget definition.
    * @param rootNode the element to search for parameter elements.
    * @param paramTagName the tag name of parameters to search for.
    * @return the map that was found. If none found, an empty map (never null).
    */
   public static Map getParams(Element rootNode, String paramTagName) {
      NodeList nodeList = rootNode.getElementsByTagName(paramTagName);
      int count = nodeList.getLength();
      if (count == 0) {
         // The shared immutable empty map is returned here, so callers must not add entries to the
         // result.
         return Collections.EMPTY_MAP;
      }

      Map map = new HashMap(count);
      for (int i=0; i<count; i++) {
         Element elem = (Element) nodeList.item(i);
         String ideName = XmlUtil.getElemAttrValue(elem, HOST_IDE_ATTR);
         // Parameters with no host-ide apply to all IDEs. Those naming another IDE are dropped.
         if ((ideName == null) || ideName.equals(WideEnv.getEnv().getHostIdeName())) {
            String name = XmlUtil.getElemAttrValue(elem, "name");
            String value = XmlUtil.getElemAttrValue(elem, "value");
            assert (name != null) && (value != null);
            // For duplicate names, the later element in document order overwrites the earlier one.
            map.put(name, value);
         }
      }
      return map;
   }

   /**
    * Resolve m7 application resource URIs into URLs. These URIs are used for
    * webapp resources, palettes, tag libraries, etc. Example URIs include:
    * <li><b>m7-resource:foo/bar.jpg</b> - resource in the class loader of the
    *     plugin the reference URL belongs to.</li>
    * <li><b>bar/foo.jpg</b> - URL relative to palette, tag library, or other document
    *     resource URL.</li>
    * <li><b>/foo/bar.jpg</b> - URL relative to application root directory.</li> 
    *  
    * @param refUrl the reference URL. (e.g., the URL of the palette, tag library, etc.)
    * for resolving the path URI.
    * @param uriStr the URI to resolve.
    * @return the URL. Null if the URI is null.
    */
   public static URL resolveRsrcUri(URL refUrl, String uriStr) {
      if (uriStr == null) {
         return null;
      }
      if (uriStr.startsWith(URI_RSRC_PREFIX)) {
         // resource is loaded through the class loader of the plugin owning refUrl
         uriStr = uriStr.substring(URI_RSRC_PREFIX.length());

         // The class loader comes from the plugin that owns refUrl.
         String pluginID = WideEnv.getEnv().determinePlugin(refUrl);
         ClassLoader cl = null;
         if (pluginID != null) {
            cl = WebAppPluginMetaData.getWebAppPluginClassLoader(pluginID);
         }
         // If no plugin class loader is found, an error is logged and the loader of UrlUtil's
         // class is used instead. That class is cached in mSomeAppClass.
         if (cl == null) {
            LogMgr.getLog("resource.loading").error(
               "MetaDataUtil.resolveRsrUri cant determine plugin for:" + refUrl.toExternalForm());
            if (mSomeAppClass == null) {
               mSomeAppClass = new UrlUtil().getClass();
            }
            cl = mSomeAppClass.getClassLoader();
         }
         // ClassLoader.getResource returns null when the resource is absent.
         return cl.getResource(uriStr);
      } else if (uriStr.startsWith("/")) {
         // rooted at bundle directory
         uriStr = uriStr.substring(1);
         // The leading slash was stripped so the path resolves relative to the base URL. For
         // example, "/foo/bar.jpg" becomes "foo/bar.jpg" under getBaseUrl().
         URL rootUrl = WideEnv.getEnv().getBaseUrl();
         return UrlUtil.resolveUri(rootUrl, uriStr);
      } else {
         // relative to document's URL
         return UrlUtil.resolveUri(refUrl, uriStr);
      }
   }
} // end of class MetaDataUtil
