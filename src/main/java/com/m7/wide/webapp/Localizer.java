package com.m7.wide.webapp;

import com.m7.wide.FileChangeNotifier;
import com.m7.wide.Marker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Provides a mechanism for resolving resource bundles of a web app plugin and the files that make them up.
 * <p>
 * Created bundles and computed bundle file URLs are cached until the underlying files change.
 */
public abstract class Localizer
{
   /** Name of bundle files. */
   public final static String PROPERTIES_EXTENSION = "properties";

   /** Name of bundle files if the implementation exports them as classes. */
   public final static String CLASS_EXTENSION = "class";

   /** Extensions that are normal. */
   public final static Collection<String> STANDARD_EXTENSIONS = new HashSet<String>();
   /**
    * STANDARD_EXTENSIONS holds "properties" and "class". The one-argument getBundleUrls and
    * trackBundleFiles use it as the extension set.
    */
   static
   {
      Collections.addAll( STANDARD_EXTENSIONS, new String[] { PROPERTIES_EXTENSION, CLASS_EXTENSION } );
   }

   private WebAppPlugin mPlugin;

   /**
    * Created lazily by getResourceBundle. resourceFilesChanged sets it back to null, which drops
    * every cached bundle at once.
    */
   private Map<BundleHashKey, ResourceBundle> mBundleMap; // Map of BundleHashKey to ResourceBundle
   /**
    * The outer key comes from getExtensionsKey, so any ordering of {"properties", "class"} shares
    * the entry "class:properties". The inner map caches computed URLs per base name.
    */
   private Map<String, Map<String, Collection<URL>>> mExtensionsBundleUrlMap // Map of extensions key to ( Map of
                                                                             // baseName to collection of URL )
   = new HashMap<String, Map<String, Collection<URL>>>();
   /**
    * A probe key reused for every lookup. Because it is mutated, it is only touched under the lock
    * on this and is never stored in the map itself.
    */
   private BundleHashKey mBundleHashKey;

   private FileChangeNotifier.ChangeListener mBundleFilesChangeListener;

   /**
    * Constructor.
    */
   public Localizer( WebAppPlugin plugin )
   {
      mPlugin = plugin;
      mBundleFilesChangeListener = new BundleFilesChangeListener();
   }

   /**
    * Return the WebAppPlugin.
    */
   public WebAppPlugin getPlugin()
   {
      return mPlugin;
   }

   /**
    * Gets the default resource bundle name (the default base name).
    * 
    * @return the default resource bundle name
    */
   public abstract String getDefaultBaseName();

   /**
    * Returns the base names of all the resource bundles that are used for the Localizer's locale. A Localizer can be
    * associated with a locale for which there can be multiple (internationalized) bundles. The names are in the order
    * in which the bundles will be searched.
    */
   public abstract Collection<String> getBaseNames();

   /**
    * Returns the base names of all bundles that are used by the Localizer (including those for other non-associated
    * locales).
    */
   public abstract Set<String> getAllBaseNames();

   /**
    * Attempts to create a ResourceBundle. Note that if the ResourceBundle is from an InputStream, it is the
    * responsibility of this method to close the stream, because the ResourceBundle constructor that takes a stream does
    * not do it.
    * 
    * @param baseName the bundle base name
    * @param locale the locale
    */
   protected abstract ResourceBundle createResourceBundle( String baseName, Locale locale );

   /**
    * Returns all of the files that make up a bundle. A particular localization scheme might use a combination of .class,
    * .properties and .xml files to implement a bundle.
    * 
    * @param baseName the bundle base name
    * @param extensions the extensions, or subset thereof, that the bundle files have
    */
   protected abstract Collection<URL> computeBundleUrls( String baseName, Collection<String> extensions );

   /**
    * Returns the marker for a resource key.
    * 
    * @param baseName the bundle base name
    * @param key the bundle key
    * @param locale the locale to search for the marker
    * @param extensions the extensions, or subset thereof, that the bundle files have
    */
   public abstract Marker getResourceMarker( String baseName, String key, Locale locale, Collection<String> extensions );

   /**
    * Returns the marker for a resource key. Uses the standard extensions; property and class.
    * 
    * @param baseName the bundle base name
    * @param key the bundle key
    * @param locale the locale to search for the marker
    */
   public abstract Marker getResourceMarker( String baseName, String key, Locale locale );

