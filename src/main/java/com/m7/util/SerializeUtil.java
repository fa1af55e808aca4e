/*
 * Converts objects to and from Java serialization bytes, and from there to Base64 text. Writing
 * goes through serialize and textSerialize. Reading goes through the deSerialize overloads, which
 * hand the stream to getObjectInputStream so classes are resolved through the class loaders of a
 * chosen set of plugins, or through a plain ObjectInputStream when no plugins are given. Combined
 * loaders are cached per plugin set in a static map shared by all callers. The plugin ids
 * contributed to the registry extension point are collected once into a static set.
 */
package com.m7.util;

import com.bea.workshop.common.util.classloader.MultiParentClassLoader;
import com.m7.util.encoder.Base64Decoder;
import com.m7.util.encoder.Base64Encoder;
import com.m7.wide.LogMgr;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class SerializeUtil {
	/**
	 * Filled lazily by getDeserializePluginIds from the extension registry; once it is non-empty
	 * it is never reloaded.
	 */
	private static Set<String> pluginIds = new HashSet<String>();
	
	 public static byte[] serialize(Object obj) throws IOException {
        // A null object gives null rather than bytes, and textSerialize relies on this to return
        // null.
        if (obj == null) return null;
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
	  ObjectOutputStream oos = new ObjectOutputStream(ostream); 
	  oos.writeObject(obj);
	  // Flushing before toByteArray pushes any bytes still held by the object stream into ostream.
	  oos.flush();
	  return ostream.toByteArray();
	}
	finally {
	  ostream.close();
	}
    }

   /**
    * de-serialize an object that was earlier serialized with the serialize method
    *
    * @param ba encoded bytes of the object that was serialized
    * @param pluginIds plugins whose class loaders are used to resolve classes
    * @return the re-build object that was seralized earlier
    */
    public static Object deSerialize(byte[] ba, Set<String> pluginIds) throws IOException {
	// The bytes are wrapped in memory, and a null array makes the ByteArrayInputStream constructor
	// throw NullPointerException. A null or empty pluginIds falls back to a plain
	// ObjectInputStream.
	InputStream istream = new ByteArrayInputStream(ba);
	try {
		return deSerialize(istream, pluginIds);
	}
	finally {
	  istream.close();
	}
    }
    
    public static Set<String>getDeserializePluginIds(){
	    // Each contributing extension adds its namespace identifier, and duplicate identifiers
	    // collapse in the set.
	    if(pluginIds.isEmpty() ){
	    	IExtensionRegistry extensionReg= Platform.getExtensionRegistry();
			IConfigurationElement contributions[] = extensionReg.getConfigurationElementsFor("com.m7.nitrox.deserializationClassloaderProvider");
			for(IConfigurationElement curElem : contributions){
				String nspace = curElem.getNamespaceIdentifier();
				pluginIds.add(nspace);
			}
	    }
	    return pluginIds;
    }
    
    /**
     * Keyed by the content of the plugin id set, so equal sets share one loader. A set used as a
     * key must not be changed afterwards, or its entry is no longer found.
     */
    private static HashMap<Set<String>, MultiParentClassLoader> classloaderMap = new HashMap<Set<String>, MultiParentClassLoader>();
    
    public static ObjectInputStream getObjectInputStream(InputStream istream, Set<String>pluginIds)
		throws IOException{
	    ObjectInputStream ois = null;
	    if(pluginIds != null && !pluginIds.isEmpty() ){	    	
	    	MultiParentClassLoader multiLoader;
	    	// Locking the map makes the lookup and the create-and-put a single step, so two
	    	// threads asking for the same set build only one loader.
	    	synchronized(classloaderMap){
	    		multiLoader = classloaderMap.get(pluginIds);
	    		if(multiLoader == null){
			    	Set<ClassLoader> classLoaders = new HashSet<ClassLoader>();
			    	for(String curPlugin : pluginIds){
			    		ClassLoader curLoader = WebAppPluginMetaData.getWebAppPluginClassLoader(curPlugin);
			    		// Plugins without a web-app class loader are skipped; if none has one, the
			    		// combined loader is built with no parents.
			    		if(curLoader != null) 
			    			classLoaders.add(curLoader);
			    	}
			    	multiLoader = new MultiParentClassLoader(classLoaders.toArray(new ClassLoader[classLoaders.size()]));
			    	classloaderMap.put(pluginIds, multiLoader);
	    		}
	    	}
	    	ois = new ClassLoaderAwareObjectInputStream(istream, multiLoader);
		}else{
			ois = new ObjectInputStream(istream);
		}
	    return ois;
    }
    
    /**
     * The caller owns the stream and must close it. A missing class is logged and rethrown as an
     * IOException whose message is the exception's text.
     */
    public static Object deSerialize(ObjectInputStream ois) throws IOException {
    	try {
    	    return ois.readObject();
        } catch (ClassNotFoundException ex) {
                LogMgr.getUnhandledExceptionLogger().error("cant deserialize object", ex);
                throw new IOException(ex.toString());
        }
    }
    

    public static Object deSerialize(InputStream istream, Set<String>pluginIds) throws IOException {
    	ObjectInputStream ois = null;
    	try {
    		// Closing the object stream in the finally block also closes istream. A failure while
    		// closing is ignored, so it cannot replace the result or the first exception.
    		ois = getObjectInputStream(istream, pluginIds);
    	    return ois.readObject();
        } catch (ClassNotFoundException ex) {
                LogMgr.getUnhandledExceptionLogger().error("cant deserialize object", ex);
                throw new IOException(ex.toString());
        } finally {
        	try {if(ois!= null) ois.close();}  catch ( IOException ex ) {}
        }
        
    }

    /**
     * serialize and then base-64 encode the object
     * 
     * @param obj serializable object to be encoded
     * 
     * @return base-64 encoded binary of the serialized object, return null if the
     * object passed is null
     * 
     * @see #serialize(Object)
     * @see #textDeserialize(String)
     */
    public static String textSerialize(Object obj) throws IOException {

        byte[] serBytes = serialize(obj);
        if (serBytes == null)
            return null;
        Base64Encoder encoder = new Base64Encoder();
        return encoder.encodeBuffer(serBytes);
    }

    /**
     * deserialize a base-64 encode string into the corresponding object 
     * 
     * @param str string encoded earlier using the textSerialize method
     * 
     * @return the deserialized object or null if the string sent is null
     */
    public static Object textDeserialize(String str) throws IOException {

        if (str == null)
            return null;
        Base64Decoder decoder = new Base64Decoder();
        byte[] serBytes = decoder.decodeBuffer(str);
        // Passing null plugin ids means classes are resolved by a plain ObjectInputStream, not by
        // the plugin loaders.
        return deSerialize(serBytes, null);
    }

}
