/*
 * Holds the shared IDataBaseMgr that Database uses to open connections.
 */
package com.m7.wide.storage;

public class DataBaseFactory {

	static IDataBaseMgr sDbManager;

	static synchronized IDataBaseMgr getDataBaseMgr() {
		if (sDbManager == null) {
			assert (false);
		}
		return sDbManager;
	}
}
