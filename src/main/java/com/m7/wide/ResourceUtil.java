package com.m7.wide;

import com.bea.workshop.common.util.PluginUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceUtil {

	private static ResourceUtil instance = null;

	/**
	 * Gets instance of <code>ResourceUtil</code>.
	 *
	 * @return Instance of <code>ResourceUtil</code>
	 */
	public static synchronized ResourceUtil getInstance() {
		// Lazily created. The synchronized getInstance keeps two threads from creating separate
		// instances.
		if (instance == null) {
			instance = new ResourceUtil();
		}
		return instance;
	}


	/**
	 * Get text string from the resource bundle with the given base name.
	 *
	 * @param baseName the base name of the resource bundle that contains the message
	 *        that is to be retrieved
	 * @param key the key of the message that is to be retrieved
	 * @param loader the class loader used to locate the resource bundle
	 *
	 * @return Message
	 */
	public String getMessage(String baseName, String key, ClassLoader loader) {
		ResourceBundle rb;
		// The caller's loader is tried first. Only a MissingResourceException triggers the
		// fallback, and if the fallback misses too, that exception reaches the caller.
		try {
		    // Locate and load the resource bundle using the given class loader first.
		    rb = ResourceBundle.getBundle(baseName, Locale.getDefault(), loader);
		}
        catch (MissingResourceException mr) {
            // Fall back to the class loader of the plugin class.
            ClassLoader pluginLoader = PluginUtil.loadClass("com.m7.nitrox", "com.m7.wide.eclipse.jstudio.Plugin").getClassLoader();
            // The fallback loader is the class loader of the plugin class loaded from the
            // "com.m7.nitrox" bundle.
            rb = ResourceBundle.getBundle(baseName, Locale.getDefault(),pluginLoader);
        }
		// A key absent from the bundle throws MissingResourceException. It does not return null.
		return rb.getString(key);
	}

	/**
	 * Get text string from the resource bundle with the given base name.
	 *
	 * @param baseName the base name of the resource bundle that contains the message
	 *        that is to be retrieved
	 * @param key the key of the message that is to be retrieved
	 *
	 * @return Message
	 */
	public String getMessage(String baseName, String key) {
		// Uses this class's own loader, so bundles are found only if that loader, or the plugin
		// fallback, can see them.
		return getMessage( baseName,  key, getClass().getClassLoader());
	}

	/**
	 * Get text string from the resource bundle with the given base name.
	 * Replaces the {0} place holder inside the message with the passed in parameter.
	 *
	 * @param baseName the base name of the resource bundle that contains the message
	 *        that is to be retrieved
	 * @param key the key of the message that is to be retrieved
	 * @param param Place holder 0 replacement parameter.
	 *
	 * @return Message
	 */
	public String getMessage( String baseName, String key, String param) {
		String result = getMessage ( baseName, key);
		// MessageFormat treats single quotes as escapes, so bundle texts need doubled apostrophes:
		// "it''s {0}" with "x" gives "it's x". A placeholder with no matching argument is left as
		// literal text, e.g. "{1}".
		MessageFormat f = new MessageFormat(result);
		Object[] args = {param};
		return f.format(args);
	}

	/**
	 * Get text string from the resource bundle with the given base name.
	 * Replaces the {0} and {1} place holder inside the message with the
	 * passed in parameters respectively.
	 *
	 * @param baseName the base name of the resource bundle that contains the message
	 *        that is to be retrieved
	 * @param key the key of the message that is to be retrieved
	 * @param param1 place holder 0 replacement parameter
	 * @param param2 place holder 1 replacement parameter
	 *
	 * @return Message
	 */
	public String getMessage(
		String baseName, String key, String param1, String param2) {
		String result = getMessage ( baseName, key);
		MessageFormat f = new MessageFormat(result);
		Object[] args = {param1, param2};
		return f.format(args);
	}

	/**
	 * Get text string from the resource bundle with the given base name.
	 * Replaces the {0}, {1} and {2} place holder inside the message with the
	 * passed in parameters respectively.
	 *
	 * @param baseName the base name of the resource bundle that contains the message
	 *        that is to be retrieved
	 * @param key the key of the message that is to be retrieved
	 * @param param1 place holder 0 replacement parameter
	 * @param param2 place holder 1 replacement parameter
	 * @param param3 place holder 2 replacement parameter
	 *
	 * @return Message
	 */
	public String getMessage(
		String baseName, String key,
		String param1, String param2, String param3) {
		String result = getMessage ( baseName, key);
		MessageFormat f = new MessageFormat(result);
		Object[] args = {param1, param2, param3};
		return f.format(args);
	}

    /**
     * Get text string from the resource bundle with the given base name.
     * Replaces place holders defined by MessageFormat format string.
     *
     * @param baseName the base name of the resource bundle that contains the message
     *        that is to be retrieved
     * @param key the key of the message that is to be retrieved
     * @param params replacement parameters
     *
     */
    public String getMessage(String baseName, String key, Object[] params) {
        String result = getMessage(baseName, key);
        MessageFormat f = new MessageFormat(result);
        return f.format(params);
    }
}