   /**
    * Returns a collection of {@link java.util.Locale} objects that contains the locales for which this resource bundle
    * is available. For example, if there are two bundles for a base name: <code>xyz_de_CH</code> and
    * <code>xyz_en_US</code>, the collection will contain locales <code>de_CH</code> and <code>en_US</code>. If the only
    * bundle is the default <code>xyz</code>, a collection with an empty locale is returned.
    */
   public abstract Collection<Locale> getAvailableLocales( String baseName );

   /**
    * Returns true if the implementation displays single resources in the problems view.
    */
   public boolean displaySingleResource()
   {
      return false;
   }

   /**
    * Returns a ResourceBundle given a base name and locale. If the base name is <code>null</code>, this method returns
    * the default bundle with the given locale (the one returned by {@link #getDefaultBaseName()}).
    * <p>
    * A fetched bundle remains loaded until {@link #resourceFileModified(URL,String)} or
    * {@link #resourceFilesChanged()} is called.
    * 
    * @see #resourceFileModified(URL,String)
    * @see #resourceFilesChanged()
    */
   public ResourceBundle getResourceBundle( String baseName, Locale locale )
   {
      // A null base name falls back to the default name. If there is no default either, nothing is
      // created or cached.
      assert locale != null;
      if( baseName == null )
      {
         baseName = getDefaultBaseName();
         if( baseName == null )
         {
            return null;
         }
      }

      ResourceBundle bundle = null;
      synchronized( this )
      {
         // Both the map and the probe key are recreated here after resourceFilesChanged has
         // cleared them.
         if( mBundleMap == null )
         {
            mBundleMap = new HashMap<BundleHashKey, ResourceBundle>();
            mBundleHashKey = new BundleHashKey();
         }
         mBundleHashKey.set( baseName, locale );
         // containsKey is used rather than a null check from get. A null bundle returned by
         // createResourceBundle is cached too and is returned without calling createResourceBundle
         // again.
         if( mBundleMap.containsKey( mBundleHashKey ) )
         {
            return mBundleMap.get( mBundleHashKey );
         }

         // Creation runs while holding the lock, so concurrent callers for the same key do not
         // create the bundle twice.
         bundle = createResourceBundle( baseName, locale );

         // Cache this bundle for future requests.
         mBundleMap.put( new BundleHashKey( baseName, locale ), bundle );
      }
      // Runs outside the lock, and only after a bundle was newly created. Cache hits return
      // earlier and do not register listeners again.
      trackBundleFiles( baseName );

      return bundle;
   }

   /**
    * Returns the URLs of all of the files that make up a bundle, using the standard extensions.
    * 
    * @param baseName the bundle base name
    */
   public Collection getBundleUrls( String baseName )
   {
      return getBundleUrls( baseName, STANDARD_EXTENSIONS );
   }

   /**
    * Returns the URLs of all of the files with the given extensions that make up a bundle.
    * 
    * @param baseName the bundle base name
    * @param extensions the extensions, or subset thereof, that the bundle files have.
    */
   public Collection getBundleUrls( String baseName, Collection<String> extensions )
   {
      if( baseName == null )
      {
         baseName = getDefaultBaseName();
         if( baseName == null )
         {
            // Returns the shared immutable empty list, so callers must not add to it.
            return Collections.EMPTY_LIST;
         }
      }

      synchronized( this )
      {
         // The key is independent of iteration order. For example, ["properties", "class"] and
         // ["class", "properties"] both give "class:properties".
         String key = getExtensionsKey( extensions );
         Map<String, Collection<URL>> bundleUrlMap = mExtensionsBundleUrlMap.get( key );
         if( bundleUrlMap == null )
         {
            bundleUrlMap = new HashMap<String, Collection<URL>>();
            mExtensionsBundleUrlMap.put( key, bundleUrlMap );
         }

         Collection<URL> urls = bundleUrlMap.get( baseName );
         if( urls == null )
         {
            // URLs are computed once per extension set and base name, then kept until
            // resourceFilesChanged clears the whole cache.
            urls = computeBundleUrls( baseName, extensions );
            assert urls != null;
            bundleUrlMap.put( baseName, urls );
         }
         return urls;
      }
   }

