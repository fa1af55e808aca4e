package com.m7.wide.eclipse.library;

import com.m7.util.StringUtil;
import com.m7.wide.WideEnv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps named libraries in the preference store under two kinds of key. WS_LIBRARY_NAMES +
 * libraryname holds the comma-joined list of names. WS_LIBRARY_PREFIX + libraryname + name holds
 * each library's external form. Instance methods always use the libraryname given to the
 * constructor.
 */
public class WsLibraryManager {
    private String mLibraryName;
    private final static String WS_LIBRARY_PREFIX = "workshop.studio.libary.";
    /**
     * the available library names
     */
    private final static String WS_LIBRARY_NAMES = "workshop.studio.libarynames";

    /**
     * Ctor
     * @param libraryname the library name
     */
    public WsLibraryManager(String libraryname) {
	mLibraryName = libraryname;
    }

    /**
     * get all ws library names
     * @return all ws library names
     */
    public List getAllWsLibraryNames() {
	return getAllWsLibraryNames(mLibraryName);
    }

    /**
     * get the ws library instance by the library name
     * @param name the library name
     * @return the ws library info instance
     */
    public WsLibrary getWsLibrary(String name) {
	return getWsLibrary(mLibraryName, name);
    }

    /**
     * add a new library
     * @param name the library name
     * @param info the library instance
     */
    public void addWsLibrary(String name, WsLibrary info) {
	addWsLibrary(mLibraryName, name, info);
    }

    /**
     * remove the library
     * @param name the library name
     */
    public void removeWsLibrary(String name) {
	removeWsLibrary(mLibraryName, name);
    }

    /**
     * get all library names
     * @param libraryname the library name
     * @return all library names
     */
    private static List getAllWsLibraryNames(String libraryname) {
	// Never returns null; a missing or empty names property gives an empty list.
	List namesList = new ArrayList();
	String names = WideEnv.getEnv().getPreferenceManager().getString(
		WS_LIBRARY_NAMES + libraryname);
	if (names != null && names.length() > 0) {
	    List list = StringUtil.strToList(names, ',');
	    Iterator iter = list.iterator();
	    while (iter.hasNext()) {
		String name = (String) iter.next();
		namesList.add(name);
	    }
	}
	return namesList;
    }

    /**
     * get the library information
     * @param libraryname the library name
     * @param name the library name
     * @return the library information
     */
    private static WsLibrary getWsLibrary(String libraryname, String name) {
	// Returns null when no entry is stored for the name, even if the name is in the names list.
	String connString = WideEnv.getEnv().getPreferenceManager().getString(
		WS_LIBRARY_PREFIX + libraryname + name);
	if (connString != null) {
	    return WsLibrary.fromExternalForm(connString);
	}
	return null;
    }

    /**
     * add an ws library
     * 
     * @param libraryname
     *                the library name
     * @param name
     *                the name of the ws library to add
     * @param info
     *                the info object of this ws library
     */
    private static void addWsLibrary(String libraryname, String name,
	    WsLibrary info) {
	String names = WideEnv.getEnv().getPreferenceManager().getString(
		WS_LIBRARY_NAMES + libraryname);
	List nameList = new ArrayList();
	if (names != null && names.length() > 0) {
	    nameList = StringUtil.strToList(names, ',');
	}
	// A name already listed is left alone, so adding never overwrites an existing entry.
	if (!nameList.contains(name)) {
	    nameList.add(name);
	    String connStr = info.toExternalForm();
	    // If the library has no external form, neither the name nor the entry is written.
	    if (connStr != null) {
		WideEnv.getEnv().getPreferenceManager().setString(
		    	WS_LIBRARY_NAMES + libraryname,
		    	StringUtil.listToStr(nameList, ','));
		WideEnv.getEnv().getPreferenceManager().setString(
		    	WS_LIBRARY_PREFIX + libraryname + name, connStr);
	    }
	}
    }

    /**
     * remove the library
     * 
     * @param libraryname
     *                the library name
     * @param name
     *                the library name
     */
    private static void removeWsLibrary(String libraryname, String name) {
	String names = WideEnv.getEnv().getPreferenceManager().getString(
		WS_LIBRARY_NAMES + libraryname);
	List nameList = new ArrayList();
	if (names != null && names.length() > 0) {
	    nameList = StringUtil.strToList(names, ',');
	}
	if (nameList.contains(name)) {
	    nameList.remove(name);
	    // Once the last name goes, the names key is dropped rather than stored as an empty string.
	    if (nameList.size() == 0) {
		WideEnv.getEnv().getPreferenceManager().removeProperty(
			WS_LIBRARY_NAMES + libraryname);
	    } else {
		WideEnv.getEnv().getPreferenceManager().setString(
			WS_LIBRARY_NAMES + libraryname,
			StringUtil.listToStr(nameList, ','));
	    }
	    // The entry key is removed only for a listed name; removing an unlisted name changes
	    // nothing.
	    WideEnv.getEnv().getPreferenceManager().removeProperty(
		    WS_LIBRARY_PREFIX + libraryname + name);
	}
    }
}
