/*
 * Hands out and tracks persistence stores for each store manager. createStoreManager registers a
 * new in-memory manager with its persistable definitions, and getPersistenceStore then opens or
 * creates one store per folder for that manager and caches it in the manager's list. Closing,
 * deleting and cleanUp walk the same registry and close stores through the manager that made them.
 * A static map shared by all callers holds the registry, and every read or change of it happens
 * while a lock on that map is held. For a manager not made by createStoreManager,
 * getPersistenceStore returns null and closePersistenceStore does nothing.
 */
package com.m7.wide.storage;

import com.m7.wide.LogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class StorageFactory {

    /**
     * Record kept for each manager: the stores opened so far, and the definitions handed to each
     * new store.
     */
    private static class MgrEntry {

        List<IPersistenceStore> list;
        PersistableDefinition[] defs;

        MgrEntry(List<IPersistenceStore> list, PersistableDefinition[] defs) {
            this.list = list;
            this.defs = defs;
        }
    }
    protected static Log mLogger = LogMgr.getLog("project.persistence");
    /**
     * Keyed by manager instance; entries are added here and are never removed anywhere in this
     * class.
     */
    private static Map<IStoreManager, MgrEntry> sMgrsMaps = new HashMap<>();

    /**
     * Creates an in-memory store manager registered with the given
     * persistable definitions.
     */
    public static IStoreManager createStoreManager(String schemaName, PersistableDefinition[] defs) {
        IStoreManager mgr = new MemoryStoreMgr();
        synchronized (sMgrsMaps) {
            // Each new manager starts with an empty store list; the given schema name is not kept.
            sMgrsMaps.put(mgr, new MgrEntry(new ArrayList<>(), defs));
        }
        return mgr;
    }

    /**
     * Returns whether a store exists in the folder. Returns false
     * if the check fails.
     */
    public static boolean isExistingStore(IStoreManager sm, File dbFolder) {
        try {
            return sm.isExistingStore(dbFolder);
        } catch (StorageException e) {
            LogMgr.getUnhandledExceptionLogger().error("isExistingStore failed:", e);
            return false;
        }
    }

    /**
     * Returns the store for the folder, opening or creating it if needed.
     * Returns null if the manager was not created by createStoreManager.
     */
    public static IPersistenceStore getPersistenceStore(IStoreManager sm,
            File dbFolder) throws StorageException {
        //-- lookup in map.
        MgrEntry entry = null;
        synchronized (sMgrsMaps) {
            entry = sMgrsMaps.get(sm);
        }

        if (entry == null) {

            mLogger.error("getPersistenceStore called with an IStoreManager not created by createStoreManager");
            return null;
        }

        // The search and the creation run under one lock, so two callers asking for the same
        // folder cannot both create a store.
        synchronized (sMgrsMaps) {
            for (IPersistenceStore ps : entry.list) {
                // Folders match by File.equals, which compares path names, so two spellings of one
                // folder lead to two cached stores.
                if (ps.getDbFolder().equals(dbFolder)) {
                    return ps;
                }
            }
            //-- not found, create it.
            try {
                // A store that already exists in the folder is opened; otherwise a fresh one is
                // created.
                boolean exist = sm.isExistingStore(dbFolder);
                IPersistenceStore store = exist ? sm.openStore(dbFolder) : sm.createStore(dbFolder);
                assert store != null;
                entry.list.add(store);
                // Definitions are set only on stores that were just opened or created; a cached
                // store returned above keeps the definitions it got at that time.
                store.setPersistableDefinitions(entry.defs);
                return store;
            } catch (Throwable e) {
                // A StorageException passes through unchanged, and any other Throwable, errors
                // included, is wrapped, so callers only ever see StorageException.
                if (e instanceof StorageException) {
                    throw (StorageException) e;
                }
                throw new StorageException(e);
            }
        }
    }

    /**
     * Closes the store for the folder, if it is open. Errors while
     * closing are logged.
     */
    public static void closePersistenceStore(IStoreManager sm, File dbFodler) throws StorageException {

        //-- lookup in map.
        synchronized (sMgrsMaps) {
            MgrEntry entry = sMgrsMaps.get(sm);
            if (entry != null) {
                Iterator iter = entry.list.iterator();
                IPersistenceStore storeToClose = null;
                // Every store whose folder matches is closed, but only the last match is
                // remembered and taken out of the list.
                while (iter.hasNext()) {
                    IPersistenceStore store = (IPersistenceStore) iter.next();
                    if (store.getDbFolder().equals(dbFodler)) {
                        //-- close;
                        try {
                            sm.closeStore(store);
                        } catch (StorageException e) {
                            LogMgr.getUnhandledExceptionLogger().debug("StorageFactory.deletePersistenceStore unhandled exception", e);
                        }
                        storeToClose = store;
                    }
                }
                // When nothing matched, storeToClose is null and removing it leaves the list
                // unchanged.
                entry.list.remove(storeToClose);
            }
        }
    }

    /**
     * Closes the store for the folder and then deletes it.
     */
    public static void deletePersistenceStore(IStoreManager manager, File dbFodler) throws StorageException {
        // Closing first drops the store from the cache, so a later getPersistenceStore for this
        // folder does not hand back a deleted store.
        closePersistenceStore(manager, dbFodler);

        manager.deleteStore(dbFodler);
    }

    /**
     * Closes all stores of all managers.
     * No exception are thrown if an error occurs but the log must note
     * the error.
     */
    public static void cleanUp() {
        synchronized (sMgrsMaps) {

            // Each store is closed but stays in its manager's list.
            Iterator iter = sMgrsMaps.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                IStoreManager mgr = (IStoreManager) entry.getKey();
                MgrEntry mgrentry = (MgrEntry) entry.getValue();


                Iterator iterDb = mgrentry.list.iterator();
                while (iterDb.hasNext()) {
                    IPersistenceStore store = (IPersistenceStore) iterDb.next();
                    try {
                        mgr.closeStore(store);
                    } catch (StorageException e1) {
                        LogMgr.getUnhandledExceptionLogger().error("Exception caught in StorageFactory.cleanUp()--", e1);
                    }
                }
            }
        }
    }

    protected Log getLogger() {
        return mLogger;
    }

    enum GeneralStoreType implements IPersistenceStore.StoreType {

        GENERAL_STORE_TYPE("generalStore");
        private final String mName;
        private final String mFileName;
        private final String mSingletonFileName;

        GeneralStoreType(String name) {
            mName = name;
            // For GENERAL_STORE_TYPE, the name generalStore gives generalStore.db and
            // generalStore.singleton.db.
            mFileName = name + ".db";
            mSingletonFileName = name + ".singleton.db";
        }

        public String getStoreFileName() {
            return mFileName;
        }

        public String getStoreName() {
            return mName;
        }

        public String getStoreSingletonFileName() {
            return mSingletonFileName;
        }
    }
}
