package com.m7.wide;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An abstract class representing a Preference Manager.
 * 
 * <p>
 * Default values are read at initialization time from the "default-prefs.properties"
 * file of the environment's data folder.
 */
abstract public class PreferenceManager {
    /** Fired when a preference property value changes in the preference store.
      * @see PreferenceChangeEvent#getProperty() 
      */
    public static interface PreferenceChangeListener extends EventListener {
        /**
         * Fired when a preference property value changes in the preference store.
         */
        void preferenceChange(PreferenceChangeEvent evt);
    } // End of class PreferenceChangeListener

    
    /** Preference property change event */
    public static class PreferenceChangeEvent extends EventObject {
        /**
         * propertyName is never null because the constructor rejects it. oldValue and newValue may
         * be null.
         */
        private String propertyName;
        private Object oldValue;
        private Object newValue;
    
        /**
         * Create a Preference property change event with the given property name.
         *
         * @param source Source of this property event.
         * @param property Name of the property that has changed.
         * @param oldValue Property's old value.
         * @param newValue Property's new value.
         * @throws java.lang.IllegalArgumentException property is null.
         */
        protected PreferenceChangeEvent(Object source, String property,
                                        Object oldValue, Object newValue) {
            super(source);
            // Rejecting a null name here lets every listener rely on getProperty() being non-null.
            if (property == null) {
                throw new IllegalArgumentException();
            }
            propertyName = property;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    
        /**
         * Return the property that changed.
         */
        public String getProperty() {
            return propertyName;
        }
    
        /**
         * Return the changed property's new value.
         */
        public Object getNewValue() {
            return newValue;
        }
    
        /**
         * Return the changed property's old value.
         */
        public Object getOldValue() {
            return oldValue;
        }
    } // End of class PreferenceChangeEvent
    
    /**
     * Saves the preferences.
     */
    public abstract void savePreferences();

    /**
     * Returns the text preferences.
     */
    public abstract TextPreferences getTextPreferences();

    /**
     * Holds PreferenceChangeListener instances in registration order, with no nulls or duplicates,
     * so each listener is called once per change.
     */
    private List mListeners = new ArrayList();
    
    /**
     * Sets the given M7 property name to the given value.
     */
    public abstract void setString(String propName, String propValue);

    /**
     * Sets the default M7 value for the given property name.
     */
    public abstract void setDefault(String propName, String propValue);

    /**
     * Removes the M7 value for the given property name.
     */
    public abstract void removeProperty(String propName);

    /**
     * Adds a preference change listener.
     */
    public void addPreferenceChangeListener(PreferenceChangeListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException();
        }
        // contains() compares with equals(), so registering the same listener twice is a no-op and
        // a single remove undoes it.
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a preference change listener.
     */
    public void removePreferenceChangeListener(PreferenceChangeListener listener) {
        // Removing a listener that was never added, or null, leaves the list unchanged.
        mListeners.remove(listener);
    }

    /**
     * Calls all PreferenceChangeListeners.
     */
    protected void firePreferenceChangeEvent(String name, Object oldValue, Object newValue) {
        // The name is checked even when nobody listens, so a bad call fails the same way whether
        // or not listeners exist.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if(mListeners.size() > 0) {
            // One event instance is shared by all listeners of this change.
            PreferenceChangeEvent pe = new PreferenceChangeEvent(this, name, oldValue, newValue);
            // The list is copied first, so a listener added or removed during this dispatch does
            // not change which listeners are called for this event.
            List snapshot = new ArrayList(mListeners);
            int n = snapshot.size();
            for(int i = 0; i < n; i++) {
                PreferenceChangeListener l = (PreferenceChangeListener)snapshot.get(i);
                l.preferenceChange(pe);
            }
        }
    }
     
    /**
     * Loads default values from the data folder's properties file, if present.
     */
    public void initDefaults() {
        // If the data folder has no defaults file, no defaults are set and nothing is logged.
        File prefFile = new File(WideEnv.getEnv().getDataFolder(), "default-prefs.properties");
        if(!prefFile.exists()) {
            return;
        }
        Properties props = new Properties();
        // Any read or parse failure is logged and returns before setDefault is called, so no
        // default from a bad file is applied.
        try {
            FileInputStream fis = new FileInputStream(prefFile);
            props.load(fis);
            fis.close();
        } catch(Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("PreferenceManager.initDefaults", ex);
            return;
        }
        // Properties iteration order is unspecified, so setDefault must not depend on the order of
        // entries. Keys and values loaded from a file are always strings.
        Iterator iter = props.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            setDefault((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * Returns the string value of a property.
     * @param name is the name of the property.
     * @param defaultVal is the default value used in case the property has no value. 
     */
    public String getString(String name, String defaultVal) {
        // Only a null result falls back to defaultVal. A stored empty string is returned as is.
        String s = getString(name);
        if (s == null) {
            s = defaultVal;
        }
        return s;
    }

    /**
     * Returns the string value of a property.
     * Returns null if the property has not been set.
     */
    public abstract String getString(String name);

    /**
     * Returns the boolean value of a property, or false if the property has not been set.
     */
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    /**
     * Returns the boolean value of a property.
     * It uses the given default value if the property has not been set.
     */
    public boolean getBoolean(String name, boolean defaultVal) {
        String value = getString(name);
        if(value == null) {
            return defaultVal;
        }
        // Only the exact, case-sensitive text "true" is true. A set value such as "TRUE" or "yes"
        // gives false, not defaultVal.
        return value.equals("true");
    }

    public boolean getDefaultBoolean(String name) {
        // Gives false both when there is no default and when the default is anything but "true".
        String value = getDefault(name);
        return "true".equals(value);
    }
    
    /**
     * Sets the boolean value of a property.
     */
    public void setBoolean(String name, boolean value) {
        // Writes the exact texts that getBoolean recognises, so the value reads back unchanged.
        setString(name, value ? "true" : "false");
    }

    /**
     * Returns the integer value of a property.
     * Returns 0 if the property has not been set or if the value is not an integer.
     */
    public int getInt(String name) {
        return getInt(name, 0);
    }

    /**
     * Returns the integer value of a property.
     * @param defaultVal is the default value used in case the property has no value
     * or its value is not an integer. 
     */
    public int getInt(String name, int defaultVal) {
        // "12" gives 12. " 12", "12.0" or a value outside the int range throw
        // NumberFormatException and give defaultVal.
        String value = getString(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                return defaultVal;
            }
        }
        else {
            return defaultVal;
        }
    }

    /**
     * Returns the default integer value of a property.
     * Returns 0 if there is no default or if it is not an integer. 
     */
    public int getDefaultInt(String name) {
        // Follows the same parse rules as getInt, but always falls back to 0.
        String value = getDefault(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Retrieves the default M7 value for the given property.
     */
    public abstract String getDefault(String propName);
    
    /**
     * Sets the integer value of a property.
     */
     public void setInt(String name, int value) {
        setString(name, Integer.toString(value));
    }

    /**
     * Returns the host IDE variant of the given property name. In particular,
     * we return <code>prefKey + '.' + hostIdeName</code>.
     */
    public static String getHostIdePrefKey(String prefKey) {
        // For example, "font" with host IDE name "x" gives "font.x". When getHostIdeName() returns
        // null, string concatenation yields "font.null".
        return prefKey + '.' + WideEnv.getEnv().getHostIdeName();
    }
}
