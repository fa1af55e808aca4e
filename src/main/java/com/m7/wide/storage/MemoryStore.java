/*
 * Keeps persistable objects in memory, one map per store type from integer id to a holder of
 * attributes and object, and writes each type to its own serialized file in the store folder. A
 * type's map is loaded lazily on first use through getMap, which reads the file (or starts empty
 * when creating), builds the type's index handler and records the type as loaded. add, modify and
 * remove then update the map and the index handler together. Queries use the index handler when it
 * says it can answer, else scan the map comparing attribute values. commit writes loaded types
 * back; singletons are kept apart, one per type, in their own file. Each file starts with a
 * version header, and an outdated one deletes the whole store folder.
 */
package com.m7.wide.storage;

import com.m7.util.Resource;
import com.m7.util.SerializeUtil;
import com.m7.wide.LogMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class MemoryStore extends AbstractStore {

	/**
	 * Initial capacity of each per-type map, whether it is created in commit for a new store or in
	 * load.
	 */
	public static final int INITIAL_SIZE = 50;

	/**
	 * Per-type id-to-holder maps; a type gets an entry only after load or a creating commit, so
	 * callers go through getMap rather than reading this directly.
	 */
	private Map<IPersistenceStore.StoreType, Map<Integer, ObjectHolder>> mTypesMap = new HashMap<IPersistenceStore.StoreType, Map<Integer, ObjectHolder>>(
			3);

	/**
	 * Next id to hand out per type, not the last one used: getNewId returns the stored value and
	 * stores it plus one. It is saved with the map so ids keep growing across sessions.
	 */
	private Map<IPersistenceStore.StoreType, Integer> mLastIdMap = new HashMap<IPersistenceStore.StoreType, Integer>(3);
	/**
	 * At most one singleton reference per type, filled by getSingleton on first request or by
	 * setSingleton.
	 */
	private final Map<IPersistenceStore.StoreType, PersistableRef> mSingletons = new HashMap<IPersistenceStore.StoreType, PersistableRef>();
	/**
	 * Types whose map has been set up; commit(type) uses this to decide between writing and
	 * skipping.
	 */
	private final Set<IPersistenceStore.StoreType> mLoadedTypes = new HashSet<IPersistenceStore.StoreType>();
	/**
	 * Index handler per type, created from the definition whenever load runs or a creating commit
	 * starts the type.
	 */
	private Map<IPersistenceStore.StoreType, IIndexHandler> mIndexHandlers = new LinkedHashMap<IPersistenceStore.StoreType, IIndexHandler>();

	/**
	 * Namespaces of the contributions to the artifact contributor extension point, handed to
	 * SerializeUtil when load reads type files.
	 */
	private static final Set<String> ARTIFACT_PLUGINS;

	private static Log mLogger;

	static {
		// Collected once at class load from the platform extension registry, then wrapped as
		// unmodifiable before being shared.
		Set<String> pluginIDs = new HashSet<String>();
		IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
		IConfigurationElement[] contributions = extensionReg
				.getConfigurationElementsFor("com.m7.nitrox.artifactContributor");
		for (IConfigurationElement curElem : contributions) {
			String nspace = curElem.getNamespaceIdentifier();
			pluginIDs.add(nspace);
		}
		ARTIFACT_PLUGINS = Collections.unmodifiableSet(pluginIDs);
		mLogger = LogMgr.getLog("project.artifact");
	}

	/**
	 * The create flag goes to the base class; the folder is created at once so later writes find
	 * it.
	 */
	public MemoryStore(final File dbFolder, boolean create) {
		super(dbFolder, create);
		dbFolder.mkdirs();
	}

	/**
	 * Disk is read only when no singleton is held for the type. A missing or unreadable file
	 * throws, but an outdated file deletes the store folder without putting anything, so null is
	 * returned then.
	 */
	public synchronized PersistableRef getSingleton(final IPersistenceStore.StoreType type) throws StorageException {
		if (null == mSingletons.get(type))
			loadSingleton(type);
		return mSingletons.get(type);
	}

	/**
	 * Expects no singleton yet for the type, checked only when assertions are on; the new
	 * reference replaces any held one and is written straight to the type's singleton file.
	 */
	public synchronized void setSingleton(IPersistable persistable, Integer uniqueId) throws StorageException {
		assert null == mSingletons.get(persistable.getType());
		mSingletons.put(persistable.getType(), new PersistableRef(uniqueId, persistable));
		storeSingleton(persistable.getType());
	}

	/**
	 * Reads the header, then one ObjectHolder whose id, attributes and object rebuild the
	 * persistable through the type's definition. Any failure after the header, or a missing file,
	 * is thrown as StorageException once the streams are closed.
	 */
	private void loadSingleton(final IPersistenceStore.StoreType type) throws StorageException {
		long start = System.currentTimeMillis();
		// open file stream
		File dbFolder = getDbFolder();
		File file = new File(dbFolder, type.getStoreSingletonFileName());
		StorageException pbEx = null;
		if (file.exists()) {
			try {
				ObjectInputStream ois = null;
				BufferedInputStream bis = null;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					bis = new BufferedInputStream(fis);
					ois = new ObjectInputStream(bis);
					Object storeHeader = null;
					try {
						// A failed header read leaves storeHeader null, which isUseableVersion
						// rejects, so it is handled as an outdated store.
						storeHeader = ois.readObject();
					} catch (IOException ioe) {
					} catch (ClassNotFoundException cnfe) {
					}
					if (!StoreHeader.isUseableVersion(storeHeader)) {
						// Closing and nulling the streams before deleting the folder keeps the
						// finally block from closing them again.
						ois.close();
						ois = null;
						bis.close();
						bis = null;
						fis.close();
						fis = null;
						MemoryStoreMgr.deleteStoreFolder(dbFolder);
						LogMgr.getUnhandledExceptionLogger().info("Artifact Store was out of date and has been cleaned.");
					} else {
						ObjectHolder objH = (ObjectHolder) ois.readObject();
						IPersistable persistable = create(getDefinition(type), objH.getAttributes(), objH.getObject());
						mSingletons.put(type, new PersistableRef(objH.getId(), persistable));
					}
				} catch (Throwable t) {
					pbEx = new StorageException(t);
				} finally {
					if (null != ois)
						ois.close();
					if (null != bis)
						bis.close();
					if (null != fis)
						fis.close();
				}
			} catch (Throwable ex) {
				pbEx = new StorageException(ex);
			}
		} else
			pbEx = new StorageException("could not find singleton.db");

		if (null != pbEx)
			throw pbEx;
		long stop = System.currentTimeMillis();
		mLogger.info("reading singleton from " + getDbFolder().getParentFile().getName() + " in " + (stop - start)
				+ " ms");
	}

	/**
	 * Writes the current header followed by a holder built from the held singleton's id, its
	 * attribute values and getObjectToPersist, overwriting the file each time. Any failure becomes
	 * a StorageException carrying only the message.
	 */
	private void storeSingleton(final IPersistenceStore.StoreType type) throws StorageException {
		long start = System.currentTimeMillis();
		// save to file
		try {
			File dbFolder = getDbFolder();
			dbFolder.mkdirs();
			File file = new File(dbFolder, type.getStoreSingletonFileName());
			if (!file.exists())
				file.createNewFile();

			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			ObjectOutputStream oos = null;

			try {
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				oos = new ObjectOutputStream(bos);
				oos.writeObject(StoreHeader.CURRENT_HEADER);
				PersistableRef ref = mSingletons.get(type);
				ObjectHolder holder = new ObjectHolder(ref.getUniqueId(), getAttributes(ref.getPersistable()), ref
						.getPersistable().getObjectToPersist());
				oos.writeObject(holder);
			} finally {
				if (null != oos)
					oos.close();
				if (null != bos)
					bos.close();
				if (null != fos)
					fos.close();
			}
		} catch (Throwable ex) {
			throw new StorageException(ex.getMessage());
		}
		long stop = System.currentTimeMillis();
		mLogger.info("saving singleton to " + getDbFolder().getParentFile().getName() + " in " + (stop - start)
				+ " ms");
	}

	/**
	 * Fetching the map first makes sure the type is loaded before an id is drawn, so getNewId sees
	 * the saved counter rather than starting at 1. Attribute values are read once and shared by
	 * the holder and the index.
	 */
	public synchronized PersistableRef add(final IPersistable persistable) throws StorageException {
		PersistableDefinition def = getDefinition(persistable.getType());
		assert null != def;
		Map<Integer, ObjectHolder> typeMap = getMap(def.getType());
		assert null != typeMap;
		Integer id = getNewId(def.getType());

		Map<IPersistenceStore.Attribute, Object> attributes = getAttributes(persistable);
		ObjectHolder holder = new ObjectHolder(id, attributes, persistable.getObjectToPersist());

		IIndexHandler indexHandler = mIndexHandlers.get(def.getType());
		if (null != indexHandler)
			indexHandler.addIndexes(attributes, id);
		typeMap.put(id, holder);
		return new PersistableRef(id, persistable);
	}

	// return local copy of next available ID
	private synchronized Integer getNewId(final IPersistenceStore.StoreType type) {
		Integer lastId = mLastIdMap.get(type);
		if (null == lastId)
			lastId = new Integer(1);
		mLastIdMap.put(type, new Integer(lastId.intValue() + 1));
		return lastId;
	}

	/**
	 * Replaces the holder for the reference's id with fresh attribute values and object, without
	 * advancing the id counter. The index handler moves entries from the old attribute values when
	 * a holder existed and adds them otherwise, so an id missing from the map is inserted.
	 */
	public synchronized void modify(final PersistableRef reference) throws StorageException {
		PersistableDefinition def = getDefinition(reference.getPersistable().getType());
		assert null != def;
		Map<Integer, ObjectHolder> typeMap = getMap(def.getType());
		assert null != typeMap;
		Integer id = reference.getUniqueId();

		Map<IPersistenceStore.Attribute, Object> attributes = getAttributes(reference.getPersistable());
		ObjectHolder holder = new ObjectHolder(id, attributes, reference.getObject());
		ObjectHolder oldHolder = typeMap.get(id);
		IIndexHandler indexHandler = mIndexHandlers.get(def.getType());
		if (null != indexHandler) {
			if (null != oldHolder)
				indexHandler.updateIndexes(oldHolder.getAttributes(), attributes, id);
			else
				indexHandler.addIndexes(attributes, id);
		}
		typeMap.put(id, holder);
	}

	/**
	 * One entry per attribute the type's definition declares, read from the persistable in
	 * definition order; values may be null.
	 */
	private Map<IPersistenceStore.Attribute, Object> getAttributes(final IPersistable persistable) {
		PersistableDefinition def = getDefinition(persistable.getType());
		assert null != def;
		Map<IPersistenceStore.Attribute, Object> result = new HashMap<IPersistenceStore.Attribute, Object>(def
				.getAttributeCount());
		for (int i = 0; i < def.getAttributeCount(); ++i) {
			IPersistenceStore.Attribute attr = def.getAttribute(i);
			result.put(attr, persistable.geAttributeValue(attr));
		}
		return result;
	}

	/**
	 * Index entries are dropped using the attributes stored in the map, not the reference's
	 * current ones, so they match what was indexed. An unknown id changes nothing.
	 */
	public synchronized void remove(final PersistableRef reference) throws StorageException {
		PersistableDefinition def = getDefinition(reference.getPersistable().getType());
		assert null != def;
		Map<Integer, ObjectHolder> typeMap = getMap(def.getType());
		assert null != typeMap;
		Integer id = reference.getUniqueId();
		ObjectHolder oldHolder = typeMap.get(id);
		if (null != oldHolder) {
			IIndexHandler indexHandler = mIndexHandlers.get(def.getType());
			if (null != indexHandler)
				indexHandler.removeIndexes(oldHolder.getAttributes(), id);
		}
		typeMap.remove(id);
	}

	/**
	 * Same as the reference form, but by type and id alone, without needing a persistable.
	 */
	public synchronized void remove(final IPersistenceStore.StoreType type, final Integer uniqueId)
			throws StorageException {
		Map<Integer, ObjectHolder> typeMap = getMap(type);
		assert null != typeMap;
		ObjectHolder oldHolder = typeMap.get(uniqueId);
		if (null != oldHolder) {
			IIndexHandler indexHandler = mIndexHandlers.get(type);
			if (null != indexHandler)
				indexHandler.removeIndexes(oldHolder.getAttributes(), uniqueId);
		}
		typeMap.remove(uniqueId);
	}

	/**
	 * Returns the cached map, or runs load for a type that has a definition; for an undefined type
	 * the result is null. A StorageException from load propagates to the caller.
	 */
	private synchronized Map<Integer, ObjectHolder> getMap(final IPersistenceStore.StoreType type)
			throws StorageException {
		Map<Integer, ObjectHolder> result = mTypesMap.get(type);
		if (null == result && null != getDefinition(type)) {
			load(type);
			result = mTypesMap.get(type);
		}
		return result;
	}

	/**
	 * Shallow copy: the map is new, but the holders inside are shared with the store.
	 */
	public synchronized Map<Integer, ObjectHolder> getCopy(final IPersistenceStore.StoreType type)
			throws StorageException {
		return new HashMap<Integer, ObjectHolder>(getMap(type));
	}

	/**
	 * getMap runs before the index check so the type and its handler are loaded. If the handler
	 * can answer for this operator and attribute, its id set is returned; otherwise each holder's
	 * stored attribute value is compared to value by the operator. A StorageException is logged
	 * and the set collected so far, usually empty, is returned.
	 */
	public synchronized Set<Integer> queryIDs(final IPersistenceStore.StoreType type,
			final IPersistenceStore.Attribute attr, final IPersistenceStore.Operator operator, final Object value) {
		Set<Integer> result = new HashSet<Integer>();
		try {
			Map<Integer, ObjectHolder> typeMap = getMap(type);

			IIndexHandler indexHandler = mIndexHandlers.get(type);
			if (null != indexHandler && indexHandler.canQueryIndex(operator, attr))
				return indexQuery(indexHandler, attr, operator, value);

			for (ObjectHolder holder : typeMap.values())
				if (operator.compare(holder.getAttributes().get(attr), value))
					result.add(holder.getId());
		} catch (StorageException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}

		return result;
	}

	/**
	 * Like queryIDs, but rebuilds a persistable for each match through the definition. The index
	 * path returns the HashSet from getPersistableRefsFromIDs, the scan an ArrayList.
	 */
	public synchronized Collection<PersistableRef> query(final IPersistenceStore.StoreType type,
			final IPersistenceStore.Attribute attr, final IPersistenceStore.Operator operator, final Object value) {

		Collection<PersistableRef> result = new ArrayList<PersistableRef>();
		try {
			Map<Integer, ObjectHolder> typeMap = getMap(type);

			IIndexHandler indexHandler = mIndexHandlers.get(type);
			if (null != indexHandler && indexHandler.canQueryIndex(operator, attr)) {
				Set<Integer> uniqueIDs = indexQuery(indexHandler, attr, operator, value);
				return getPersistableRefsFromIDs(type, uniqueIDs);
			}

			PersistableDefinition persistableDef = getDefinition(type);
			for (ObjectHolder holder : typeMap.values())
				if (operator.compare(holder.getAttributes().get(attr), value)) {
					IPersistable persistable = create(persistableDef, holder.getAttributes(), holder.getObject());
					result.add(new PersistableRef(holder.getId(), persistable));
				}
		} catch (StorageException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
		return result;
	}

	/**
	 * Turns a null answer from the handler into an empty set so callers need no null check.
	 */
	private Set<Integer> indexQuery(IIndexHandler indexHandler, final IPersistenceStore.Attribute attr,
			final IPersistenceStore.Operator operator, final Object value) {
		Set<Integer> uniqueIDs = indexHandler.queryIndex(attr, operator, value);
		return null == uniqueIDs ? new HashSet<Integer>() : uniqueIDs;
	}

	/**
	 * Rebuilds a reference for each id by looking up its holder in the type map; a null or empty
	 * set returns at once without touching the map.
	 */
	private Set<PersistableRef> getPersistableRefsFromIDs(final IPersistenceStore.StoreType type,
			Set<Integer> uniqueIDs) {
		Set<PersistableRef> result = new HashSet<PersistableRef>();
		try {
			if (null == uniqueIDs || uniqueIDs.isEmpty())
				return result;

			// get the persistables for each unique ID
			Map<Integer, ObjectHolder> typeMap = getMap(type);

			PersistableDefinition persistableDef = getDefinition(type);
			for (Integer id : uniqueIDs) {
				ObjectHolder holder = typeMap.get(id);
				IPersistable persistable = create(persistableDef, holder.getAttributes(), holder.getObject());
				result.add(new PersistableRef(holder.getId(), persistable));
			}
		} catch (StorageException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
		return result;
	}

	/**
	 * Not synchronized itself; the lock is taken inside queryIDs.
	 */
	public int queryCount(final IPersistenceStore.StoreType type, final IPersistenceStore.Attribute attribute,
			final IPersistenceStore.Operator operator, final Object value) {
		Set<Integer> coll = queryIDs(type, attribute, operator, value);
		return coll.size();
	}

	/**
	 * A holder matches only if every query matches; the index handler is used only when it accepts
	 * the whole collection.
	 */
	public synchronized Set<Integer> queryIDs(final IPersistenceStore.StoreType type,
			Collection<SimpleQuery> queries) {
		Set<Integer> result = new HashSet<Integer>();
		try {
			Map<Integer, ObjectHolder> typeMap = getMap(type);
			IIndexHandler indexHandler = mIndexHandlers.get(type);
			if (null != indexHandler && indexHandler.canQueryIndex(queries))
				return indexMultipleQuery(indexHandler, type, queries);

			for (ObjectHolder holder : typeMap.values())
				if (matchAttributes(type, holder, queries))
					result.add(holder.getId());
		} catch (StorageException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}

		return result;
	}

	/**
	 * Multi-query counterpart of query, with the same index and scan paths and the same logging on
	 * StorageException.
	 */
	public synchronized Collection<PersistableRef> query(final IPersistenceStore.StoreType type,
			Collection<SimpleQuery> queries) {
		Collection<PersistableRef> result = new ArrayList<PersistableRef>();
		try {
			Map<Integer, ObjectHolder> typeMap = getMap(type);
			IIndexHandler indexHandler = mIndexHandlers.get(type);
			if (null != indexHandler && indexHandler.canQueryIndex(queries)) {
				Set<Integer> uniqueIDs = indexMultipleQuery(indexHandler, type, queries);
				return getPersistableRefsFromIDs(type, uniqueIDs);
			}

			PersistableDefinition persistableDef = getDefinition(type);
			for (ObjectHolder holder : typeMap.values())
				if (matchAttributes(type, holder, queries)) {
					IPersistable persistable = create(persistableDef, holder.getAttributes(), holder.getObject());
					result.add(new PersistableRef(holder.getId(), persistable));
				}
		} catch (StorageException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
		return result;
	}

	private Set<Integer> indexMultipleQuery(IIndexHandler indexHandler, final IPersistenceStore.StoreType type,
			Collection<SimpleQuery> queries) {
		Set<Integer> uniqueIDs = indexHandler.queryIndex(queries);
		return null == uniqueIDs ? new HashSet<Integer>() : uniqueIDs;
	}

	/**
	 * Stops at the first failing query; an empty collection matches every holder.
	 */
	private boolean matchAttributes(final IPersistenceStore.StoreType type, final ObjectHolder holder,
			Collection<SimpleQuery> queries) {
		for (SimpleQuery query : queries) {
			Object attrValue = holder.getAttributes().get(query.getAttribute());
			if (!query.getOperator().compare(attrValue, query.getValue()))
				return false;
		}
		return true;
	}

	/**
	 * Returns null both for an unknown id and after a logged StorageException.
	 */
	public PersistableRef getByUniqueId(final IPersistenceStore.StoreType type, final Integer uniqueId) {
		try {
			Map<Integer, ObjectHolder> typeMap = getMap(type);
			assert null != typeMap;
			ObjectHolder holder = typeMap.get(uniqueId);
			if (null == holder)
				return null;
			IPersistable persistable = create(getDefinition(type), holder.getAttributes(), holder.getObject());
			return new PersistableRef(holder.getId(), persistable);
		} catch (StorageException e) {
			LogMgr.getUnhandledExceptionLogger().error("", e);
		}
		return null;
	}

	/**
	 * Ids with no holder are skipped, and results are gathered in a HashSet.
	 */
	public Collection<PersistableRef> getByUniqueIds(final IPersistenceStore.StoreType type,
			final Collection<Integer> uniqueIds) {
		Collection<PersistableRef> result = new HashSet<PersistableRef>();
		for (Integer uniqueId : uniqueIds) {
			PersistableRef ref = getByUniqueId(type, uniqueId);
			if (null != ref)
				result.add(ref);
		}
		return result;
	}

	// ***********************************************************************************************************
	// Actual store implementation
	// ***********************************************************************************************************

	public IPersistable create(final PersistableDefinition def, final Map attributesMap, final Object object) {
		// The definition builds the persistable from the attribute map and the stored object.
		return def.createPersistable(attributesMap, object);
	}

	/**
	 * Public way to write every type to disk.
	 */
	public void flush() throws StorageException {
		commit();
	}

	/**
	 * Writes each defined type in definition order, then clears mCreate so later loads read files
	 * instead of starting empty.
	 */
	protected void commit() throws StorageException {

		long start = System.currentTimeMillis();

		PersistableDefinition[] defs = getPersistableDefinitions();
		for (int i = 0; i < defs.length; ++i)
			commit(defs[i].getType());

		mCreate = false;
		long stop = System.currentTimeMillis();
		mLogger.info("saving artifactDb to " + getDbFolder().getParentFile().getName() + " in " + (stop - start)
				+ " ms");
	}

	/**
	 * On an opened store a type not yet loaded is skipped, leaving its file as it is; on a new
	 * store it is set up empty with a fresh handler and counter. Layout written: header, next id,
	 * the whole id-to-holder map, then the handler's index data or the no-index marker, which is
	 * the order load reads back.
	 */
	private synchronized void commit(final IPersistenceStore.StoreType type) throws StorageException {
		if (!isLoaded(type)) {
			if (!mCreate)
				return;
			PersistableDefinition def = getDefinition(type);
			mIndexHandlers.put(type, def.createIndexHandler());
			mTypesMap.put(type, new HashMap<Integer, ObjectHolder>(INITIAL_SIZE));
			mLastIdMap.put(type, new Integer(1));
			mLoadedTypes.add(type);
		}
		try {
			if (null == mTypesMap.get(type))
				return;

			Map<Integer, ObjectHolder> typeMap = getMap(type);
			IIndexHandler indexHandler = mIndexHandlers.get(type);
			File dbFolder = getDbFolder();
			dbFolder.mkdirs();
			File file = new File(dbFolder, type.getStoreFileName());
			if (!file.exists())
				file.createNewFile();

			ObjectOutputStream oos = null;
			BufferedOutputStream bos = null;
			FileOutputStream fos = null;
			Integer lastId = mLastIdMap.get(type);
			if (null == lastId)
				lastId = new Integer(1);
			try {
				// Reports a read-only file with a localized message before trying to open it.
				if (file.exists() && !file.canWrite())
					throw new IOException(Resource.get("FILE_READONLY_ERR", file));

				// Opens without append, so the file is rewritten from the start.
				fos = new FileOutputStream(file.getPath(), false);
				bos = new BufferedOutputStream(fos);
				oos = new ObjectOutputStream(bos);

				oos.writeObject(StoreHeader.CURRENT_HEADER);
				oos.writeObject(lastId);
				oos.writeObject(typeMap);

				if (null != indexHandler)
					indexHandler.writeIndexes(oos);
				else
					oos.writeObject(IIndexHandler.NO_INDEX_MARKER);
			} finally {
				if (null != oos)
					oos.close();
				if (null != bos)
					bos.close();
				if (null != fos)
					fos.close();
			}
		} catch (Throwable ex) {
			throw new StorageException(ex);
		}
	}

	private boolean isLoaded(final IPersistenceStore.StoreType type) {
		return mLoadedTypes.contains(type);
	}

	/**
	 * Only forwards to the base class.
	 */
	@Override
	public void setPersistableDefinitions(PersistableDefinition[] definitions) throws StorageException {
		super.setPersistableDefinitions(definitions);
	}

	/**
	 * Creates the type's index handler first, then on an opened store reads header, next id, map
	 * and index data from the type file. A new store skips reading and starts with an empty map
	 * and next id 1. An outdated header deletes the store folder and the type starts empty without
	 * error. Any other read failure, or a missing file, is logged and thrown after the state
	 * update below.
	 */
	@SuppressWarnings("unchecked")
	protected void load(final IPersistenceStore.StoreType type) throws StorageException {
		long start = System.currentTimeMillis();
		Map<Integer, ObjectHolder> map = new HashMap<Integer, ObjectHolder>(INITIAL_SIZE);
		StorageException pbEx = null;
		Integer lastId = new Integer(1);
		PersistableDefinition def = getDefinition(type);
		mIndexHandlers.put(type, def.createIndexHandler());

		if (!mCreate) {
			// open file stream
			File dbFolder = getDbFolder();
			File file = new File(dbFolder, type.getStoreFileName());

			if (file.exists()) {
				try {
					ObjectInputStream ois = null;
					BufferedInputStream bis = null;
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						bis = new BufferedInputStream(fis);
						// Uses SerializeUtil with the contributing plugin namespaces, where
						// loadSingleton uses a plain ObjectInputStream.
						ois = SerializeUtil.getObjectInputStream(bis, ARTIFACT_PLUGINS);
						Object storeHeader = null;
						try {
							storeHeader = ois.readObject();
						} catch (IOException ioe) {
						} catch (ClassNotFoundException cnfe) {
						}
						if (!StoreHeader.isUseableVersion(storeHeader)) {
							// Closing and nulling the streams before deleting the folder keeps the
							// finally block from closing them a second time.
							ois.close();
							ois = null;
							bis.close();
							bis = null;
							fis.close();
							fis = null;
							MemoryStoreMgr.deleteStoreFolder(dbFolder);
							LogMgr.getUnhandledExceptionLogger().info(
									"Artifact Store was out of date and has been cleaned.");
						} else {
							lastId = (Integer) ois.readObject();
							map = (HashMap<Integer, ObjectHolder>) ois.readObject();
							IIndexHandler indexHandler = mIndexHandlers.get(type);
							if (null != indexHandler)
								indexHandler.readIndexes(ois);
							else
								ois.readObject(); // must read past this even if not used
						}
					} catch (Throwable t) {
						pbEx = new StorageException(t);
					} finally {
						if (null != ois)
							ois.close();
						if (null != bis)
							bis.close();
						if (null != fis)
							fis.close();
					}
				} catch (Throwable ex) {
					pbEx = new StorageException(ex);
				}
			} else
				pbEx = new StorageException("could not find " + type.getStoreFileName());
		}

		// The type is recorded as loaded unless an existing file could not be read. Then later
		// getMap calls read the file again, and commit leaves it untouched.
		if (null == pbEx || !new File(getDbFolder(), type.getStoreFileName()).exists()) {
			mTypesMap.put(type, map);
			mLastIdMap.put(type, lastId);
			mLoadedTypes.add(type);
		}
		if (null != pbEx) {
			LogMgr.getUnhandledExceptionLogger().error("", pbEx);
			throw pbEx;
		}
		long stop = System.currentTimeMillis();
		mLogger.info("loading " + type.getStoreName() + " db from " + getDbFolder().getParentFile().getName()
				+ "  in " + (stop - start) + " ms");
	}

	// header written first to each store file so outdated stores can be detected
	private static class StoreHeader implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Changing this makes files written with another version fail isUseableVersion, so the
		 * store folder is deleted on the next read.
		 */
		private static final int CURRENT_VERSION = 2;

		/**
		 * Serialized with the header, so each file keeps the version it was written with.
		 */
		private int version = CURRENT_VERSION;

		protected boolean isUseableVersion() {
			return CURRENT_VERSION == version;
		}

		/**
		 * False for null, any object that is not a StoreHeader, or a header of another version.
		 */
		public static final boolean isUseableVersion(Object header) {
			return null != header && header instanceof StoreHeader && ((StoreHeader) header).isUseableVersion();
		}

		/**
		 * Shared instance written at the start of each type file and singleton file.
		 */
		private static final StoreHeader CURRENT_HEADER = new StoreHeader();
	}
}
