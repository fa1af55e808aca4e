package com.m7.util;

import java.util.Date;

public class ObjectUtil {

    /**
     * Extracts and returns the package name of the given class name.
     * @param className The given class name for which to extract the package.
     * @return The className package or null if the className specified doesn't contain a package.
     */
    public static String getPackageName(String className) {
        if (className == null) {
            return null;
        }
        // "java.util.Map$Entry" gives "java.util". The '$' of a nested class is not treated as a
        // separator.
        int lastDotIndex = className.lastIndexOf('.');
        if (lastDotIndex < 0) { // default package
            return null;
        } else {
            return className.substring(0, lastDotIndex);
        }
    }
    /**
     * Returns the class name of a fully qualified class name
     * @param fullClassName Full class name for which to extract the class name
     * @return the class name of the fully qualified class name otherwise fullClassName if
     * the given className does not contain a dot character
     */
    public static String getClassName(String fullClassName) {
        if (fullClassName == null) {
            return null;
        }
        int lastDotIndex = fullClassName.lastIndexOf('.');
        if (lastDotIndex < 0) {
            return fullClassName;
        }
        // "java.lang.String" gives "String". A name ending in a dot gives "".
        return fullClassName.substring(lastDotIndex+1);
    }

    /**
     * Returns true if (obj1 equals obj2), false if not.
     * Both objects can be null.
     *
     * @return true if (obj1 equals obj2), false if not
     */
    public static boolean equalObjects(Object obj1, Object obj2) {
        return equalObjects(obj1, obj2, false);
    }

    /**
     * Returns true if (obj1 equals obj2), false if not.
     * Both objects can be null.
     *
     * @param ignoreCaseIfStr if both objs are strings, ignore their cases.
     *
     * @return true if (obj1 equals obj2), false if not
     */
    public static boolean equalObjects(Object obj1, Object obj2, boolean ignoreCaseIfStr) {
        // The same reference, including two nulls, is equal without calling equals.
        if (obj1 == obj2) {
            return true;
        }
        if ((obj1 == null) || (obj2 == null)) {
            return false;
        }
        boolean result;
        if (ignoreCaseIfStr && (obj1 instanceof String) && (obj2 instanceof String)) {
            result = ((String)obj1).equalsIgnoreCase((String)obj2);
        } else {
            result = obj1.equals(obj2);
        }
        return result;
    }

    /**
     * Strings are compared directly, lowercased when requested. Otherwise whichever side is
     * Comparable decides; the result is negated when only obj2 is Comparable, so the sign always
     * reads as obj1 versus obj2. When neither side is Comparable, ClassCastException is thrown.
     */
    public static int compareTo(Object obj1, Object obj2, boolean ignoreCaseIfStr) {
        if ((obj1 instanceof String) && (obj2 instanceof String)) {
            String s1 = (String)obj1;
            String s2 = (String)obj2;
            return ignoreCaseIfStr ? s1.toLowerCase().compareTo(s2.toLowerCase()) : s1.compareTo(s2);
        }
        // Try with Comparable
        if (obj1 instanceof Comparable) {
            return ((Comparable)obj1).compareTo(obj2);
        }
        if (obj2 instanceof Comparable) {
            return -1 * ((Comparable)obj2).compareTo(obj1);
        }
        throw new ClassCastException();
    }

    /**
     * Tells whether a given date is before right now.
     * If the given date is null, false is returned.
     * 
     * @return true if the given date is prior to current date, false otherwise.
     */
    public static boolean isBeforeNow(Date d) {
        if (d == null) {
            return false;
        }
        Date today = new Date();
        // Strictly before: a date equal to now to the millisecond returns false.
        return today.after(d);
    }

}