   private String getExtensionsKey( Collection<String> extensions )
   {
      // Get the extensions in a sorted list. Then make a string out of them separated by colons.
      List<String> list = new ArrayList<String>( extensions.size() );
      list.addAll( extensions );
      Collections.sort( list );

      StringBuilder key = new StringBuilder();
      for( int ii = 0; ii < list.size(); ++ii )
      {
         key.append( list.get( ii ) );
         if( ii < list.size() - 1 )
         {
            key.append( ":" );
         }
      }
      return key.toString();
   }

   /**
    * Identifies when any internal resource files have changed or moved. Reset state kept from previous resource files.
    */
   protected void resourceFilesChanged()
   {
      // Drops all cached URLs and bundles. Both are rebuilt lazily on the next request.
      mExtensionsBundleUrlMap.clear();
      mBundleMap = null;
   }

   /**
    * Reset state kept from a bundle that was modified. A bundle can be composed of multiple files of different types. If
    * any one of the files changes, the entire bundle is flushed and recomputed on next access.
    * <p>
    * The default implementation flushes all cached bundles with the given base name.
    */
   protected void resourceFileModified( URL url, String baseName )
   {
      // Remove any ResourceBundles that have the given base name, whatever their locale. For example, for
      // internationalized ResourceBundles (RB's) for German 'baseName_de' and French 'baseName_fr', if one of the RB's
      // changes then there is no harm in flushing the other RB.
      synchronized( this )
      {
         if( mBundleMap == null )
         {
            return;
         }
         // Every locale of the base name is removed, not just the one whose file changed.
         Iterator iter = mBundleMap.keySet().iterator();
         while( iter.hasNext() )
         {
            BundleHashKey bhk = (BundleHashKey)iter.next();
            if( bhk.mBaseName.equals( baseName ) )
            {
               iter.remove();
            }
         }
      }
   }

   private void trackBundleFiles( String baseName )
   {
      assert baseName != null;
      // Only files matching the standard extensions are watched for changes.
      Collection urls = getBundleUrls( baseName );
      for( Iterator iter = urls.iterator(); iter.hasNext(); )
      {
         URL url = (URL)iter.next();
         FileChangeNotifier.track( url, mBundleFilesChangeListener );
      }
   }

   /**
    * Scans every cached extension set and returns the first base name whose URLs contain the file.
    * If the URL is no longer cached, for example after resourceFilesChanged, it returns null.
    */
   private String getBundleBaseNameFromUrl( URL url )
   {
      for( Map<String, Collection<URL>> bundleUrlMap : mExtensionsBundleUrlMap.values() )
      {
         for( Map.Entry entry : bundleUrlMap.entrySet() )
         {
            Collection bundleUrls = (Collection)entry.getValue();
            if( bundleUrls.contains( url ) )
            {
               return (String)entry.getKey();
            }
         }
      }
      return null;
   }

   // This class allows you to re-use the same object over and over to look up values in a HashMap. It is more efficient
   // because no memory for new objects has to be allocated.
   static private class BundleHashKey
   {
      String mBaseName;
      Locale mLocale;
      private int mHash;

      // For re-use.
      public BundleHashKey()
      {
      }

      public BundleHashKey( String baseName, Locale locale )
      {
         set( baseName, locale );
      }

      public void set( String baseName, Locale locale )
      {
         mBaseName = baseName;
         mLocale = locale;

         // A null locale contributes 0, so a key with no locale hashes to the base name's hash
         // alone.
         int familtyHash = locale != null ? locale.hashCode() : 0;
         mHash = familtyHash ^ baseName.hashCode();
      }

      public int hashCode()
      {
         return mHash;
      }

      public boolean equals( Object other )
      {
         BundleHashKey bhk = (BundleHashKey)other;
         if( !mBaseName.equals( bhk.mBaseName ) )
         {
            return false;
         }
         if( mLocale == null )
         {
            return bhk.mLocale == null;
         }

         return mLocale.equals( bhk.mLocale );
      }
   }

   /**
    * Maps a changed file back to its base name and flushes the bundles for that name. Files no
    * longer found in the URL cache are ignored.
    */
   private class BundleFilesChangeListener implements FileChangeNotifier.ChangeListener
   {
      public void fileChanged( URL url, int changeKind )
      {
         String baseName = getBundleBaseNameFromUrl( url );
         if( baseName != null )
         {
            resourceFileModified( url, baseName );
         }
      }
   }
}
