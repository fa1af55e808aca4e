/*
 * Creates and opens MemoryStore instances on a folder, the flag choosing between starting empty
 * and reading existing files, and closes a store by committing it. deleteStoreFolder is also what
 * MemoryStore calls when it finds an outdated file.
 */
package com.m7.wide.storage;

import java.io.File;

public class MemoryStoreMgr implements IStoreManager {

	public MemoryStoreMgr() {
	}

	public IPersistenceStore createStore(final File dbFolder) throws StorageException {
		MemoryStore store = new MemoryStore(dbFolder, true);
		return store;
	}

	public IPersistenceStore openStore(final File dbFolder) throws StorageException {
		MemoryStore store = new MemoryStore(dbFolder, false);
		return store;
	}

	/**
	 * Expects a store made by this manager; commit writes its loaded types to disk.
	 */
	public void closeStore(final IPersistenceStore store) throws StorageException {
		((MemoryStore) store).commit();
	}

	public void deleteStore(File dbFolder) throws StorageException {
		deleteStoreFolder(dbFolder);
	}

	public boolean isExistingStore(final File dbFolder) throws StorageException {
		if (dbFolder.exists()) {
			File[] list = dbFolder.listFiles();
			// a store counts as existing only once its folder holds at least four files
			if (null != list && list.length >= 4)
				return true;
		}
		return false;
	}

	/**
	 * Deletes each direct child, then the folder; a missing folder gives a null listing and is
	 * skipped.
	 */
	public static void deleteStoreFolder(File dbFolder) {
		// delete all files in the dir
		File[] filestoDelete = dbFolder.listFiles();
		if (null != filestoDelete) {
			for (int i = 0; i < filestoDelete.length; i++) {
				filestoDelete[i].delete();
			}
		}
		// delete the folder
		if (dbFolder.exists()) {
			dbFolder.delete();
		}
	}
}
