package com.m7.wide.storage;

import java.io.File;

/**
 * Stores are addressed by their database folder for create, open, delete and existence checks, but
 * closing takes the store object itself.
 */
public interface IStoreManager {
	
	/**
	 * Create a new store in the passed db folder.
	 * 
	 * @param dbFolder
	 * @throws StorageException
	 */
	IPersistenceStore createStore(File dbFolder)  throws StorageException;
	/**
	 * Open the store in the passed db folder.
	 * 
	 * @param dbFolder
	 * @throws StorageException
	 */
	IPersistenceStore openStore(File dbFolder)  throws StorageException;
	
	/**
	 * Close the passed store.
	 * 
	 * @param store
	 * @throws StorageException
	 */
	void closeStore(IPersistenceStore store)  throws StorageException;
	
	/**
	 * Delete the store with the passed db folder 
	 * including all contents.
	 * 
	 * @param dbFolder
	 * @throws StorageException
	 */
	void deleteStore(File dbFolder)  throws StorageException;
	
	/**
	 * Check if the passed folder is an existing folder store
	 * @param dbFolder
	 * @throws StorageException
	 */
	boolean isExistingStore(File dbFolder)  throws StorageException;



}
