/*
 * Keeps, per web project, a MemoryStore of artifacts (the project, web apps, files, folders, types
 * and whatever collectors find in them), with separate stores for the references and dependencies
 * between artifact ids. load either opens that store or rebuilds it by collecting types, web.xml,
 * the project folder and mapped folders, and then validating every collected file. File and type
 * events only queue ArtifactTask objects. endBatchModifications runs them between a first task
 * that creates the shared mCollectedFiles and mFilesToValidate sets and a last task that validates
 * those files, flushes the store and tells listeners. Recollection matches new artifacts to stored
 * ones so ids survive.
 */
package com.m7.wide.project.artifact;

import com.m7.util.DebugUtil;
import com.m7.util.ExceptionUtil;
import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FileEvent;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LocatedType;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.project.ArtifactCollectionListener;
import com.m7.wide.project.ArtifactTask;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.collectors.ArtifactCollectionMgr;
import com.m7.wide.project.artifact.collectors.IArtifactCollector;
import com.m7.wide.project.artifact.collectors.helper.ArtifactCollectionHelper;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.project.artifact.collectors.helper.FileDependancyEntry;
import com.m7.wide.project.artifact.collectors.helper.FileReferenceEntry;
import com.m7.wide.project.artifact.collectors.helper.ReferenceEntry;
import com.m7.wide.project.artifact.collectors.helper.TransientArtifactCollectionHelper;
import com.m7.wide.project.artifact.collectors.helper.TypeCollectionHelper;
import com.m7.wide.project.artifact.collectors.helper.TypeReferenceEntry;
import com.m7.wide.project.artifact.storage.ArtifactDependPersistable;
import com.m7.wide.project.artifact.storage.ArtifactDependPersistableDefinition;
import com.m7.wide.project.artifact.storage.ArtifactPersistable;
import com.m7.wide.project.artifact.storage.ArtifactPersistableDefinition;
import com.m7.wide.project.artifact.storage.ArtifactRefPersistable;
import com.m7.wide.project.artifact.storage.ArtifactRefPersistableDefinition;
import com.m7.wide.project.resources.ResourceKeys;
import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;
import com.m7.wide.storage.IStoreManager;
import com.m7.wide.storage.MemoryStore;
import com.m7.wide.storage.ObjectHolder;
import com.m7.wide.storage.PersistableDefinition;
import com.m7.wide.storage.PersistableRef;
import com.m7.wide.storage.StorageException;
import com.m7.wide.storage.StorageFactory;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Manages the project's database used for storing project artifacts, their
 * references and dependencies.
 */
public class ArtifactMgr implements IFileArtifactFactory, IFileArtifactMgr {

    /**
     * The three stores the artifact database is made of, one per PersistableDefinition built in
     * getArtifactSchemaDefintions; checkSharedStore uses the derived file names to check for and
     * copy a complete database.
     */
    public enum ArtifactStoreType implements IPersistenceStore.StoreType {
	ARTIFACT_STORE("artifacts"), ARTIFACTREF_STORE("artifactsRefs"), ARTIFACTDEP_STORE(
		"artifactsDependsOn");

	/**
	 * File names come only from the store name, e.g. ARTIFACT_STORE gives "artifacts.db" and
	 * "artifacts.singleton.db"; only ARTIFACT_STORE's singleton file is checked or copied in this
	 * class.
	 */
	private ArtifactStoreType(final String name) {
	    mName = name;
	    mFileName = name + ".db";
	    mSingletonFileName = name + ".singleton.db";
	}

	public String getStoreFileName() {
	    return mFileName;
	}

	public String getStoreSingletonFileName() {
	    return mSingletonFileName;
	}

	public String getStoreName() {
	    return mName;
	}

	private final String mName;
	private final String mFileName;
	private final String mSingletonFileName;
    }

    /**
     * Attributes stored with each artifact record; the position of each matches the order in which
     * getArtifactSchemaDefintions adds them to the artifact definition (0 to 4).
     * ARTIFACT_OWNER_ATTR is what every owner query and the deep owner walks read.
     */
    public enum ArtifactAttributeType implements IPersistenceStore.Attribute {
	ARTIFACT_NAME_ATTR("name", 0),
	ARTIFACT_TYPE_ATTR("artifactType", 1),
	ARTIFACT_OWNER_ATTR("ownerID", 2),
	ARTIFACT_URI_REL_ATTR("artifactUrl", 3),
	ARTIFACT_MISSING_ATTR("isMissing", 4);

	private ArtifactAttributeType(final String name, final int pos) {
	    mName = name;
	    mPos = pos;
	}

	public int getPosition() {
	    return mPos;
	}

	public String getName() {
	    return mName;
	}

	private final String mName;
	private final int mPos;
    }

    /**
     * Attributes of a reference record from a source artifact id to a destination id; the record's
     * object is read back as the collection of reference locations in getArtifactReferencesByID
     * and getReferringArtifactsByID.
     */
    public enum ArtifactRefAttributeType implements IPersistenceStore.Attribute {
	ARTIFACTREF_SRC_ATTR("artifactSrcID", 0),
	ARTIFACTREF_DST_ATTR("artifactDestID", 1),
	ARTIFACTREF_VALIDATE_ATTR("validateOnChange", 2),
	ARTIFACTREF_FUZZY_LOCATOR_ATTR("fuzzyLocator", 3);

	private ArtifactRefAttributeType(final String name, final int pos) {
	    mName = name;
	    mPos = pos;
	}

	public int getPosition() {
	    return mPos;
	}

	public String getName() {
	    return mName;
	}

	private final String mName;
	private final int mPos;
    }

    /**
     * Attributes of a dependency record: ARTIFACTDEP_ID_ATTR is the depending artifact and
     * ARTIFACTDEP_DEPON_ATTR the one it depends on, so queries by the first give what an artifact
     * depends on and queries by the second give its dependants.
     */
    public enum ArtifactDependsAttributeType implements
	    IPersistenceStore.Attribute {
	ARTIFACTDEP_ID_ATTR("artifactID", 0),
	ARTIFACTDEP_DEPON_ATTR("artifactDependOnID", 1),
	ARTIFACTDEP_REFTYPE_ATTR("artifactDepRefType", 2);

	private ArtifactDependsAttributeType(final String name, final int pos) {
	    mName = name;
	    mPos = pos;
	}

	public String getName() {
	    return mName;
	}

	public int getPosition() {
	    return mPos;
	}

	private final String mName;
	private final int mPos;
    }

    /**
     * Progress that is never cancelled and shows nothing, so realLoadArtifacts can call load
     * without a UI monitor.
     */
    private class FakeProgress implements ITaskProgress {

	public void finish() {
	}

	public boolean isCanceled() {
	    return false;
	}

	public void setMessage(final String message) {
	}

	public void start(final String message, final int totalTaskCount) {
	}

	public void tasksCompleted(final int countTask) {
	}
    }

    public static final boolean COLLECT_LINKS = false;

    /**
     * Only records the project and an empty task list; the store is opened lazily by the first
     * getArtifactStore call.
     */
    public ArtifactMgr(final WebProject project) {
	mWebProject = project;
	mTaskList = new ArrayList<ArtifactTask>();
    }

    public WebProject getWebProject() {
	return mWebProject;
    }

    /**
     * Opens the store on first use and caches it until unload clears the field. On
     * StorageException the field stays null and null is returned, so callers such as
     * openArtifactStorage must check for it.
     */
    private MemoryStore getArtifactStore() {
	if (mArtifactStore == null) {
	    try {
		mArtifactStore = (MemoryStore) StorageFactory.getPersistenceStore(
			getArtifactStoreMgr(), getArtifactStoreDbFolder());
	    } catch (final StorageException e) {
		// Marking the load as failed here lets ensureLoad show the corrupted-database error even
		// though this method does not throw.
		mLoadfailed = true;
		LogMgr.getUnhandledExceptionLogger().error("", e);
	    }
	}

	return mArtifactStore;
    }

    /**
     * The project's own database folder; every store operation in this class is keyed by it.
     */
    private File getArtifactStoreDbFolder() {
	return mWebProject.getDbFolderLocation();
    }

    /**
     * One store manager, built from the schema name and the three definitions, is held in a static
     * field and reused by every ArtifactMgr; the folder passed with each call selects the
     * project's store.
     */
    private IStoreManager getArtifactStoreMgr() {
	if (sArtifactStoreMgr == null) {
	    sArtifactStoreMgr = StorageFactory.createStoreManager(ARTIFACT_SCHEMA_NAME, getArtifactSchemaDefintions());
	}
	return sArtifactStoreMgr;
    }

    /**
     * Opens the existing project artifact database, or creates and fills a new
     * one when none exists and forceCreate is set.
     *
     * @param progress -
     *        the progress to display
     * @param forceCreate -
     *        true to create the database when it does not exist
     * @return the project artifact, or null if there is no database and none
     *         was created
     */
    public ProjectArtifact load(final ITaskProgress progress,
	    final boolean forceCreate) throws ArtifactException {
	// An existing store is always opened, never rebuilt; without one, a rebuild happens only when
	// forceCreate is set, otherwise null is returned and isLoaded stays false.
	if (hasStore()) {
	    return openArtifactStorage(progress);
	} else if (forceCreate) {
	    return initArtifactStorage(progress);
	}
	return null;
    }

    public boolean isLoaded() {
	return mIsLoaded;
    }

    public boolean isLoading() {
	return mIsLoading;
    }

    /**
     * Closes the store, or deletes it when the project reports the cancelled state, and then drops
     * the cached store and project artifact so the next access reopens from disk.
     */
    public void unload() throws ArtifactException {
	try {
	    // In the cancelled state the database is deleted rather than kept, so a later load with
	    // forceCreate rebuilds from scratch.
	    if (!mWebProject.isAppXRayCancelled()) {
		StorageFactory.closePersistenceStore(getArtifactStoreMgr(),
			getArtifactStoreDbFolder());
	    } else {
		StorageFactory.deletePersistenceStore(getArtifactStoreMgr(),
			getArtifactStoreDbFolder());

	    }
	    // Clearing these is what makes getArtifactStore and openArtifactStorage reopen instead of
	    // returning stale instances.
	    mArtifactStore = null;
	    mProjectArtifact = null;
	    mIsLoaded = false;
	} catch (final StorageException e) {
	    throw new ArtifactException(e);
	}
    }

    /**
     * Rebuilds the database: unload, delete the store, import a shared copy if one is complete,
     * then load with forceCreate and flush. When checkSharedStore copied all four files, hasStore
     * is true again and load opens that copy instead of rebuilding.
     */
    public void recreateStore(final ITaskProgress progress)
	    throws ArtifactException {
	// mWebApps caches artifacts read from the store about to be deleted, so it is cleared first
	// and getWebApps queries again.
	mWebApps = null;
	unload();
	try {
	    if (hasStore()) {
		getArtifactStoreMgr().deleteStore(getArtifactStoreDbFolder());
	    }

	    // Must run after the delete and before load, because load decides between opening and
	    // rebuilding by whether store files exist.
	    checkSharedStore();
	    load(progress, true);
	    getArtifactStore().flush();
	} catch (final StorageException e) {
	    throw new ArtifactException(e);
	}
    }

    /**
     * Imports a database placed in the project's "ArtifactDb" folder. All four files must exist;
     * if any is missing nothing is copied. After copying, the source folder is deleted, so the
     * import happens once.
     */
    private void checkSharedStore() {
	final File dbSrcFolder = new File(mWebProject.getProjectFolder(),
		"ArtifactDb");
	if (!dbSrcFolder.exists()) {
	    return;
	}
	if (!new File(dbSrcFolder, ArtifactStoreType.ARTIFACT_STORE.getStoreFileName()).exists()) {
	    return;
	}
	if (!new File(dbSrcFolder, ArtifactStoreType.ARTIFACT_STORE.getStoreSingletonFileName())
		.exists()) {
	    return;
	}
	if (!new File(dbSrcFolder, ArtifactStoreType.ARTIFACTDEP_STORE.getStoreFileName())
		.exists()) {
	    return;
	}

	if (!new File(dbSrcFolder, ArtifactStoreType.ARTIFACTREF_STORE.getStoreFileName())
		.exists()) {
	    return;
	}

	// The target folder may not exist yet on a fresh project, and copyFiles writes into it.
	getArtifactStoreDbFolder().mkdirs();

	try {
	    FileUtil.copyFiles(new File(dbSrcFolder, ArtifactStoreType.ARTIFACT_STORE
		    .getStoreFileName()), new File(getArtifactStoreDbFolder(),
		    ArtifactStoreType.ARTIFACT_STORE.getStoreFileName()));

	    FileUtil.copyFiles(new File(dbSrcFolder, ArtifactStoreType.ARTIFACT_STORE
		    .getStoreSingletonFileName()), new File(
		    getArtifactStoreDbFolder(), ArtifactStoreType.ARTIFACT_STORE
			    .getStoreSingletonFileName()));

	    FileUtil.copyFiles(new File(dbSrcFolder, ArtifactStoreType.ARTIFACTDEP_STORE
		    .getStoreFileName()), new File(getArtifactStoreDbFolder(),
		    ArtifactStoreType.ARTIFACTDEP_STORE.getStoreFileName()));

	    FileUtil.copyFiles(new File(dbSrcFolder, ArtifactStoreType.ARTIFACTREF_STORE
		    .getStoreFileName()), new File(getArtifactStoreDbFolder(),
		    ArtifactStoreType.ARTIFACTREF_STORE.getStoreFileName()));

	    // Deleting the source only after all four copies succeed keeps it for a later attempt if a
	    // copy throws.
	    FileUtil.deleteFolder(dbSrcFolder);
	} catch (final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);
	    try {
		getArtifactStoreMgr().deleteStore(getArtifactStoreDbFolder());
	    } catch (final StorageException storeException) {
	    }
	}
    }

    /**
     * Opens an existing store and loads the project artifact from the artifact store's singleton.
     * The cached artifact is returned when already loaded. Any failure marks the load as failed
     * and is rethrown as ArtifactException.
     */
    protected ProjectArtifact openArtifactStorage(final ITaskProgress progress)
	    throws ArtifactException {
	// Repeated loads are cheap: only the first call reads the store and starts listening.
	if (mProjectArtifact != null) {
	    return mProjectArtifact;
	}
	// The loading flag is raised here and lowered in the finally block, so ensureLoad does not
	// start a second load meanwhile.
	assert !mIsLoading;
	mIsLoading = true;
	if (progress != null) {
	    final String msg = CoreResourceUtil.getInstance().getMessage(
		    ResourceKeys.baseName(),
		    "project.artifact.opening.db");
	    progress.setMessage(msg);
	}
	try {
	    final IPersistenceStore store = getArtifactStore();
	    if (store == null) {
		throw new ArtifactException("unable to load storage");
	    }
	    final PersistableRef prjRef = store
		    .getSingleton(ArtifactStoreType.ARTIFACT_STORE);
	    if (prjRef == null) {
		throw new ArtifactException(
			"No project found in the artifact database: The database may be corrupted");
	    }
	    // Objects read from the store carry no reference to their record, so it is attached here;
	    // later queries use its unique id, which is expected to be sProjectArtifactId (1).
	    mProjectArtifact = (ProjectArtifact) prjRef.getObject();
	    mProjectArtifact.setPersistableRef(prjRef);
	    assert mProjectArtifact.getPersistableRef().getUniqueId()
		    .equals(sProjectArtifactId);
	    // The project artifact is a root, so it is set up with no owner and no root.
	    if (!mProjectArtifact.isSetUp()) {
		mProjectArtifact.setUp(null, null, mWebProject, false);
	    }
	    mIsLoaded = true;
	    mLoadfailed = false;
	    if (progress != null) {
		progress.tasksCompleted(1);
	    }

	    // Listening starts only after the project artifact is usable.
	    startListening();

	    return mProjectArtifact;
	} catch (final Throwable e) {
	    loadFailed();
	    if (e instanceof ArtifactException) {
		throw (ArtifactException) e;
	    } else {
		throw new ArtifactException(e);
	    }
	} finally {
	    // The reset is synchronized because ensureLoad, which reads the flag, is synchronized on
	    // this manager.
	    synchronized (this) {
		mIsLoading = false;
	    }
	}
    }

    /**
     * Looks up an artifact by id without setting it up. The project artifact short-circuits so the
     * one loaded instance is shared; otherwise the record is read and its reference attached.
     * Returns null when the id is not stored.
     */
    protected IArtifact findArtifact(final Integer id) {
	if (mProjectArtifact != null
		&& id.equals(mProjectArtifact.getPersistableRef().getUniqueId())) {
	    return mProjectArtifact;
	}

	final PersistableRef ref = getArtifactStore()
		.getByUniqueId(ArtifactStoreType.ARTIFACT_STORE, id);
	IArtifact result = null;
	if (ref != null) {
	    result = (IArtifact) ref.getObject();
	    result.setPersistableRef(ref);
	}

	return result;
    }

    private void loadFailed() {
	mLoadfailed = true;
    }

    public boolean isLoadFailed() {
	return mLoadfailed;
    }

    /**
     * Counts the work of a rebuild once and caches it, with the type list, until
     * initArtifactStorage resets both in its finally block.
     */
    public int prepareRecreateStore() {
	if (mPreparedStore) {
	    assert mAllTypeList != null;
	    return mCountProgress;
	}
	long t = System.currentTimeMillis();
	final int countFiles = FileUtil.getCountFiles(mWebProject
		.getProjectFolder());

	mAllTypeList = WideEnv.getEnv().getHostProjectMgr().getAllTypes(
		mWebProject.getProjectFolder());

	t = System.currentTimeMillis() - t;
	// The estimate is files plus types plus a third of the files, with integer division: 301 files
	// and 50 types give 301 + 50 + 100 = 451.
	mCountProgress = countFiles + mAllTypeList.size() + (countFiles / 3);

	mPreparedStore = true;
	return mCountProgress;
    }

    /**
     * Rebuilds the store from the project. It deletes the old store, stores the project artifact
     * as the singleton, collects all types, then web.xml and the project or web app folder, then
     * mapped folders, and finally validates every collected file. Cancellation is checked between
     * stages, and per-artifact listener events are suppressed while mRebuilding is set.
     */
    protected ProjectArtifact initArtifactStorage(final ITaskProgress progress)
	    throws ArtifactException {
	// Set before anything else so that all notifyArtifact calls during the rebuild return at once;
	// listeners get one projectRebuilt event at the end.
	mRebuilding = true;

	mIsLoading = true;
	final IStoreManager mgr = getArtifactStoreMgr();
	long t = System.currentTimeMillis();
	notifyRebuildStart();
	try {
	    // The store is pre-closed before its files are deleted.
	    getArtifactStore().preClose();
	    mgr.deleteStore(getArtifactStoreDbFolder());

	    if (progress != null) {
		final String msg = CoreResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(),
			"project.artifact.creating.db");
		progress.setMessage(msg);
	    }

	    final IPersistenceStore store = getArtifactStore();
	    // The project artifact has no owner, which addArtifact allows only for root artifacts.
	    mProjectArtifact = new ProjectArtifact(mWebProject);
	    addArtifact(null, mProjectArtifact, null);
	    // Registering it as the singleton is what lets openArtifactStorage find it when the store
	    // is reopened later.
	    store.setSingleton(mProjectArtifact.getPersistableRef()
		    .getPersistable(), mProjectArtifact.getPersistableRef()
		    .getUniqueId());

	    if (progress != null) {
		final String msg = CoreResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(),
			"project.artifact.processing.types");
		progress.setMessage(msg);
		progress.tasksCompleted(1);
	    }

	    mLogger.info("storage inited in:for " + mWebProject.getProjectName()
		    + " in " + ((System.currentTimeMillis() - t) / 1000)
		    + "(secs)");
	    t = System.currentTimeMillis();

	    // Flags are set before collection because the collection code loads and sets up artifacts
	    // through this same manager.
	    mIsLoading = false;
	    mIsLoaded = true;
	    mLoadfailed = false;

	    // Fills mAllTypeList unless a caller already prepared it to size the progress bar.
	    prepareRecreateStore();

	    // Types go first so type artifacts exist before documents that reference them are
	    // collected.
	    collectTypes(mAllTypeList, progress);
	    mLogger.info("types scanned in:" + mWebProject.getProjectName()
		    + " in " + ((System.currentTimeMillis() - t) / 1000)
		    + "(secs)");
	    t = System.currentTimeMillis();
	    if (progress != null) {
		final String msg = CoreResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(),
			"project.artifact.checking.file");
		progress.setMessage(msg);
	    }

	    startListening();

	    // files gathers every file collected in this session and guards against collecting one
	    // twice; extraFiles gathers files that only need validation.
	    final Set<File> files = new HashSet<File>();
	    final Set<File> extraFiles = new HashSet<File>();
	    // When the project folder itself is the web app root, a WebAppArtifact becomes the root of
	    // the walk and web.xml is collected before the folder; otherwise the walk hangs under the
	    // project artifact.
	    if (mWebProject.isLocalWebAppRoot(mWebProject.getProjectFolder())) {
		final WebAppArtifact webAppArtifact = new WebAppArtifact(
			mWebProject);
		addArtifact(null, webAppArtifact, null);

		if (!progress.isCanceled()) {
		    collectWebXml(files, extraFiles, webAppArtifact, progress);
		}

		if (!progress.isCanceled()) {
		    collectFileOrFolderArtifacts(files, webAppArtifact, true,
			    progress, extraFiles);
		}

	    } else if (!progress.isCanceled()) {
		collectFileOrFolderArtifacts(files, mProjectArtifact, true,
			progress, extraFiles);
	    }

	    // Mapped folders from other projects are walked even when collection was cancelled above.
	    collectMappedFolders(files, progress, extraFiles);

	    // Everything collected plus everything flagged as affected is validated.
	    files.addAll(extraFiles);
	    mLogger
		    .info("collection of files of :" + mWebProject.getProjectName()
			    + " in " + ((System.currentTimeMillis() - t) / 1000)
			    + "(secs)");


	    // The store is flushed before validation, so the collected data is on disk even if
	    // validation is long or cancelled.
	    if (!progress.isCanceled()) {
		getArtifactStore().flush();
		validateFiles(files, progress);
	    }
	} catch (final Throwable e) {
	    // Only a failure before the loaded flags were set counts as a failed load; a failure
	    // during collection still leaves a usable store.
	    if (mIsLoading) {
		loadFailed();
	    }
	    e.printStackTrace();
	    if (e instanceof ArtifactException) {
		throw (ArtifactException) e;
	    } else {
		throw new ArtifactException(e);
	    }
	} finally {
	    // The prepared count and type list belong to one rebuild and are reset even on failure, so
	    // the next rebuild counts again.
	    mAllTypeList = null;
	    mPreparedStore = false;
	    mCountProgress = 0;
	    mIsLoading = false;
	    mRebuilding = false;
	    // A cancelled rebuild is recorded on the project.
	    if (progress.isCanceled()) {
		mWebProject.setAppXRayCancelled(true);
	    }
	    notifyRebuildDone();
	}
	return mProjectArtifact;
    }

    /**
     * Collects the web.xml that the folder mapper resolves for "/WEB-INF/web.xml", adding it and
     * its parent folders to the store first. Returns false when it does not resolve to an existing
     * file.
     */
    public boolean collectWebXml(final Set<File> files,
	    final Set<File> extraFiles,
	    final WebAppArtifact webAppArtifact, final ITaskProgress progress)
	    throws ArtifactException {
	final File file = UrlUtil.getUrlFile(mWebProject.getFolderMapper()
		.resolveUri("/WEB-INF/web.xml"));
	if (file != null && file.exists()) {
	    final IFileArtifact fa = ensureFileArtifact(file, false);
	    collectDocumentArtifacts(files, fa, true, progress, extraFiles);
	    return true;
	}
	return false;
    }

    /**
     * Collects artifacts from each type in turn, one progress tick per type; a null or empty list
     * does nothing.
     */
    private void collectTypes(final List<LocatedType> list,
	    final ITaskProgress progress) {
	if (list == null || list.size() == 0) {
	    return;
	}

	final Iterator<LocatedType> i = list.iterator();
	while (i.hasNext()) {
	    final LocatedType lt = i.next();
	    if (progress.isCanceled()) {
		return;
	    }
	    if (progress != null) {
		String cName = lt.getTypeName();
		// Only the simple name is shown: "a.b.Foo" becomes "Foo", while "Foo" and "a.b." are kept
		// whole because the dot must be neither first nor last.
		final int lastDotIndex = cName.lastIndexOf(".");
		if (lastDotIndex > 0 && lastDotIndex < (cName.length() - 1)) {
		    cName = cName.substring(lastDotIndex + 1);
		}
		final String msg = CoreResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(),
			"project.artifact.processing.type", cName);
		progress.setMessage(msg);
		progress.tasksCompleted(1);
	    }
	    collectTypeArtifacts(lt.getTypeName(), lt.getTypeLocation());
	}
    }


    // --------------------------------------------------------------------------------
    // implementation of public interface methods
    // --------------------------------------------------------------------------------

    public Set<Integer> getArtifactIDsByOwner(final Integer ownerId,
	    final boolean deep) {
	// Deep gives the ids of every transitive descendant through the owner attribute; shallow only
	// direct children.
	Set<Integer> uniqueIDs;

	if (deep) {
	    uniqueIDs = deepFindArtifactIDsByOwner(ownerId);
	} else {
	    uniqueIDs = ArtifactQueryUtil.queryArtifactIDsByOwnerID(getArtifactStore(), ownerId);
	}

	return uniqueIDs;
    }

    /**
     * Same choice of deep or direct owned records, each turned into a set-up artifact with its
     * record reference attached.
     */
    public Collection<IArtifact> getArtifactsByOwner(final Integer ownerId,
	    final boolean deep) throws ArtifactException {
	final Collection<IArtifact> artifacts = new ArrayList<IArtifact>();
	Collection<PersistableRef> refs;
	if (deep) {
	    refs = deepFindArtifactsByOwner(ownerId);
	} else {
	    refs = ArtifactQueryUtil.queryArtifactsByOwnerID(getArtifactStore(), ownerId);
	}

	for (final PersistableRef ref : refs) {
	    final IArtifact artifact = (IArtifact) ref.getObject();
	    artifact.setPersistableRef(ref);
	    setUpArtifact(artifact);
	    artifacts.add(artifact);
	}
	return artifacts;
    }

    /**
     * Finds all transitive descendants of ownerId in repeated passes over the artifact records. A
     * pass moves each record whose owner is already known into the result and makes its id a known
     * owner. Passes stop when one adds no owner or no records remain.
     */
    private Collection<PersistableRef> deepFindArtifactsByOwner(
	    final Integer ownerId) {
	final Collection<PersistableRef> result = new ArrayList<PersistableRef>();
	final MemoryStore store = getArtifactStore();
	// Known owners, starting with ownerId itself; a record owned by any of them belongs to the
	// subtree.
	final Set<Integer> ownerKeys = new LinkedHashSet<Integer>(1000);
	ownerKeys.add(ownerId);
	try {
	    final PersistableDefinition artifactsDefinition = store
		    .getDefinition(ArtifactStoreType.ARTIFACT_STORE);
	    final Map<Integer, ObjectHolder> map = store
		    .getCopy(ArtifactStoreType.ARTIFACT_STORE);
	    // repeat until a pass over the remaining artifacts finds no further owned one
	    while (true) {
		// Records taken in earlier passes were removed from map, so each pass scans only the
		// remaining ones.
		final Collection<ObjectHolder> values = map.values();
		if (values == null || values.size() <= 0) {
		    break;
		}
		final Iterator<ObjectHolder> iter = values.iterator();
		// The size before the pass tells whether the pass found anything. Owners 1, then A(5,
		// owner 1), B(9, owner 5), visited as B then A, need two passes to take both, and a third
		// finds nothing and ends the loop.
		final int countOwners = ownerKeys.size();
		while (iter.hasNext()) {
		    final ObjectHolder holder = iter.next();
		    final Integer ownerKey = (Integer) holder.getAttributes()
			    .get(ArtifactAttributeType.ARTIFACT_OWNER_ATTR);
		    // The owner attribute is null for roots; such a record matches only when null is among
		    // the known owners.
		    if (ownerKeys.contains(ownerKey)) {
			final IPersistable persistable = store.create(
				artifactsDefinition, holder.getAttributes(),
				holder.getObject());
			result.add(new PersistableRef(holder.getId(),
				persistable));
			ownerKeys.add(holder.getId());
			// Removing through the iterator drops the record from map, so it is neither taken
			// twice nor scanned again.
			iter.remove();
		    }
		}
		// A pass that adds no owner ends the walk, since no further record can match.
		if (countOwners == ownerKeys.size()) {
		    break;
		}
	    }
	} catch (final StorageException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "store.getCopy failed", e);
	}
	return result;

    }

    /**
     * Same pass-based walk as deepFindArtifactsByOwner but returns only the ids; a
     * StorageException leaves the ids found so far.
     */
    private Set<Integer> deepFindArtifactIDsByOwner(final Integer ownerId) {
	final Set<Integer> result = new HashSet<Integer>();
	final MemoryStore store = getArtifactStore();
	final Set<Integer> ownerKeys = new LinkedHashSet<Integer>(1000);
	ownerKeys.add(ownerId);
	try {
	    final Map<Integer, ObjectHolder> map = store
		    .getCopy(ArtifactStoreType.ARTIFACT_STORE);
	    while (true) {
		final Collection<ObjectHolder> values = map.values();
		if (values == null || values.size() <= 0) {
		    break;
		}
		final Iterator<ObjectHolder> iter = values.iterator();
		final int countOwners = ownerKeys.size();
		while (iter.hasNext()) {
		    final ObjectHolder holder = iter.next();
		    final Integer ownerKey = (Integer) holder.getAttributes()
			    .get(ArtifactAttributeType.ARTIFACT_OWNER_ATTR);
		    if (ownerKeys.contains(ownerKey)) {
			result.add(holder.getId());
			ownerKeys.add(holder.getId());
			iter.remove();
		    }
		}
		if (countOwners == ownerKeys.size()) {
		    break;
		}
	    }
	} catch (final StorageException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "store.getCopy failed", e);
	}
	return result;
    }

    /**
     * Counts direct children only, by the owner attribute.
     */
    public int getCountOwnedArtifacts(final Integer artifactId) {
	return getArtifactStore().queryCount(
		ArtifactStoreType.ARTIFACT_STORE,
		ArtifactAttributeType.ARTIFACT_OWNER_ATTR,
		IPersistenceStore.Operator.Equals,
		artifactId);
    }

    public ProjectArtifact getProjectArtifact() {
	return mProjectArtifact;
    }

    /**
     * Records of one artifact type, each set up before being returned.
     */
    public Collection<IArtifact> findArtifactsByType(final String artifactType)
	    throws ArtifactException {
	final Collection<PersistableRef> rs = ArtifactQueryUtil.queryArtifactsByType(
		getArtifactStore(), artifactType);
	final List<IArtifact> result = new ArrayList<IArtifact>(rs.size());
	for (final PersistableRef ref : rs) {
	    final IArtifact artifact = (IArtifact) ref.getObject();
	    artifact.setPersistableRef(ref);
	    setUpArtifact(artifact);
	    result.add(artifact);
	}
	return result;
    }

    /**
     * Like findArtifactsByType but with one query over several type names.
     */
    public Collection<IArtifact> findArtifactsByTypes(final Collection<String> artifactTypes) throws ArtifactException 
    {
    	final Collection<PersistableRef> rs = ArtifactQueryUtil.queryArtifactsByTypes(getArtifactStore(), artifactTypes);
    	final List<IArtifact> result = new ArrayList<IArtifact>(rs.size());
    	
    	for (final PersistableRef ref : rs)
    	{
    		final IArtifact artifact = (IArtifact) ref.getObject();
            artifact.setPersistableRef(ref);
    		setUpArtifact(artifact);
    		result.add(artifact);
    	}
    	
    	return result;
    }
    
    /**
     * Returns the project's only web app artifact, or null when there is none.
     */
    public WebAppArtifact getWebAppArtifact(final WebApp app)
    throws ArtifactException 
    {	
    	final WebAppArtifact[] webApps = getWebApps();
    	
    	assert webApps.length <= 1;
    	
    	if (webApps.length == 1) {
    	    return webApps[0];
    	}
    	
    	return null;
    }

    /**
     * Finds the stored artifact for a file by its URI. A web app path from the folder mapper is
     * preferred, otherwise the path relative to the project folder. Returns null when nothing is
     * stored.
     */
    public IFileArtifact getFileArtifact(final File file)
	    throws ArtifactException {
	URL url;
	try {
	    url = file.toURL();
	} catch (final MalformedURLException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "getFileArtifact failed converting file to URL" + file, e);
	    return null;
	}
	// The trailing slash is dropped only for the project-relative URI, so a folder given with or
	// without a slash gives the same key.
	final URL noTrailingSlashUrl = UrlUtil.ensureNoTrailngSlash(url);
	String uri = mWebProject.getFolderMapper().makeAbsoluteUri(url);
	if (uri == null) {
	    uri = UrlUtil.makeRelative(mWebProject.getProjectFolderUrl(),
		    noTrailingSlashUrl);
	}

	assert uri != null;
	// When the project folder is also the web app root, the ProjectArtifact and WebAppArtifact
	// share a URI, so two hits are expected there.
	final Set<Integer> coll = ArtifactQueryUtil.queryArtifactIDsByURI(getArtifactStore(), uri);
	assert coll.size() <= 2;
	if (coll.size() == 1) {

	    final IFileArtifact a = (IFileArtifact) loadArtifact(coll
		    .iterator().next());

	    return a;
	} else if (coll.size() == 2) {
	    final Iterator<Integer> iter = coll.iterator();
	    final IFileArtifact a1 = (IFileArtifact) loadArtifact(iter.next());
	    final IFileArtifact a2 = (IFileArtifact) loadArtifact(iter.next());
	    if (a1 instanceof WebAppArtifact && a2 instanceof ProjectArtifact) {
		return a1;
	    } else if (a2 instanceof WebAppArtifact
		    && a1 instanceof ProjectArtifact) {
		return a2;
	    }
	} else if (coll.size() == 0) {
	    return null;
	}

	// Also reached for three or more hits, which matches none of the branches.
	throw new ArtifactException(
		"more than one file are stored for the same file:" + file);
    }

    /**
     * Returns all web app artifacts, cached after the first non-empty answer; an empty answer is
     * not cached, so a later call queries again.
     */
    public WebAppArtifact[] getWebApps()
	    throws ArtifactException {
	if (mWebApps != null) {
	    return mWebApps;
	}

	final Set<Integer> idColl = ArtifactQueryUtil.queryArtifactIDsByType(
		getArtifactStore(), "webApp");

	final Collection<IArtifact> artifactColl = queryCollectionToRootArtifacts(idColl);

	// The empty array is returned without caching.
	if (artifactColl.size() == 0) {
	    return new WebAppArtifact[0];
	}
	mWebApps = new WebAppArtifact[artifactColl.size()];
	final Iterator<IArtifact> iter = artifactColl.iterator();
	int i = 0;
	while (iter.hasNext()) {
	    mWebApps[i++] = (WebAppArtifact) iter.next();
	}

	return mWebApps;
    }

    /**
     * Loads and sets up each id, keeping the order of the id collection.
     */
    private Collection<IArtifact> queryCollectionToRootArtifacts(
	    final Collection<Integer> idColl) throws ArtifactException {
	final List<IArtifact> result = new ArrayList<IArtifact>(idColl.size());
	for (final Integer id : idColl) {
	    final IArtifact artifact = loadArtifact(id);
	    result.add(artifact);
	}
	return result;
    }

    /**
     * Loads an artifact by id and makes sure it is set up. Id 1 always resolves to the loaded
     * project artifact instance; null is returned when the id is not stored.
     */
    public IArtifact loadArtifact(final Integer id) throws ArtifactException {
	final IArtifact artifact = (id.equals(sProjectArtifactId) ? mProjectArtifact
	    : findArtifact(id));
	if (artifact != null) {
	    if (artifact.isSetUp()) {
		return artifact;
	    }
	    setUpArtifact(artifact);
	}
	return artifact;
    }

    /**
     * Links an artifact to its owner and root. It reads the owner id stored in its record and
     * loads the owner, which sets up the whole owner chain.
     */
    private void setUpArtifact(final IArtifact artifact)
	    throws ArtifactException {
	if (artifact.isSetUp()) {
	    return;
	}
	final Integer ownerId = (Integer) artifact.getPersistableRef()
		.getPersistable()
		.geAttributeValue(ArtifactAttributeType.ARTIFACT_OWNER_ATTR);
	// No owner means a root; only a WebAppArtifact root is marked as being inside a web app.
	if (ownerId == null) {
	    assert artifact instanceof IRootArtifact;
	    artifact.setUp(null, null, mWebProject, artifact instanceof WebAppArtifact);
	} else {
	    // A child takes its root and its web-app flag from its owner, so a file under the web app
	    // root gets true.
	    final IArtifact owner = (ownerId.equals(sProjectArtifactId) ? mProjectArtifact
		: loadArtifact(ownerId));
	    artifact.setUp(owner, owner.getRoot(), mWebProject, owner.isInWebApp());
	}
    }

    /**
     * @param files
     *                the files collected so far in this session
     * @param artifact
     *                the file or folder artifact to collect from
     * @param bElementNew
     *                true is this file or folder is added or otherwise known to be new
     * @param progress
     *                the progress monitor where the progress of the collection
     *                task is to be displayed
     * @param extraFiles
     *                added with any files whose validation is required as a
     *                result of this collection
     */
    private void collectFileOrFolderArtifacts(final Set<File> files,
	    final IFileArtifact artifact,
	    final boolean bElementNew, final ITaskProgress progress,
	    final Set<File> extraFiles) {
	// Folders are walked by a FolderCollector that calls back into this manager; single files go
	// straight to document collection.
	if (artifact.isDirectory()) {
	    final FolderCollector fColl = new FolderCollector(mWebProject, artifact,
		    this, this, bElementNew);
	    fColl.collectFiles(files, progress, extraFiles);
	} else {
	    try {
		collectDocumentArtifacts(files, artifact, bElementNew, progress,
			extraFiles);
	    } catch (final Throwable e) {
		// A failure on one file is logged and not rethrown, so a folder walk or rebuild goes on
		// with the next file.
		LogMgr.getUnhandledExceptionLogger().error(
			"failed to collect artifacts from file:"
				+ artifact.getFullPathUrl(), e);
	    }
	}
    }

    /**
     * Walks folders mapped in from other projects; a single-root mapping has none, so it returns
     * at once.
     */
    private void collectMappedFolders(final Set<File> files,
	    final ITaskProgress progress, final Set<File> extraFiles)
	    throws ArtifactException {
	final WebAppFolderMapper mapper = mWebProject.getFolderMapper();
	if (mapper.isSingleRootMapping()) {
	    return;
	}
	final WebAppFolderMapper.MappingInfo[] mappingInfo = mapper
		.getMappings();
	for (int i = 0; i < mappingInfo.length; ++i) {
	    final WebAppFolderMapper.MappingInfo mi = mappingInfo[i];
	    // Mappings of this project are skipped; each other project's folder gets a folder
	    // artifact, created if needed, and a walk.
	    if (!mi.getProjectName().equals(mWebProject.getProjectName())) {
		final IFileArtifact artifact = ensureFileArtifact(
			mi.getFolder(), true);
		final FolderCollector fColl = new FolderCollector(mWebProject, mi
			.getFolder(), artifact, this, this, true);
		fColl.collectFiles(files, progress, extraFiles);
	    }
	}
    }

    /**
     * Timing totals that validateFiles resets at its start and prints in its final log line.
     */
    public static long jspCompTolalTime = 0;
    public static long jspCompTime = 0;
    /**
     * validates all the files in the set passed
     * 
     * @param files
     *                a set of files to validate
     * @param progress
     *                a progress to display any task progress messages
     */
    private void validateFiles(final Set<File> files,
	    final ITaskProgress progress) {
	// A null or empty set is a no-op, so the final timing log line is not written either.
	if (files == null || files.size() == 0) {
	    return;
	}
	final long t = System.currentTimeMillis();
	jspCompTolalTime = 0;
	jspCompTime = 0;
	final Iterator<File> iter = files.iterator();
	// Cancellation is checked before each file, so a cancel stops after the current file.
	while (iter.hasNext() && !progress.isCanceled()) {
	    final File file = iter.next();
	    try {
		// Files deleted since they were queued, files on the build output path and files without a
		// URL are skipped silently.
		if (!file.exists()) {
		    continue;
		}
		if (WideEnv
			.getEnv().getHostProjectMgr().isFileOnOutputPath(
				mWebProject.getProjectFolder(), file)) {
		    continue;
		}
		final URL fileUrl = FileUtil.getFileUrl(file);
		if (fileUrl == null) {
		    continue;
		}
		URL docUrl = fileUrl;
		WebApp webApp = mWebProject.getWebAppForFile(file);
		// Files the web app's project excludes are never validated.
		if (webApp != null && webApp.getProject().isExcludedFile(file)) {
		    continue;
		}
		
		// Without document meta data (no web app or plain text), a collector may turn the file
		// into a document URL it can validate; exactly one collector is needed for that, while
		// with several the file URL is used as is.
		if (getDocMetaData(webApp, fileUrl) == null) {
		    // not an actual doc, collectors could create a temp version
		    final IArtifactCollector[] collectors = getCollectors(file, webApp);
		    if (collectors.length == 0) {
			// no collector knows this file
			mLogger.error("ignored validation of:" + file);
			continue;
		    }
		    if (collectors.length == 1) {
			docUrl = collectors[0].getDocUrlForValidation(fileUrl);
		    }
		}
    
		// Reference comparison: true only when the collector returned a different URL object,
		// which makes the document factory treat it as converted.
		final boolean convertedDoc = docUrl != fileUrl;
		// Files outside every web app are validated against the project's first web app.
		if (webApp == null) {
		    webApp = mProjectArtifact.getProject().getWebApp(0);
		}
    
		mLogger.debug("validating:" + file);
		final Document doc;
		try {
		    // The document is created before the include check, so a file that cannot be parsed is
		    // skipped without clearing any data.
		    doc = DocumentFactory.createDocument(docUrl, webApp, convertedDoc);
		    IFileArtifact fa = null;
		    try {
			fa = getFileArtifact(file);
		    } catch (final ArtifactException e1) {
			LogMgr.getUnhandledExceptionLogger().error(
				"getFileArtifact failed:", e1);
			continue;
		    }
		    // An included file is not validated on its own: its dependencies and references, and
		    // those of everything it owns, are dropped, and its messages are cleared on the event
		    // dispatch thread.
		    if (fa != null && hasIncludeDependants(fa)) {
			// included in something else, no need to validate it
			removeAllDependencies(fa.getPersistableRef()
				.getUniqueId(), true);
			removeAllReferences(fa.getPersistableRef()
				.getUniqueId(), true, null);
			SwingUtilities.invokeLater(new Runnable() {
			    @Override
			    public void run() {
				WideEnv.getEnv().resetFileMessages(fileUrl);
			    }
			});
			continue;
		    }
		} catch (final DocumentException e) {
		    if (DebugUtil.isDebugBuild()) {
			System.out.println("ArtifactMgr.validateFiles: " + ExceptionUtil.getExceptionMessage(e)); //$NON-NLS-1$
		    }
		    continue;
		}
		if (progress != null) {
		    final String msg = CoreResourceUtil.getInstance().getMessage(
			    ResourceKeys.baseName(),
			    "project.artifact.validating.msg",
			    file.getName(), mWebProject.getProjectName());
		    showMessage(msg, progress);
		    progress.tasksCompleted(1);
		}
		// A converted document is not reloaded from the original file.
		if (!convertedDoc) {
		    doc.setText(fileUrl);
		}
		doc.setEditingMode(false);
		// Messages are shown for the file's own URL, on the event dispatch thread, without
		// clearing earlier ones.
		showFileMessage(fileUrl, fileUrl, doc.validate(), false);
		if (progress != null && progress.isCanceled()) {
		    break;
		}
	    } catch (final Throwable e) {
		LogMgr.getUnhandledExceptionLogger().error(
			"fail validating file:" + file, e);
	    }
	}
	mLogger.info("validation of files of :" + mWebProject.getProjectName()
	    + " in " + ((System.currentTimeMillis() - t) / 1000) 
	    + "(secs) jsp total=" + jspCompTolalTime /1000 + "(secs)"
	    + "  jsp comp=" + jspCompTime/1000 + "(secs)"
	    );
    }

    /**
     * UI updates are posted to the event dispatch thread; reset clears the old messages of fileUrl
     * before the new ones are shown for errorUrl.
     */
    private void showFileMessage(final URL fileUrl, final URL errorUrl,
	    final List msgs, final boolean reset) {
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		if (reset) {
		    WideEnv.getEnv().resetFileMessages(fileUrl);
		}
		WideEnv.getEnv().showFileMessages(errorUrl, msgs);
	    }
	});
    }

    /**
     * Thin wrapper over setMessage; callers check progress for null where needed.
     */
    private void showMessage(final String string,
	    final ITaskProgress monitor) {
	monitor.setMessage(string);
    }

    /**
     * Adds the given artifact into the artifact store, or updates the stored
     * artifact with the same owner, type and name if one already exists.
     *
     * @param owner
     *                - the persistable reference of the owner, may be null only
     *                for root artifacts
     * @param artifact
     *                - the artifact that needs to be added. The caller should
     *                not have set the persistable ref before calling add.
     * @param wasAdded
     *                - if not null, set to true when a new entry was added
     * @return the persistable reference of the stored artifact
     * @throws ArtifactException
     */
    private PersistableRef addArtifact(final PersistableRef owner,
	    final IArtifact artifact, final MutableBoolean wasAdded) throws ArtifactException {
	// The artifact must not be stored yet; an existing reference would mean a second record for
	// the same object.
	assert artifact != null && artifact.getPersistableRef() == null;
	// Only root artifacts (project, web app) may exist without an owner.
	if (owner == null && !(artifact instanceof IRootArtifact)) {
	    throw new ArtifactException("Cannot add non root artifact"
		    + artifact.getName() + " of type:"
		    + artifact.getArtifactDefinition().getTypeName()
		    + " without owner");
	}
	if (wasAdded != null) {
	    wasAdded.value = false;
	}
	try {
	    // The owner object is taken from the owner's record so the artifact links to the stored
	    // instance.
	    if (owner != null) {
		artifact.setOwner((IArtifact) owner.getPersistable()
			.getObjectToPersist());
	    }
	    // A null owner id marks a root record in the owner attribute.
	    final Integer ownerId = owner == null ? null : owner.getUniqueId();
	    // just to ensure that a duplicate is not added for an existing
	    // ref
	    final IArtifact old = findArtifact(ownerId, artifact.getTypeID(),
		    artifact.getName());
	    // Owner, type and name identify an artifact, so adding one that exists updates it in
	    // place. Adding type "object-type" named "a.B" twice under the project leaves one record,
	    // rewritten on the second call, with wasAdded false.
	    if (old != null) {
		// keep the id of the stored artifact and update it with the
		// passed in artifact
		final PersistableRef oldRef = old.getPersistableRef();
		// The new object takes over the stored id, so references and dependencies to that id stay
		// valid.
		if (oldRef != null) {
		    final PersistableRef ref = new PersistableRef(
			    oldRef.getUniqueId(), new ArtifactPersistable(artifact,
				    ownerId));
		    artifact.setPersistableRef(ref);
		    updateArtifact(artifact);
		    return ref;
		} else {
		    getLogger().error(
			    "Found Artifact with no persistable reference "
				    + artifact.getName());
		}
	    }
	    // A new record gets a new id from the store; only this path reports wasAdded true.
	    final PersistableRef ref = getArtifactStore().add(new ArtifactPersistable(artifact, ownerId));
	    if (wasAdded != null) {
		wasAdded.value = true;
	    }
	    assert ref != null;
	    artifact.setPersistableRef(ref);
	    return ref;
	} catch (final StorageException e) {
	    throw new ArtifactException(e);
	}
    }

    /**
     * Remove the artifact with the specified ID, remove also any children or
     * any reference of it.
     *
     * @param id
     * @throws ArtifactException
     */
    private void removeArtifact(final Integer id) throws ArtifactException {
	// Removes an artifact and its whole subtree depth first: children go first, then the
	// artifact's outgoing references and dependencies, then its record. An unknown id is only
	// logged.
	final IArtifact artifact = loadArtifact(id);
	if (artifact == null) {
	    mLogger.debug("remove called on a non existing ID:" + id);
	    return;
	}
	// remove all definition this artifact has
	final Set<Integer> uniqueIDs = getArtifactIDsByOwner(id, false);
	// Each child removal recurses, so grandchildren are gone before their owners.
	for (final Integer id2 : uniqueIDs) {
	    removeArtifact(id2);
	}
	// Removing outgoing references and dependencies may in turn remove the artifacts they pointed
	// at, through checkRemove.
	try {
	    removeAllReferences(id, false, null);
	    removeAllDependencies(id, false);
	    getArtifactStore().remove(artifact.getPersistableRef());
	} catch (final StorageException ex) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "could not remove artifact:" + id, ex);
	}
    }

    /**
     * @return an array of persistable definitions
     */
    private static PersistableDefinition[] getArtifactSchemaDefintions() {
	// Builds the schema of the shared store manager: artifacts, references and dependencies, in
	// that order; the attribute order matches each enum's positions.
	final PersistableDefinition[] defs = new PersistableDefinition[3];
	final List<IPersistenceStore.Attribute> objectAttrs = new ArrayList<IPersistenceStore.Attribute>(5);

	objectAttrs.add(ArtifactAttributeType.ARTIFACT_NAME_ATTR);
	objectAttrs.add(ArtifactAttributeType.ARTIFACT_TYPE_ATTR);
	objectAttrs.add(ArtifactAttributeType.ARTIFACT_OWNER_ATTR);
	objectAttrs.add(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR);
	objectAttrs.add(ArtifactAttributeType.ARTIFACT_MISSING_ATTR);
	// ARTIFACT_OBJECT_ATTR names where the artifact object itself is stored beside its attributes;
	// the other two definitions do the same for their objects.
	defs[0] = new ArtifactPersistableDefinition(ArtifactStoreType.ARTIFACT_STORE,
		objectAttrs, ARTIFACT_OBJECT_ATTR);

	final List<IPersistenceStore.Attribute> refObjectAttrs = new ArrayList<IPersistenceStore.Attribute>(4);
	refObjectAttrs.add(ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR);
	refObjectAttrs.add(ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR);
	refObjectAttrs.add(ArtifactRefAttributeType.ARTIFACTREF_VALIDATE_ATTR);
	refObjectAttrs.add(ArtifactRefAttributeType.ARTIFACTREF_FUZZY_LOCATOR_ATTR);

	defs[1] = new ArtifactRefPersistableDefinition(ArtifactStoreType.ARTIFACTREF_STORE,
		refObjectAttrs, ARTIFACTREF_REF_OBJECT_ATTR);

	final List<IPersistenceStore.Attribute> depObjectAttrs = new ArrayList<IPersistenceStore.Attribute>(3);
	depObjectAttrs.add(ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR);
	depObjectAttrs.add(ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR);
	depObjectAttrs.add(ArtifactDependsAttributeType.ARTIFACTDEP_REFTYPE_ATTR);
	defs[2] = new ArtifactDependPersistableDefinition(ArtifactStoreType.ARTIFACTDEP_STORE,
		depObjectAttrs, ARTIFACTDEP_DEP_OBJECT_ATTR);
	return defs;
    }

    /**
     * Returns the file artifact representing this file. If the file is not
     * yet in the database it is added, together with any missing parent
     * folders.
     *
     * @param file
     * @param isDirectory
     * @return artifact may be null if unable to locate the file system
     * @throws ArtifactException
     */
    public IFileArtifact ensureFileArtifact(final File file,
	    boolean isDirectory) throws ArtifactException {
	// Returns the stored artifact for a file, adding it and any missing parent folders when
	// needed. Only files with a web app URI or inside the project folder are added; for any other
	// file null is returned. The recursion on the parent stops at the first folder already stored.
	IFileArtifact fileArtifact = getFileArtifact(file);
	if (fileArtifact != null) {
	    return fileArtifact;
	}

	URL fileUrl;
	try {
	    fileUrl = file.toURL();
	} catch (final MalformedURLException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "file.toURL() failed for:" + file, e);
	    return null;
	}

	// A non-null URI means the folder mapper places the file in a web app, which is enough to
	// store it even outside the project folder.
	String webAppUri = mWebProject.getFolderMapper()
		.makeAbsoluteUri(fileUrl);

	boolean addIt = false;
	if (webAppUri != null) {
	    // part of a web app no matter what
	    addIt = true;
	} else if (UrlUtil.isParentUrl(mProjectArtifact.getFullPathUrl(),
		fileUrl)) {
	    // inside the project folder
	    addIt = true;
	}

	if (addIt) {
	    // With several mapped roots a file's parent is taken from its web app path, not from the
	    // disk, so mapped files hang under the web app tree.
	    File parentFile;
	    if (webAppUri != null
		    && !mWebProject.getFolderMapper().isSingleRootMapping()) {
		assert webAppUri.startsWith("/");
		// The web app root itself ("/") hangs under the project folder.
		if (webAppUri.length() == 1) {
		    parentFile = mWebProject.getProjectFolder();
		} else {
		    final String localRootPath = mWebProject
			    .getFolderMapper().getLocalRootUrl().getFile();
		    // "/a/b.jsp" becomes "a/b.jsp" with its last slash at 1, so the parent is the local
		    // root plus "a/"; "/b.jsp" has no slash left and its parent is the local root.
		    webAppUri = webAppUri.substring(1);
		    int lastSlashInex = webAppUri.lastIndexOf('/');
		    if (lastSlashInex < 0) {
			parentFile = new File(localRootPath);
		    } else {
			parentFile = new File(localRootPath, webAppUri.substring(
				0, lastSlashInex + 1));
		    }
		}
	    } else {
		// With a single root, or for files outside the web app, the parent on disk is used.
		parentFile = file.getParentFile();
	    }
	    // Stored parents come first so that the new artifact has an owner with a record reference.
	    final IFileArtifact owner = ensureFileArtifact(parentFile, true);
	    assert owner != null;

	    // an existing file decides itself whether it is a folder
	    if (file.exists()) {
		isDirectory = file.isDirectory();
	    }

	    // The isDirectory argument only counts for files not on disk; an existing file uses what
	    // the disk reports.
	    fileArtifact = createFileArtifact(file, isDirectory, owner);

	    // at this point the fileArtifact is still a transient one
	    addFileArtifact(fileArtifact);
	}
	return fileArtifact;
    }

    /**
     * Returns a FileArtifact created based on the passed in file
     *
     * @param file
     * @return the FileArtifact created
     */
    public IFileArtifact createFileArtifact(final File file,
	    final boolean isDirectory, final IFileArtifact parent) {
	// Creates an unstored artifact for a file under parent, using the canonical file so names and
	// case match the disk. Returns null when the file cannot become a URL.
	File fsFile;
	try {
	    fsFile = file.getCanonicalFile();
	} catch (final IOException t) {
	    // fall back to the file as given
	    fsFile = file;
	}
	try {
		// A folder that is the local web app root becomes a WebAppArtifact root instead of a plain
		// folder.
		if (isDirectory && mWebProject.isLocalWebAppRoot(fsFile)) {
		    return new WebAppArtifact(mWebProject);
		}

	    // The web-app flag comes from the root of the new artifact's owner chain; parent must be
	    // non-null on this path.
	    IRootArtifact root = (parent instanceof IRootArtifact ? (IRootArtifact) parent : parent.getRoot());
	    boolean isInWebApp = (root instanceof WebAppArtifact);

		return new FileArtifact(fsFile.toURL(), isDirectory, parent, mWebProject, isInWebApp);
	} catch (final MalformedURLException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "createFileArtifact failed for:" + fsFile, e);
	    return null;
	}
    }

    /**
     * Stores the current state of the artifact under its persistable
     * reference.
     *
     * @param artifact
     * @throws ArtifactException
     */
    public void updateArtifact(final IArtifact artifact)
	    throws ArtifactException {
	// Rewrites the artifact's record under its existing id; an artifact without a record is
	// ignored.
	assert artifact.getPersistableRef() != null;
	if (artifact.getPersistableRef() != null) {
	    try {
		// update owner to be from the same repository
		artifact.setOwner(artifact.getOwner());
		getArtifactStore().modify(artifact.getPersistableRef());
	    } catch (final StorageException e) {
		throw new ArtifactException(e);
	    }
	}
    }

    /**
     * Returns the type artifact for typeName, owned by the project artifact with type
     * "object-type", creating it when absent. Names starting with "java." or "javax." give null
     * and are never stored. With no file the new type is marked missing.
     */
    public IArtifact addType(final String typeName, final File file)
	    throws ArtifactException {
	assert typeName != null;
	if (typeName == null || typeName.startsWith("java.")
		|| typeName.startsWith("javax.")) {
	    return null;
	}
	// One type artifact per name under the project artifact, as owner, type and name identify it.
	IArtifact found = findArtifact(mProjectArtifact.getPersistableRef()
		.getUniqueId(), "object-type", typeName);
	// Listeners hear of an addition only when addArtifact really created the record.
	if (found == null) {
	    final TypeArtifact tArtifact = new TypeArtifact(typeName, file == null,
		    file, mProjectArtifact);
	    final MutableBoolean isAdded = new MutableBoolean();
	    addArtifact(mProjectArtifact.getPersistableRef(), tArtifact, isAdded);
	    if (isAdded.value) {
			notifyArtifactAdded(tArtifact);
		}
	    found = tArtifact;
	} else if (file != null) {
	    found.setIsMissing(false);
	    updateArtifact(found);
		notifyArtifactChanged(found);
	}
	return found;
    }

    public void updateFileArtifact(final IFileArtifact fileArtifact)
	    throws ArtifactException {
	updateArtifact(fileArtifact);
    }

    /**
     * Stores an artifact that has no record yet under its owner's record; an artifact without an
     * owner must be a root or addArtifact throws.
     */
    public void addFileArtifact(final IFileArtifact artifact)
	    throws ArtifactException {
	assert artifact.getPersistableRef() == null;
	final PersistableRef ownerRef = (artifact.getOwner() == null ? null
		: artifact.getOwner().getPersistableRef());
	assert artifact.getOwner() == null || ownerRef != null;
	addArtifact(ownerRef, artifact, null);
    }

    /**
     * Returns the document meta data, or null when there is no web app or the
     * document is plain text. A plain text one is not interesting to collect
     * any thing from
     *
     * @param webApp
     * @param docURL
     * @return
     */
    private DocumentMetaData getDocMetaData(final WebApp webApp,
	    final URL docURL) {
	// Returns null both when there is no web app and for plain text, so callers treat either case
	// as nothing to parse.
	if (webApp == null) {
	    return null;
	}
	final DocumentMetaData md = DocumentFactory.getMetaData(docURL, webApp);
	if (md.isPlainText()) {
	    return null;
	}
	return md;
    }

    /**
     * Gathers the collectors of enabled plugins that ask for this file, in plugin order and then
     * collector order. The first project web app only supplies the plugins; the original webApp,
     * possibly null, is what each collector is asked with.
     */
    private IArtifactCollector[] getCollectors(final File file,
	    final WebApp webApp) {
	WebApp metaDataWebApp = webApp;
	if (metaDataWebApp == null) {
	    metaDataWebApp = mWebProject.getWebApp(0);
	}
	final WebAppPlugin[] plugins = metaDataWebApp.getPlugins();
	final List<IArtifactCollector> list = new ArrayList<IArtifactCollector>();
	for (int i = 0; i < plugins.length; ++i) {
	    final WebAppPlugin plugin = plugins[i];
	    if (plugin.isEnabled()) {
		final Collection collectors = plugin.getArtifactCollectors();
		for (final Iterator iter = collectors.iterator(); iter.hasNext();) {
		    final IArtifactCollector collector = (IArtifactCollector) iter
			    .next();
		    // Collectors decide themselves whether a file needs collection or validation.
		    if (collector.fileNeedsCollectionOrValidation(file, webApp)) {
			list.add(collector);
		    }
		}
	    }
	}
	return list.toArray(new IArtifactCollector[list.size()]);
    }

    /**
     * Type collection always uses the project's first web app for both plugins and the question to
     * each collector.
     */
    private IArtifactCollector[] getCollectors(final LocatedType lt) {
	final WebApp webApp = mWebProject.getWebApp(0);
	final WebAppPlugin[] plugins = webApp.getPlugins();
	final List<IArtifactCollector> list = new ArrayList<IArtifactCollector>(7);
	for (int i = 0; i < plugins.length; ++i) {
	    final WebAppPlugin plugin = plugins[i];
	    if (plugin.isEnabled()) {
		final Collection collectors = plugin.getArtifactCollectors();
		for (final Iterator iter = collectors.iterator(); iter.hasNext();) {
		    final IArtifactCollector collector = (IArtifactCollector) iter
			    .next();
		    if (collector.typeNeedsCollection(lt, webApp)) {
			list.add(collector);
		    }
		}
	    }
	}
	return list.toArray(new IArtifactCollector[list.size()]);
    }

    /**
     * Runs collectors over one file into helper and returns whether anything was collected. Files
     * the project excludes are skipped without running any collector. For HTML documents with meta
     * data the document elements also collect into helper.
     */
    private boolean invokeCollectors(final IFileArtifact fileArtifact,
        final IArtifactCollector[] collectors, 
        final boolean isMleManagedDoc, 
        final DocArtifactCollectionHelper helper, 
        final WebApp webApp) 
    {
	ElementIterator elemIter = null;
	Document doc = null;
    final URL path = fileArtifact.getFullPathUrl();
	final File file = new File(path.getPath());
	// Exclusion is checked only for files inside a web app.
	final boolean isExcluded = (webApp != null && helper.getProject().isExcludedFile(
		file));
	if (isExcluded) {
	    return false;
	}

	// The document is parsed when it has meta data, or when no web app owns the file but
	// collectors want it, using the helper's web app.
	if (isMleManagedDoc || (webApp == null && collectors.length > 0)) {
	    try {
		doc = DocumentFactory.createDocument(path, helper.getWebApp(), false);
            
		doc.setEditingMode(false);
		// Plain text is not parsed into elements, so collectors receive no iterator for it.
		if (doc.getMetaData().isPlainText()) {
		    doc = null;
		} else {
		    doc.setText(path);
		}
	    } catch (final DocumentException e) {
		LogMgr.getUnhandledExceptionLogger().error(
			"failed creating document for collection:" + file, e);
		doc = null;
	    }
	}
	boolean collected = false;
	// Null slots are skipped; a single true result marks the file as collected.
	for (int i = 0; i < collectors.length; ++i) {
	    if (collectors[i] == null) {
		continue;
	    }
	    if (doc != null) {
		// Each collector gets a new iterator over the whole document, so one collector's walk does
		// not change what the next one sees.
		elemIter = doc.getElementIterator(new Range(0, doc.getLength()), ElementIterator.SHOW_DEP, null);
	    }
	    final boolean result = collectors[i].collectArtifacts(helper, file,
		    elemIter, false);
	    collected = collected || result;
	}
	// for html documents walk the elements and let each element and its
	// attribute values collect their artifacts
	if (doc != null && isMleManagedDoc && !isExcluded
		&& doc.getMetaData().isHtml()) {
	    // The elements themselves also collect, and so does each attribute value that maps to an
	    // element.
	    elemIter = doc.getElementIterator(new Range(0, doc.getLength()), ElementIterator.SHOW_DEP, null);
	    while (elemIter.hasNext()) {
		final DocumentElement elem = elemIter
			.nextElement();
		// collect for the element itself
		elem.collectArtifacts(new ArtifactCollectionMgr(helper));

		// collect from attribute values
		final Map values = elem.getElemAttrValues();
		if (values.isEmpty()) {
		    continue;
		}
		for (final Iterator iter = values.entrySet().iterator(); iter
			.hasNext();) {
		    final Map.Entry entry = (Map.Entry) iter.next();
		    final String attrName = (String) entry.getKey();
		    final AttributeValue av = (AttributeValue) entry.getValue();
		    final DocumentElement attrElem = AttrValueUtil
			    .getAttrValueElem(av, (TagElem) elem, attrName);
		    if (attrElem != null) {
			attrElem.collectArtifacts(new ArtifactCollectionMgr(helper));
		    }
		}
	    }
	    // An HTML walk counts as collected even when no element produced anything.
	    collected = true;
	}
	return collected;
    }

    /**
     * @param file
     * @return true if the file is to be validated
     */
    private boolean needsValidation(final File file) {
	if (file == null) {
	    return false;
	}
	// A file outside every web app needs validation only when some collector wants it.
	final WebApp webApp = mWebProject.getWebAppForFile(file);
	if (webApp == null) {
	    return getCollectors(file, webApp).length != 0;
	}
	
	// Inside a web app it needs parsable, non-plain-text meta data, and HTML must not be excluded
	// by the project.
	final URL path = FileUtil.getFileUrl(file);
	final DocumentMetaData dmd = getDocMetaData(webApp, path);
	if (dmd == null) {
	    return false;
	}
	if (dmd.isHtml() && webApp.getProject().isExcludedFile(file)) {
	    return false;
	}
	return true;
    }

    /**
     * Collect everything interesting in the file represented by fileArtifact
     * and store this in the artifact database. If the file does not need any
     * collection only its dependants are collected.
     *
     * @param filesCollectedInSession
     *                a set of files that have been collected in this session so
     *                far
     * @param fileArtifact
     * @param isNewFile
     * @param progress
     * @param extraFilesNeedingValidation
     *                this set is added with any extra files that
     *                may need any validation since this file has been collected
     * @throws ArtifactException
     */
    public void collectDocumentArtifacts(
	    final Set<File> filesCollectedInSession,
	    final IFileArtifact fileArtifact, final boolean isNewFile,
	    final ITaskProgress progress, final Set<File> extraFilesNeedingValidation)
	    throws ArtifactException {
	// Files that referrers of fuzzy artifacts point to are gathered here and collected after this
	// file.
	final Set<File> extraFileToCollect =  new HashSet<File>();
	
	final URL path =  fileArtifact.getFullPathUrl();
	final File file = new File(path.getPath());
	final WebApp webApp =  fileArtifact.getWebApp();
	// The session set stops recursion through dependants and includes from collecting a file
	// twice.
	if (filesCollectedInSession.contains(file)) {
	    return;
	}
	// Deleted files are not collected and use no progress tick.
	if (!file.exists()) {
	    return;
	}
	
	if (progress != null) {
	    final String msg = CoreResourceUtil.getInstance().getMessage(
		    ResourceKeys.baseName(),
		    "project.artifact.processing.msg",
		    file.getName(), mWebProject.getProjectName());
	    showMessage(msg, progress);
	}
	boolean collected = false;
	try {
	    mLogger.debug("start collecting :" + file);
	    final DocumentMetaData dmd = getDocMetaData(webApp, path);
	    final IArtifactCollector[] collectors = getCollectors(file, webApp);
	    
	    // With no collector and nothing to parse (no meta data, no web app or excluded), nothing
	    // is collected, but files depending on this one are still collected. A plain text file
	    // with no collector takes this path.
	    if (collectors.length == 0
		    && (dmd == null || webApp == null
			    || webApp.getProject()
				    .isExcludedFile(file))) {
		mLogger.debug("finish without collecting :" + file);
		collectDependants(fileArtifact, filesCollectedInSession, extraFilesNeedingValidation, progress);
		return;
	    }

	    // Marked before collecting so that recursion back into this file through its dependants
	    // returns at once.
	    filesCollectedInSession.add(file);

	    // Included files are collected through their includers; here only their dependants are
	    // collected.
	    if (hasIncludeDependants(fileArtifact)) {
		collectDependants(fileArtifact, filesCollectedInSession, extraFilesNeedingValidation, progress);
		return;
	    }

	    // Files outside every web app are collected against the project's first web app.
	    final DocArtifactCollectionHelper helper = new DocArtifactCollectionHelper(
		    fileArtifact, this, mWebProject, webApp == null ? mWebProject
			    .getWebApp(0) : webApp); 
	    // Collectors fill the helper first; the stored dependencies and references of the file and
	    // all it owns are dropped only afterwards, and rebuilt below from the helper.
	    collected = invokeCollectors(fileArtifact, collectors, dmd != null, helper, webApp);
	    removeAllDependencies(fileArtifact.getPersistableRef().getUniqueId(), true);
	    final ArtifactChanges changesFromRefs = new ArtifactChanges(new ArrayList(), new ArrayList(), new ArrayList());
	    // Artifacts that become removable when these references go are recorded so listeners hear
	    // of them.
	    removeAllReferences(fileArtifact.getPersistableRef().getUniqueId(), true, changesFromRefs);
	    final IArtifact realOwner = helper.getRealArtifactOwner();
	    // the file is represented by another artifact, store that one
	    if (!realOwner.equalArtifact(fileArtifact)) {
		// Collectors may name another artifact as the one representing this file; it must hang
		// under an owner that is already stored.
		assert (realOwner.getOwner() != null && realOwner.getOwner().getPersistableRef() != null);
		// An existing representing artifact keeps its id and its stored owner, so references to it
		// stay valid; otherwise it is added new.
		final IArtifact old = findArtifact(realOwner.getOwner().getPersistableRef().getUniqueId(), realOwner.getTypeID(), realOwner.getName());
		realOwner.setIsMissing(false);
		if (old == null) {
		    addArtifact(realOwner.getOwner().getPersistableRef(), realOwner, null);
		} else {
		    // keep the old id, link to old owner first
		    final Integer oldOwnerId = old.getOwner().getPersistableRef().getUniqueId();
		    final PersistableRef ref = new PersistableRef(old.getPersistableRef().getUniqueId(),
			    new ArtifactPersistable(realOwner, oldOwnerId));    			            
		    realOwner.setOwner(old.getOwner());
		    realOwner.setPersistableRef(ref);
		    updateArtifact(realOwner);
		}
		// It is stored now, so it is taken out of the defined list to keep addDefinedArtifacts
		// from adding it again.
		myListRemove(helper.getDefinedArtifacts(), realOwner);
	    }
	    final Set<File> kidsReferrerFiles = new HashSet<File>();
	    // Matches new definitions against the stored ones; referrers that must be validated go to
	    // kidsReferrer, files to collect again to extraFileToCollect.
	    final ArtifactChanges changes = updateDocumentArtifacts(fileArtifact, helper, kidsReferrerFiles, extraFileToCollect);
	    extraFilesNeedingValidation.addAll(kidsReferrerFiles);
	    // Dependencies are written before references, both from the helper's lists.
	    setFileDependencies(fileArtifact, helper.getDependsOnFileArtifacts());
	    setFileReferences(fileArtifact, helper.getReferencedArtifacts(), helper.getReferencedFiles(), changes);
	    // Each referenced type is stored or updated under the project artifact and referenced from
	    // this file; java and javax types give null and get no reference.
	    if (helper.getReferencedTypes().size() > 0) {
		final Collection<TypeReferenceEntry> refTypes = helper.getReferencedTypes();
		for (TypeReferenceEntry tEntry:refTypes) {
		    final String typeName = tEntry.mTypeName;
		    final File typeFile = WideEnv.getEnv().getHostProjectMgr().getTypeLocation(helper.getProject().getProjectFolder(), typeName);
		    final IArtifact artifact = addType(typeName, typeFile);
		    if (artifact != null) {
			createReference(fileArtifact, artifact, null, tEntry.getValidateOnContentChange(), tEntry.getArtifactRefLocationList(), false);
		    }
		}
	    }
	    // Removals found while dropping old references are merged without duplicates so each
	    // artifact is reported once.
	    for (final IArtifact a: changesFromRefs.removed) {
		if (!changes.removed.contains(a)) {
		    changes.removed.add(a);
		}
	    }
	    notifyChanges(changes);
	    // Collection moves on to files that depend on the collected file, with the same session
	    // set.
	    collectDependants(helper.getArtifactFileBeignCollected(), filesCollectedInSession, extraFilesNeedingValidation, progress);
	    final Set<File> validationFiles = helper.getValidationFiles();
	    extraFilesNeedingValidation.addAll(validationFiles);
	    mLogger.debug("finish collecting :" + file);
	} catch (final Throwable e) {
	    // Any failure, including a runtime one, reaches the caller as ArtifactException.
	    throw new ArtifactException(e);
	} finally {
	    // The collection date is set only when collectors produced something, so a file that
	    // yielded nothing is collected again next time.
	    if (collected) {
		updateCollectionDate(fileArtifact);
	    }
	    // The two early returns inside the try also reach this tick.
	    if (progress != null) {
		progress.tasksCompleted(1);
	    }
	}
	// Runs after the finally block; each file is collected in the same session and a failure on
	// one is logged without stopping the others.
	for (File f : extraFileToCollect) {
	   try {
	    IFileArtifact ifa = getFileArtifact(f);
	    if (ifa != null) {
		collectDocumentArtifacts(filesCollectedInSession, ifa, false, progress,
			    extraFilesNeedingValidation);
	    }
	   }catch(Throwable t) {
	       LogMgr.getUnhandledExceptionLogger().error("", t);
	   }
	}
    }

    /**
     * Records the file's modification time, or 0 when it is gone; only the artifact object is
     * changed, not its record.
     */
    public void updateCollectionDate(final IFileArtifact fileArtifact) {
	try {
	    final File file = UrlUtil.getUrlFile(fileArtifact.getFullPathUrl());
	    // A time of 0 means the next collection decision sees the file as never collected.
	    final long date = file.exists() ? file.lastModified() : 0;
	    fileArtifact.setLastCollectionDate(date);
	} catch (final Throwable t) {
	    // the worse that can happen is to collect an old file again
	    LogMgr.getUnhandledExceptionLogger().error("", t);
	}
    }

    /**
     * Runs the collectors interested in the given type and stores the
     * artifacts they define under the type artifact.
     *
     * @param typeName
     */
    protected void collectTypeArtifacts(final String typeName, final File file) {
	// Collects artifacts a type defines through the collectors that ask for it. A type with
	// nothing defined and no stored artifact produces no record. Otherwise the type artifact's
	// children are matched against the new definitions like a document's. All failures are logged.
	try {
	    assert typeName != null;
	    if (typeName == null) {
		return;
	    }
	    final LocatedType lt = new LocatedType(typeName, file);
	    // Collectors see the type through a LocatedType built from the name and its container
	    // file.
	    final IArtifactCollector[] collectors = getCollectors(lt);
	    final TypeCollectionHelper helper = new TypeCollectionHelper(mWebProject, typeName, file, this);
	    for (int i = 0; i < collectors.length; ++i) {
		collectors[i].collectFromType(helper, lt);
	    }

	    final Set<File> kidsReferrer = new HashSet<File>();
	    // An existing type artifact is updated even when nothing is defined now, so its old
	    // children can be marked missing.
	    final IArtifact old = findArtifact(mProjectArtifact.getPersistableRef().getUniqueId(), "object-type", typeName);
	    // at this point, if there are no defined artifacts leave, no point creating a new one
	    if (old == null && helper.getDefinedArtifacts().size() <= 0) {
		return;
	    }
	    mLogger.debug("collected from:" + typeName + " file=" + file);
	    
	    IArtifact typeArtifact;
	    assert typeName != null;
	    // addType also clears the missing flag when the file is known.
	    typeArtifact = addType(typeName, file);
	    assert typeArtifact != null;
	    // There is no file artifact, and the set of files to collect again is discarded.
	    final ArtifactChanges changes = updateArtifacts(typeArtifact, null,
        helper, kidsReferrer,
        new HashSet<File>(0));
	    // New definitions are stored after matching, so owners stored here get ids before their
	    // children.
	    addDefinedArtifacts(helper);
	    notifyChanges(changes);
	} catch (final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "collectTypeArtifacts for type:" + typeName, t);
	}
    }

    /**
     * Marks a removed type missing; listeners hear removed when the type could be dropped from the
     * store, changed when something still holds it.
     */
    protected void markTypeMissing(final String typeName, final File file) {
	try {
	    final IArtifact old = findArtifact(mProjectArtifact.getPersistableRef().getUniqueId(), "object-type", typeName);
	    if (old != null) {
		if (markArtifactMissing(old)) {
	        notifyArtifactRemoved(old);
	    } else {
	        notifyArtifactChanged(old);
	    }
    }
	} catch (final ArtifactException e) {
	 LogMgr.getUnhandledExceptionLogger().error("", e);   
	}
    }

    
    /**
     * Ids of the artifacts that this artifact depends on, without duplicates.
     */
    public Collection<Integer> getArtifactDependenciesByID(final Integer id) {
	final Collection<PersistableRef> rs = ArtifactQueryUtil.queryDepArtifactsByArtifactID(getArtifactStore(), id);
	final Set<Integer> deps = new HashSet<Integer>(rs.size());
	for (final PersistableRef ref : rs) {
	    deps.add((Integer) ref.getPersistable().geAttributeValue(ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR));
	}
	return deps;
    }
    
    /**
     * Same as getArtifactDependenciesByID.
     */
    public Collection<Integer> getArtifactDependencies(Integer artifactID) {
        return getArtifactDependenciesByID(artifactID);
    }
    
    /**
     * References going out of an artifact; an artifact with no record gives an empty collection.
     */
    public Collection<? extends LocatedReference> getArtifactReferences(final IArtifact artifact) {
	Collection<? extends LocatedReference> refs = new ArrayList<LocatedReference>();
	assert artifact.getPersistableRef() != null;
	if (artifact.getPersistableRef() != null) {
	    refs = getArtifactReferencesByID(artifact.getPersistableRef().getUniqueId());
	}
	return refs;
    }

    /**
     * Returns the first entry whose id equals artifactId, or null.
     */
    private LocatedReference getLocatedReference(final Collection<? extends LocatedReference> references, final Integer artifactId) {
	for (final LocatedReference lRef : references) {
	    if (ObjectUtil.equalObjects(lRef.getArtifactId(), artifactId)) {
		return lRef;
	    }
	}
	assert false;
	return null;
    }

    /**
     * Lists the artifacts an artifact refers to, with locator and locations. The reference records
     * are read first, then all destination artifacts in one getByUniqueIds call, each paired back
     * to its record by id. Destinations that fail to set up are logged and left out.
     */
    public Collection<? extends LocatedReference> getArtifactReferencesByID(final Integer artifactId) {
	Collection<PersistableRef> rs = ArtifactQueryUtil.queryRefArtifactsBySrc(getArtifactStore(), artifactId);
        final Collection<LocatedReferenceWithId> refs = new ArrayList<LocatedReferenceWithId>();
	// With no outgoing reference the store is not queried a second time.
	if (rs.size() > 0) {
	    for (final PersistableRef ref : rs) {
			final Integer id = (Integer) ref.getPersistable().geAttributeValue(ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR);
			final Object fuzzyLocator = ref.getPersistable().geAttributeValue(ArtifactRefAttributeType.ARTIFACTREF_FUZZY_LOCATOR_ATTR);
	    	refs.add(new LocatedReferenceWithId(id, fuzzyLocator, (Collection) ref.getObject()));
	    }
	    final Set<Integer> ids = new HashSet<Integer>();
	    for (final LocatedReferenceWithId lRef : refs) {
	    	ids.add(lRef.getArtifactId());
	    }

	    // One result per destination id; when several references share a destination, the first
	    // matching record supplies the locator and locations.
	    rs = getArtifactStore().getByUniqueIds(ArtifactStoreType.ARTIFACT_STORE, ids);
        final Collection<LocatedReferenceWithArtifact> result = new ArrayList<LocatedReferenceWithArtifact>(rs.size());
	    for (final PersistableRef ref : rs) {
		final IArtifact reference = (IArtifact) ref.getObject();
		reference.setPersistableRef(ref);
		try {
		    setUpArtifact(reference);
			final LocatedReference match = getLocatedReference(refs, ref.getUniqueId());

		    if (match != null) {
			    result.add(new LocatedReferenceWithArtifact(reference, match.getFuzzyLocator(), match.getLocations()));
			}
		} catch (final ArtifactException e) {
		    LogMgr.getUnhandledExceptionLogger().error(
			    "setUpArtifact failed:", e);
		}
	    }
	    return result;
	}
	// A fresh empty list, not a shared one.
	return new ArrayList<LocatedReference>();
    }

    /**
     * Extends depIDs with what its non-file members depend on: file ids are added, and non-file
     * ids are added after being expanded the same way. With {5} where non-file 5 depends on file 8
     * and non-file 9, depIDs becomes {5, 8, 9} plus what 9 leads to.
     */
    private void addIndirectDependancies(final Set<Integer> depIDs) throws ArtifactException {
	final Set<Integer> additionalDeps = new HashSet<Integer>();
	for (final Integer depID : depIDs) {
	    final IArtifact a = loadArtifact(depID);
	    assert a != null;
	    // File artifacts are not expanded, only added.
	    if (a == null || a instanceof IFileArtifact) {
	    	continue;
	    }
	    final Collection<Integer> indirectDepIDs = getArtifactDependencies(depID);
	    final Set<Integer> nonFileArtifactIDs = new HashSet<Integer>();
	    for (final Integer indirectDepID : indirectDepIDs) {
		// cut any potential loops
		if (depIDs.contains(indirectDepID)) {
		    continue;
		}
	    	// Ids that no longer load are skipped.
	    	final IArtifact indirect = loadArtifact(indirectDepID);
			if (indirect == null) {
	    	    continue;
	    	} else if (indirect instanceof IFileArtifact) {
	    	    additionalDeps.add(indirectDepID);
	    	} else {
	    	    nonFileArtifactIDs.add(indirect.getPersistableRef().getUniqueId());
	    	}
        }
        // The recursion checks loops only against the new non-file set it is given.
        addIndirectDependancies(nonFileArtifactIDs);
        additionalDeps.addAll(nonFileArtifactIDs);
	}
    // Additions are applied after the loop, since depIDs is being iterated.
    depIDs.addAll(additionalDeps);
    }

    /**
     * Collects the files that depend on mainFile, directly or through non-file dependants.
     * Folders, missing files and files already in the session are skipped.
     */
    private void collectDependants(final IFileArtifact mainFile, final Set<File> sessionFiles, final Set<File> extraFilesNeedingValidation, final ITaskProgress monitor) throws ArtifactException {
	// first add all file dependencies, these are always of interest
	final Set<Integer> deps = getArtifactsDependingOnFile(mainFile);
	// next add the indirect dependencies
	addIndirectDependancies(deps);

    	for (final Integer depID : deps) {
    	    final IArtifact a = loadArtifact(depID);
	    	assert a != null;
	    	// Non-file ids only served to reach file ids and are skipped here.
	    	if (a == null || !(a instanceof IFileArtifact)) { 
	    	    continue;
        	}
			final IFileArtifact fa = (IFileArtifact) a;
        	final File file = new File(fa.getFullPathUrl().getFile());
		// avoid circular loop happen when same doc involved in for
		// instance a double include
		if (sessionFiles.contains(file)) {
		    continue;
		}
		// The file joins the session in finally, so a failed collection is not retried in this
		// session.
		try {
		    if (!fa.isDirectory() && !fa.isMissing()) {
			collectDocumentArtifacts(sessionFiles, fa, false, monitor, extraFilesNeedingValidation);
		    }
		} finally {
		    sessionFiles.add(file);
		}
    	}
    }

    /**
     * Ids of the sources of references that point at an artifact; forValidationOnly switches to
     * the query for references to validate.
     */
    public Set<Integer> getReferringArtifactIDsByID(final Integer artifactId, final boolean forValidationOnly) {
	final Collection<PersistableRef> rs;
	if (!forValidationOnly) {
	    rs = ArtifactQueryUtil.queryRefArtifactsByDest(getArtifactStore(),
		    artifactId);
	} else {
	    // The validation variant is the one projectFileModified uses to pick referrers.
	    rs = ArtifactQueryUtil.queryRefArtifactsToValidateByDest(
		    getArtifactStore(), artifactId);
	}
	final Set<Integer> refs = new HashSet<Integer>(rs.size());
	if (!rs.isEmpty()) {
	    for (final PersistableRef ref : rs) {
		refs.add((Integer) ref.getPersistable().geAttributeValue(
			ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR));
	    }
	}
	return refs;
    }

    /**
     * Like getArtifactReferencesByID in the other direction: reference records by destination,
     * then the source artifacts in one fetch, each paired with its locator and locations.
     */
    public Collection<LocatedReference> getReferringArtifactsByID(final Integer artifactId, final boolean forValidationOnly) {
	Collection<PersistableRef> rs;
	if (!forValidationOnly) {
	    rs = ArtifactQueryUtil.queryRefArtifactsByDest(getArtifactStore(),
		    artifactId);
	} else {
	    rs = ArtifactQueryUtil.queryRefArtifactsToValidateByDest(
		    getArtifactStore(), artifactId);
	}
	final List<LocatedReferenceWithId> refs = new ArrayList<LocatedReferenceWithId>(rs.size());
	if (!rs.isEmpty()) {
	    for (final PersistableRef ref : rs) {
			final Integer id = (Integer) ref.getPersistable().geAttributeValue(ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR);
			final Object fuzzyLocator = ref.getPersistable().geAttributeValue(ArtifactRefAttributeType.ARTIFACTREF_FUZZY_LOCATOR_ATTR);
	    	refs.add(new LocatedReferenceWithId(id, fuzzyLocator, (Collection) ref.getObject()));
	    }
	    final List<Integer> ids = new ArrayList<Integer>(refs.size());
	    for (final LocatedReferenceWithId lRef : refs) {
	    	ids.add(lRef.getArtifactId());
	    }

	    // A source that refers several times yields one result, with the first matching record's
	    // locations.
	    rs = getArtifactStore().getByUniqueIds(ArtifactStoreType.ARTIFACT_STORE, ids);
            final List<LocatedReference> references = new ArrayList<LocatedReference>(refs);
            final Collection<LocatedReference> result = new ArrayList<LocatedReference>(rs.size());
	    for (final PersistableRef ref : rs) {
			final IArtifact reference = (IArtifact) ref.getObject();
			reference.setPersistableRef(ref);
			try {
			    setUpArtifact(reference);
			    final LocatedReference match = getLocatedReference(references, ref.getUniqueId());
			    if (match != null) {
			        result.add(new LocatedReferenceWithArtifact(reference, match.getFuzzyLocator(), match.getLocations()));
			    }
			} catch (final ArtifactException e) {
			    LogMgr.getUnhandledExceptionLogger().error("setUpArtifact failed:", e);
			}
	    }
	    return result;
	}
	return new ArrayList<LocatedReference>();
    }

    public Collection<LocatedReference> getReferringArtifacts(final IArtifact artifact, final boolean forValidationOnly) {
	assert artifact.getPersistableRef() != null;
	if (artifact.getPersistableRef() == null) {
	    return Collections.emptyList();
	}
	return getReferringArtifactsByID(artifact.getPersistableRef().getUniqueId(), forValidationOnly);
    }

    /**
     * True when the dependency store has include-dependant entries for this file.
     */
    public boolean hasIncludeDependants(final IFileArtifact fileArtifact) {
	assert fileArtifact.getPersistableRef() != null;
	final Set<Integer> rs = ArtifactQueryUtil.queryDepIDsIncludeDependantsByFileArtifact(getArtifactStore(), fileArtifact);
	return rs.size() > 0;
    }
    
    /**
     * Ids of the artifacts with a dependency record on this file; a file with no record gives an
     * empty set.
     */
    public Set<Integer> getArtifactsDependingOnFile(final IFileArtifact fileArtifact) {
	assert fileArtifact.getPersistableRef() != null;
	if (fileArtifact.getPersistableRef() != null) {
	    final Collection<PersistableRef> rs = ArtifactQueryUtil.queryDepArtifactsByDependants(getArtifactStore(), fileArtifact.getPersistableRef().getUniqueId());
	    final Set<Integer> deps = new HashSet<Integer>(rs.size());
	    for (final PersistableRef ref : rs) {
	        deps.add((Integer)ref.getPersistable().geAttributeValue(ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR));
	    }
	    return deps;
	}
	return new HashSet<Integer>();
    }

    /**
     * Stores the defined artifacts that have no record yet. An artifact can be stored only once
     * its owner has one, so the list is walked in passes until a pass stores nothing. Already
     * stored artifacts are simply dropped from the list.
     */
    private void addDefinedArtifacts(final ArtifactCollectionHelper helper) throws ArtifactException {
	final Collection<IArtifact> artList = helper.getDefinedArtifacts();
	final List<IArtifact> artifactListCopy = new LinkedList<IArtifact>(artList);

	// repeat while artifacts can still be added, an artifact can only be
	// added once its owner has been stored
	boolean workProgressing = true;
	// With [child, parent] and parent's owner stored, pass one skips child and stores parent, pass
	// two stores child, and the loop ends with an empty list.
	while (!artifactListCopy.isEmpty() && workProgressing) {
	    final Iterator<IArtifact> artifactIter = artifactListCopy.iterator();
	    workProgressing = false;
	    while (artifactIter.hasNext()) {
	        final IArtifact artifact = artifactIter.next();
	        // Only artifacts without a record are candidates; an owner from the same batch gets
	        // its record in an earlier pass.
	        if (artifact.getPersistableRef() == null) {
		    if (artifact.getOwner().getPersistableRef() != null) {
			    addArtifact(artifact.getOwner().getPersistableRef(), artifact, null);
		        workProgressing = true;
                artifactIter.remove();
		    }
	    }

	        else {
                // the thing exists in the data base already
                artifactIter.remove();
            }
	}
	}
	// Leftovers have owners that never got a record; they are only logged.
	if (!artifactListCopy.isEmpty()) {
	    mLogger.warn("Not all artifacts could be processed.");
	}
    }

    /**
     * Artifacts added, removed and changed by one collection, collected so notifyChanges can
     * cancel out added-and-removed pairs before telling listeners.
     */
    class ArtifactChanges {

	ArtifactChanges(final List<IArtifact> changed, final List<IArtifact> removed,
		final List<IArtifact> added) {
	    this.changed = changed;
	    this.removed = removed;
	    this.added = added;
	}

	List<IArtifact> changed;
	List<IArtifact> removed;
	List<IArtifact> added;
    }

    /**
     * Lets every collector of every enabled plugin of the element's web app collect from the
     * element into helper; nothing is stored. Without plugins it returns at once.
     */
    public void collectTransientArtifacts(final DocArtifactCollectionHelper helper, final DocumentElement element,
		final boolean deep) {
	final Document document = element.getDocument();
	final WebApp webApp = document.getWebApp();
	final WebAppPlugin[] plugins = webApp.getPlugins();
	if (plugins == null || plugins.length == 0) {
	    return;
	}
	for (int i = 0; i < plugins.length; ++i) {
	    final WebAppPlugin plugin = plugins[i];
	    if (plugin.isEnabled()) {
		final Collection collectors = plugin.getArtifactCollectors();
		for (final Iterator iter = collectors.iterator(); iter.hasNext();) {
		    final IArtifactCollector collector = (IArtifactCollector) iter.next();
		    collector.collectArtifacts(helper, element, deep);
		}
	    }
	}
    }

    /**
     * Resolves a transient helper's definitions and references against the store without adding
     * anything. With sourceArtifactType set, only definitions of that type and references from
     * sources of that type are resolved. Found artifacts go to the helper's resolved lists, others
     * to its unresolved lists.
     */
    public void resolveTransientArtifacts(final TransientArtifactCollectionHelper helper, final String sourceArtifactType,
        final boolean resolveDefinedArtifacts, final boolean resolveReferredArtifacts) throws ArtifactException {
    
        // A null type means every definition and reference is resolved.
        final boolean checkType = sourceArtifactType != null;
        // When another artifact represents the file, it is replaced by its stored version; without
        // one there is nothing to resolve against.
        IArtifact realOwner = helper.getRealArtifactOwner();
        if (!realOwner.equalArtifact(helper.getArtifactFileBeignCollected())) {
            // not supported
            assert (helper.getReferencedFiles().isEmpty() && helper.getReferencedTypes().isEmpty());
            assert (realOwner.getOwner() != null && realOwner.getOwner().getPersistableRef() != null);
            realOwner = findArtifact(realOwner.getOwner().getPersistableRef().getUniqueId(), realOwner.getTypeID(), realOwner.getName());
            if (realOwner == null) {
                return;
            }
        // The representing artifact is no definition of its own, so it leaves the defined list.
        myListRemove(helper.getDefinedArtifacts(), realOwner);
    }
    
        Collection<IArtifact> definedArtifacts = helper.getDefinedArtifacts();
        if (resolveDefinedArtifacts && definedArtifacts != null && !definedArtifacts.isEmpty()) {
    
            for (IArtifact collectedArtifact : definedArtifacts) {
                if (checkType && !ObjectUtil.equalObjects(collectedArtifact.getTypeID(), sourceArtifactType)) {
                    continue;
                }
    
                // Definitions are looked up by type and name under the real owner's owner id.
                IArtifact foundArtifact = findArtifact(realOwner.getOwnerId(), collectedArtifact.getTypeID(), collectedArtifact.getName());
                Collection<IArtifact> foundResolved = helper.getResolvedDefinitions();
                Collection<IArtifact> foundUnresolved = helper.getUnresolvedDefinitions();
                // A stored match already in the resolved list is not added twice.
                if (foundArtifact != null && !foundResolved.contains(foundArtifact)) {
                    helper.addResolvedDefinition(foundArtifact);
                } else {
                    // Otherwise the collected definition becomes unresolved, unless the lookup
                    // result is already in the unresolved list.
                    if (!foundUnresolved.contains(foundArtifact)) {
                        helper.addUnresolvedDefinition(collectedArtifact);
                    }
                }
            }
        }
    
        Collection<ReferenceEntry> referencedArtifacts = helper.getReferencedArtifacts();
        if (resolveReferredArtifacts && referencedArtifacts != null && !referencedArtifacts.isEmpty()) {
    
            for (ReferenceEntry collectedReference : referencedArtifacts) {
                if (checkType && !ObjectUtil.equalObjects(collectedReference.getKey().getSource().getTypeID(), sourceArtifactType)) {
                    continue;
                }
    
                // Resolved without storing, so a result may have no record.
                IArtifact foundArtifact = resolveReference(collectedReference.getKey().getDest());
                Collection<IArtifact> foundResolved = helper.getResolvedReferences();
                Collection<IArtifact> foundUnresolved = helper.getUnresolvedReferences();
                // A result with a record is resolved, one without is unresolved; a null result is
                // dropped.
                if (foundArtifact != null) {
                    if (foundArtifact.getPersistableRef() != null) {
                        if (!foundResolved.contains(foundArtifact)) {
                            helper.addResolvedReference(foundArtifact);
                        }
                    } else {
                        if (!foundUnresolved.contains(foundArtifact)) {
                            helper.addUnresolvedReference(foundArtifact);
                        }
                    }
                }
            }
        }
    }


    /**
     * Resolve an Artifact reference without storing any new artifact
     *
     * @param ref
     * @return
     * @throws ArtifactException
     */
    private IArtifact resolveReference(final ArtifactRef ref) throws ArtifactException {

        // Resolves a reference through its owner chain down to its file or root. File references
        // still go through ensureFileArtifact. A missing target is created but not stored, and
        // marked missing unless it is a type.
        if (ref instanceof FileArtifactRef) {
            return ensureFileArtifact(((FileArtifactRef) ref).getRefFile(), false);
        }
        final File fileRef = ref.getOwnerFile();
        final IRootArtifact root = ref.getRoot();
        if (fileRef == null && root == null) {
            throw new ArtifactException("reference does not belong to any file:" + ref.getName()+ "-" + ref.getTypeId()) ;
        }

        // The root serves as owner file when the reference names no file.
        IFileArtifact ownerFile = root;
        if (fileRef != null) {
            ownerFile = ensureFileArtifact(fileRef, false);
        }

        // A reference with an owner reference resolves that owner first, and the owner must be in
        // the same file and under the same root.
        final ArtifactRef owner = ref.getOwnerRef();

        IArtifact ownerArtifact;

        if (owner != null) {
            // it better be in the same file as its parent
            if (!ObjectUtil.equalObjects(owner.getOwnerFile(), ref.getOwnerFile())
                    || !ObjectUtil.equalObjects(owner.getRoot(), ref.getRoot())) {
                throw new ArtifactException("the artifact ref and its owner are not located in the same file" + ref.getName()+ "-" + ref.getTypeId()) ;
            }
            // Recursion ends at a reference without owner, whose owner is the file or root.
            ownerArtifact = resolveReference(owner);
        } else {
            ownerArtifact = ownerFile;
        }
        // An owner that could not be resolved yields null instead of an exception.
        if (ownerArtifact == null) {
            return null;
        }
        assert ownerArtifact.getPersistableRef() != null;
        IArtifact artifact = findbyRef(ref, ownerArtifact.getPersistableRef().getUniqueId());
        if (artifact == null) {
            // The web-app flag of a created artifact comes from the reference's root.
            boolean isInWebApp = root instanceof WebAppArtifact;
            artifact = ref.createArtifact(ownerArtifact, mWebProject, isInWebApp);
            if(!(artifact instanceof TypeArtifact)) {
		artifact.setIsMissing(true);
            }
        return  artifact;
    }
        return artifact;
    }

    /**
     * Reconciles the stored artifacts under realOwner, and under the file when another artifact
     * represents it, with the helper's new definitions. Matched ones take over the old ids.
     * Unmatched ones are marked missing or dropped, and artifacts that end up missing and unheld
     * are removed. Referrers to validate go to kidsReferrer, files to collect again to
     * refsToBeCollected.
     */
    private ArtifactChanges updateArtifacts(final IArtifact realOwner,
	    final IFileArtifact fileArtifact,
	    final ArtifactCollectionHelper helper,
	    final Set<File> kidsReferrer,
	    final Set<File> refsToBeCollected) throws ArtifactException {
	final List<IArtifact> artifactChanged = new ArrayList<IArtifact>();
	final List<IArtifact> artifactRemoved = new ArrayList<IArtifact>();
	final List<IArtifact> artifactAdded = new ArrayList<IArtifact>();
	final Integer ownerId = realOwner.getPersistableRef().getUniqueId();
	final Integer fileId = fileArtifact == null ? null : fileArtifact.getPersistableRef().getUniqueId();
	// Old artifacts are the whole subtree, so nested definitions take part in the matching.
	final Collection<IArtifact> oldArtifacts = getArtifactsByOwner(ownerId, true);
	// When another artifact represents the file, the file's own subtree is matched as well.
	if (fileId != null && !fileId.equals(ownerId)) {
	    // the file is represented by another owner, include the artifacts owned by the file too
	    final Collection<IArtifact> fileArtifacts = getArtifactsByOwner(fileId, true);
	    oldArtifacts.addAll(fileArtifacts);
	}
	// Ids whose outgoing references and dependencies are cleared below; an id leaves this set only
	// when its new counterpart already had a record.
	final Set<Integer> oldIds = getIdsFromArtifactList(oldArtifacts);
    // Ids kept out of the removal pass: the owner, matched artifacts and missing ones still
    // referenced.
    final List<Object> exceptionsOld = new ArrayList<Object>();
	// Fuzzy matched artifacts with their referrers, checked again if a fuzzy artifact is added.
	final Map<IArtifact, Collection<LocatedReference>> artifactsWithFuzzyRefsToCollect = new HashMap<IArtifact, Collection<LocatedReference>>();
	exceptionsOld.add(ownerId);
	for (final IArtifact oldArtifact : oldArtifacts) {
	    assert oldArtifact.getPersistableRef() != null;
	    final IArtifact newArtifact = getCorrespondingArtifact(helper, oldArtifact);
	    // No new counterpart: the artifact is gone from the source.
	    if (newArtifact == null) {
		// An artifact already missing and fuzzy has its referring files collected again, and all
		// of those referrers' outgoing references are dropped.
		if (oldArtifact.isMissing() && oldArtifact.isFuzzy()) {
		    // the referring files have to be collected again
		    final Collection<LocatedReference> refList = getReferringArtifactsByID(oldArtifact.getPersistableRef().getUniqueId(), false);
		    if (refList.size() > 0) {
			addToFileReflist(refsToBeCollected, refList);
			artifactRemoved.add(oldArtifact);
			for (final LocatedReference locRef : refList) {
			     removeAllReferences(locRef.getArtifactId(), false, null);
			}
		    }
		} else if (!oldArtifact.isMissing()) {
		    // A newly missing artifact is saved as missing first, so checkRemove can drop it later
		    // if nothing holds it.
		    oldArtifact.setIsMissing(true);
		    updateArtifact(oldArtifact);
		    final Collection<LocatedReference> refList = getReferringArtifactsByID(oldArtifact.getPersistableRef().getUniqueId(), false);
		    if (refList.size() > 0) {
			// Old fuzzy ones are removed and their referrers collected again
			if (oldArtifact.isFuzzy()) {
			    addToFileReflist(refsToBeCollected, refList);
			    artifactRemoved.add(oldArtifact);
			    for (final LocatedReference locRef : refList) {
				 removeAllReferences(locRef.getArtifactId(), false, null);
			    }
			} else {
			    // A missing non-fuzzy artifact that is still referenced stays, so its referrers
			    // can show it as missing.
			    exceptionsOld.add(oldArtifact.getPersistableRef()
				    .getUniqueId());
			    // still referenced, keep it as missing and validate the referrers
			    addToFileReflist(kidsReferrer, refList);
			    artifactChanged.add(oldArtifact);
			}
		    }
		}
	    } else {
		// A counterpart with a record is already stored, which makes it no content change.
		final boolean newIsFromDB = newArtifact.getPersistableRef() != null;
		// A content change needs a new, unstored counterpart and both artifacts comparable.
		final boolean contentChange = !newIsFromDB
			&& contentChange(oldArtifact, newArtifact);
		boolean notifyChange = false;
		if (!newIsFromDB
			&& (oldArtifact.isMissing() || contentChange)) {
		    // if broken link or content change,
		    // the referring has to be validated again
		    final Collection<LocatedReference> refList = getReferringArtifactsByID(
			    oldArtifact.getPersistableRef().getUniqueId(),
			    false);
		    addToFileReflist(kidsReferrer, refList);
		    notifyChange = true;
		}
		// A changed web variable marks the batch as having changed globals, which collectionDone
		// reports.
		mGlobalWebVarChange = mGlobalWebVarChange
			|| (oldArtifact instanceof WebVariableArtifact && contentChange);
		// A counterpart already stored keeps its references and dependencies.
		if (newIsFromDB) {
		    oldIds.remove(newArtifact.getPersistableRef()
			    .getUniqueId());
		}
		// the old id stays
		final Integer oldOwnerId = oldArtifact.getOwner()
			.getPersistableRef().getUniqueId();
		// The new artifact takes over the old id and old owner, so anything pointing at the old id
		// now points at it.
		final PersistableRef ref = new PersistableRef(
			oldArtifact.getPersistableRef().getUniqueId(),
			new ArtifactPersistable(newArtifact, oldOwnerId));
		newArtifact.setPersistableRef(ref);
		newArtifact.setOwner(oldArtifact.getOwner());
		assert oldArtifact.getPersistableRef().getUniqueId().equals(
			newArtifact.getPersistableRef().getUniqueId());
		assert oldArtifact.getOwner().getPersistableRef()
			.getUniqueId().equals(
				newArtifact.getOwner().getPersistableRef()
					.getUniqueId());
		// Writes the new content under the kept id.
		updateArtifact(newArtifact);
		exceptionsOld.add(oldArtifact.getPersistableRef().getUniqueId());
		// remove it from the list of definitions still to be added
		final boolean found = myListRemove(helper.getDefinedArtifacts(), newArtifact);
		if (notifyChange) {
		    artifactChanged.add(newArtifact);
		}
		// A fuzzy match remembers its referrers and their old locators, merged without duplicates
		// per artifact.
		if (newArtifact.isFuzzy()) {
		    final Collection<LocatedReference> refList = getReferringArtifactsByID(
			    newArtifact.getPersistableRef().getUniqueId(),
			    false);
		    Collection<LocatedReference> fuzzyRefsForArtifact = artifactsWithFuzzyRefsToCollect
			    .get(newArtifact);
		    if (fuzzyRefsForArtifact == null) {
			fuzzyRefsForArtifact = new ArrayList<LocatedReference>();
			artifactsWithFuzzyRefsToCollect.put(newArtifact,
				fuzzyRefsForArtifact);
		    }
		    collectionMerge(refList, fuzzyRefsForArtifact);
		}
		assert found;
		assert newArtifact.getPersistableRef() != null;
	    }
	}

	// finally remove from the db the unwanted artifacts, these are the ones
	// not matched that have no links in or out
	final ArtifactChanges changes = new ArtifactChanges(artifactChanged, artifactRemoved, artifactAdded);
	// Outgoing references and dependencies of the old ids are cleared before removal, since
	// checkRemove refuses artifacts that still have dependencies.
	removeRefs(oldIds, changes);
	removeDeps(oldIds);
	// Removals repeat while a pass removes something. A missing A owning a missing B needs two
	// passes if A comes first, because A is not a leaf until B is gone.
	int removed = 0;
	int oldRemoved;
	// repeat while removals make further artifacts removable
	do {
	    oldRemoved = removed;
	    for (final Iterator<IArtifact> iterOld = oldArtifacts.iterator(); iterOld.hasNext();) {
		final IArtifact oldArtifact = iterOld.next();
		final Integer id = oldArtifact.getPersistableRef().getUniqueId();
		// Kept ids never reach checkRemove; a removed session or application variable marks
		// globals as changed.
		if (!exceptionsOld.contains(id)) {
		    if (oldArtifact instanceof WebVariableArtifact
			    && !mGlobalWebVarChange) {
			final WebVariableArtifact var = (WebVariableArtifact) oldArtifact;
			mGlobalWebVarChange = mGlobalWebVarChange
				|| var.getVarKind().equals("session-var")
				|| var.getVarKind().equals("app-var");
		    }
		    // checkRemove removes only missing leaves that nothing refers to or depends on.
		    if (checkRemove(id)) {
			changes.removed.add(oldArtifact);
			removed++;
			iterOld.remove();
		    }
		}
	    }
	} while (removed != oldRemoved);

	// now collect the new artifacts
	boolean addedFuzzy = false;
	// What is left of the defined list are definitions without a stored match.
	final Collection<IArtifact> newArtifacts = helper.getDefinedArtifacts();
	for (final IArtifact newArtifact : newArtifacts) {
	    // Definitions not among the old artifacts are reported as added, and a fuzzy one triggers
	    // the recheck below.
	    if (!oldArtifacts.contains(newArtifact)) {
		changes.added.add(newArtifact);
		addedFuzzy = addedFuzzy || newArtifact.isFuzzy();
	    }
	    // A new session or application variable also marks globals as changed.
	    if (!(newArtifact instanceof WebVariableArtifact)
		    || mGlobalWebVarChange) {
		continue;
	    }
	    final WebVariableArtifact var = (WebVariableArtifact) newArtifact;
	    mGlobalWebVarChange = mGlobalWebVarChange
		    || var.getVarKind().equals("session-var")
		    || var.getVarKind().equals("app-var");
	}
	// Remembered fuzzy references whose association the new artifacts change send their files to
	// be collected again.
	if (addedFuzzy) {
	    // a fuzzy artifact has been added, old fuzzy references that now
	    // resolve differently need to be collected again
	    final List<LocatedReference> extraRefsToCollect = new ArrayList<LocatedReference>();
	    final Set<IArtifact> keys = artifactsWithFuzzyRefsToCollect.keySet();
	    for (final Iterator<IArtifact> iter = keys.iterator(); iter.hasNext();) {
		final IArtifact destArtifact = iter.next();

		final Collection<LocatedReference> fuzzyReferences = artifactsWithFuzzyRefsToCollect
			.get(destArtifact);
		if (fuzzyReferences == null) {
		    continue;
		}
		for (final Iterator<LocatedReference> iterRef = fuzzyReferences
			.iterator(); iterRef.hasNext();) {
		    final LocatedReference locatedReference = iterRef.next();
		    final Object oldFuzzyLocator = locatedReference.getFuzzyLocator();
		    // The destination decides from the old locator whether it now resolves to a different
		    // artifact.
		    if (destArtifact.getRef().didAssociatedArtifactChange(oldFuzzyLocator)) {
			extraRefsToCollect.add(locatedReference);
		    }
		}
	    }
	    addToFileReflist(refsToBeCollected, extraRefsToCollect);
	}
	return changes;
    }

    /**
     * Tells every project listener an artifact changed; nothing is sent during a rebuild. An
     * exception from a listener is logged and ends this round of notification.
     */
    private void notifyArtifactChanged(final IArtifact oldArtifact) {
	if (mRebuilding) {
	    return;
	}
	try {
	final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
	if (listeners.isEmpty()) {
	    return;
	}

	final int n = listeners.size();
	for (int i = 0; i < n; ++i) {
	    listeners.get(i).artifactChanged(mWebProject, oldArtifact);
	}
	} catch(final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);   
		}
    }

    /**
     * Removal notice with the same rules as notifyArtifactChanged.
     */
    private void notifyArtifactRemoved(final IArtifact oldArtifact) {
	if (mRebuilding) {
	    return;
	}
	try {
	final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
	if (listeners.isEmpty()) {
	    return;
	}

	final int n = listeners.size();
	for (int i = 0; i < n; ++i) {
	    listeners.get(i).artifactRemoved(mWebProject, oldArtifact);
	}
	} catch(final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);   
	}
    }

    /**
     * Addition notice with the same rules as notifyArtifactChanged.
     */
    private void notifyArtifactAdded(final IArtifact newArtifact) {
	if (mRebuilding) {
	    return;
	}
	try {
	final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
	if (listeners.isEmpty()) {
	    return;
	}

	final int n = listeners.size();
	for (int i = 0; i < n; ++i) {
	    listeners.get(i).artifactAdded(mWebProject, newArtifact);
	}
	} catch(final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);   
	}
    }

    /**
     * Tells listeners about additions, then removals, then changes, after dropping artifacts that
     * were both added and removed.
     */
    private void notifyChanges(final ArtifactChanges changes) {
	removeOpposites(changes);
	for (final IArtifact a : changes.added) {
	    notifyArtifactAdded(a);
	}
	for (final IArtifact a : changes.removed) {
	    notifyArtifactRemoved(a);
	}
	for (final IArtifact a : changes.changed) {
	    notifyArtifactChanged(a);
	}
    }

    /**
     * Artifacts that are in both lists cancel out. Added [A, B] and removed [B, C] leave added [A]
     * and removed [C].
     */
    private void removeOpposites(final ArtifactChanges changes) {
	for (final Iterator<IArtifact> iter = changes.added.iterator(); iter.hasNext();) {
	    final IArtifact artifact = iter.next();
	    // List.remove drops one equal element and tells whether it found one.
	    if (changes.removed.remove(artifact)) {
		iter.remove();
	    }
	}
    }

    /**
     * Ends a rebuild: the building flag is cleared before listeners are told, and each listener's
     * failure is logged separately so the rest are still called.
     */
    private synchronized void notifyRebuildDone() {
	try {
	    mWebProject.setIsBuilding(false);  
    	final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
    	if (listeners.isEmpty()) {
    	    return;
    	}
    
    	final int n = listeners.size();
    	for (int i = 0; i < n; ++i) {
    	    try {
    			listeners.get(i).projectRebuilt(mProjectArtifact);
    	    } catch(final Throwable e) {
    	        LogMgr.getUnhandledExceptionLogger().error(e);
    	    }
    	}
	} catch(final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);   
		}
    }

    /**
     * Starts a rebuild: the building flag is set first, then each listener is told, with its
     * failure logged separately.
     */
    private synchronized void notifyRebuildStart() {
	try {
		mWebProject.setIsBuilding(true);  
    	final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
    	for (final ArtifactCollectionListener listener : listeners) {
    	    try {
           		listener.projectStartRebuilt(mWebProject);
    	    } catch(final Throwable e) {
    	        LogMgr.getUnhandledExceptionLogger().error(e);
    	    }
    	}
	} catch(final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);   
		}
	}

    /**
     * Ids of the given artifacts, which must all have records; null gives an empty set.
     */
    private Set<Integer> getIdsFromArtifactList(
	    final Collection<IArtifact> oldArtifacts) {

	if (oldArtifacts != null) {
	final HashSet<Integer> result = new HashSet<Integer>(oldArtifacts.size());
	for (final IArtifact oldArtifact : oldArtifacts) {
	    result.add(oldArtifact.getPersistableRef().getUniqueId());
	}

	return result;
	}
	return new HashSet<Integer>();

    }

    /**
     * Deletes every dependency record of the given ids, each deletion checking whether its target
     * can now be removed.
     */
    private void removeDeps(final Collection<Integer> old) {
	final Collection<PersistableRef> rs = ArtifactQueryUtil.queryDepArtifactsByArtifactIDs(getArtifactStore(), old);

	for (final PersistableRef ref : rs) {
	    removeDependancy(ref.getUniqueId(), (Integer) ref
		    .getPersistable().geAttributeValue(ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR));
	}
    }

    /**
     * Deletes every reference going out of the given ids, recording removable targets in changes.
     */
    private void removeRefs(final Collection<Integer> old, final ArtifactChanges changes) {
	final Collection<PersistableRef> rs = ArtifactQueryUtil.queryRefArtifactsBySrc(getArtifactStore(), old);
	for (final PersistableRef ref : rs) {
	    removeReference(ref.getUniqueId(), (Integer) ref.getPersistable().geAttributeValue(ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR), changes);
	}
    }

    /**
     * True only when both artifacts are ContentComparable, have the same type and name, and the
     * old one reports different content.
     */
    private boolean contentChange(final IArtifact oldArtifact, final IArtifact newArtifact) {
	if (oldArtifact == null || newArtifact == null) {
	    return false;
	}
	if (!(newArtifact instanceof ContentComparable)
		|| !(oldArtifact instanceof ContentComparable)) {
	    return false;
	}
	if (!newArtifact.getTypeID().equals(oldArtifact.getTypeID())
		|| !newArtifact.getName().equals(oldArtifact.getName())) {
	    return false;
	}
	return !((ContentComparable) oldArtifact).sameContent(newArtifact);
    }

    /**
     * Maps referrers to files: a file artifact gives its own file, another artifact the file it is
     * defined in; null files are skipped.
     */
    private void addToFileReflist(final Set<File> kidsReferrer, final Collection<LocatedReference> refList) {
	// collect the files of the referring artifacts
	for (final LocatedReference ref : refList) {
	    final IArtifact artifact = ref.getArtifact();
	    if (artifact instanceof IFileArtifact) {
		final IFileArtifact fa = (IFileArtifact) artifact;
		final URL url = fa.getFullPathUrl();
		final File file = UrlUtil.getUrlFile(url);
		if (file != null) {
		    kidsReferrer.add(file);
		}
	    } else {
		// if not a file then get the file it is defined in
		final File file = artifact.getDefinitionFile();
		if (file != null) {
		    kidsReferrer.add(file);
		}
	    }
	}
    }

    
    /**
     * Matches the document's definitions with the stored ones, then stores the definitions still
     * new.
     */
    private 
    ArtifactChanges updateDocumentArtifacts(
        final IFileArtifact fileArtifact, 
            final DocArtifactCollectionHelper helper,
            final Set<File> kidsReferrer,
            final Set<File> extraFileToCollect) 
            throws ArtifactException 
    {
	final IArtifact realOwner = helper.getRealArtifactOwner();
	final ArtifactChanges changes = updateArtifacts(realOwner, fileArtifact, helper, kidsReferrer, extraFileToCollect);
	    // Storing after matching lets owners added here get ids before their children.
	    addDefinedArtifacts(helper);
    	return changes;
    }

    /**
     * Marks an artifact and its subtree missing, dropping their outgoing references and
     * dependencies, and returns whether the artifact itself was removed.
     */
    private boolean markArtifactMissing(final IArtifact artifact) throws ArtifactException {
        // Mark this as missing
        artifact.setIsMissing(true);
        updateArtifact(artifact);
	removeAllReferences(artifact.getPersistableRef().getUniqueId(), false, null);
	removeAllDependencies(artifact.getPersistableRef().getUniqueId(), false);
	final Collection<IArtifact> kids = (getArtifactsByOwner(artifact
	        .getPersistableRef().getUniqueId(), false));
	// Children are marked, and perhaps removed, first, so the artifact can be a leaf by the time
	// it is checked.
	for (final Iterator<IArtifact> iter = kids.iterator(); iter.hasNext();) {
	    final IArtifact ia = iter.next();
	    markArtifactMissing(ia);
	}
        return checkRemove(artifact.getPersistableRef().getUniqueId());
    }

    /**
     * Removes artifact from the collection when that exact instance is present, and returns
     * whether it was.
     */
    private boolean myListRemove(final Collection<IArtifact> artifactColl, final IArtifact artifact) {
	// removes only the identical instance
	final IArtifact[] array = new IArtifact[artifactColl.size()];
	// With an array of exactly the right size, toArray fills and returns that array, as the
	// assertion checks.
	final IArtifact[] result = artifactColl.toArray(array);
	assert array == result;
	for (int i = 0; i < array.length; ++i) {
	    if (array[i] == artifact) {
		artifactColl.remove(artifact);
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the first defined artifact that equalArtifact pairs with old, or null.
     */
    private IArtifact getCorrespondingArtifact(final ArtifactCollectionHelper helper, 
                    final IArtifact old) 
    {
    final Collection<IArtifact> coll = helper.getDefinedArtifacts();
	for (final Iterator<IArtifact> iter = coll.iterator(); iter.hasNext();) {
	    final IArtifact newArtifact = iter.next();
	    if (old.equalArtifact(newArtifact)) {
		return newArtifact;
	    }
	}
	return null;
    }

    /**
     * Stores dependencies from each entry's source to the file it names, creating file artifacts
     * as needed. Entries marked isMakeFileDependant also make the collected file depend on that
     * target, once per target. A failing entry is logged and the rest go on.
     */
    private
    void setFileDependencies(final IFileArtifact artifact, 
            final Collection<FileDependancyEntry> deps) 
    {
    final Set<File> processedFiles = new HashSet<File>();
    for (final FileDependancyEntry entry: deps) {
	    try {
		// Targets outside the project and every web app give null and are skipped.
		final IFileArtifact fa = ensureFileArtifact(entry.getDest(), false);
		if (fa == null) {
		    continue;
		}
		createFileDependency(entry.getSource(), fa, entry
			.getRefType());
		if (entry.isMakeFileDependant()) {
		    if (processedFiles.add(entry.getDest())) {
			createFileDependency(artifact, fa, entry
				.getRefType());
		    }
		}
	    } catch (final Throwable t) {
		LogMgr.getUnhandledExceptionLogger().error(t);
	    }
	}
    }

    /**
     * Removes a missing artifact that nothing holds and returns whether it is gone. It is kept
     * when it is not missing, owns children, is referred to, still has its own dependencies or, as
     * a file, has dependants. An id no longer stored counts as removed; an ArtifactException gives
     * false.
     */
    private boolean checkRemove(final Integer id) {
	IArtifact ia = null;
	try {
            ia = loadArtifact(id);
        if (ia == null) {
		// already gone
		return true;
	}
	    if (!ia.isMissing()) {
	        return false;
	    }
        Collection<Integer> uniqueIDs = getArtifactIDsByOwner(id, false);
        if (uniqueIDs.size() > 0) {
		// not a leaf, can't remove
	        return false;
        } 
	uniqueIDs = getReferringArtifactIDsByID(id, false);
        if (uniqueIDs.size() > 0) {
		// referenced from some other place
	        return false;
    }
    uniqueIDs = getArtifactDependenciesByID(id);
	    if (uniqueIDs.size() > 0) {
		// dependencies still exist
		return false;
	    }
	    if (ia instanceof IFileArtifact) {
		final IFileArtifact fileIa = (IFileArtifact) ia;
		if (getArtifactsDependingOnFile(fileIa).size() > 0) {
		    return false;
		}
	    }
	    // removeArtifact still clears outgoing references, which can remove further artifacts in
	    // turn.
	    removeArtifact(id);
	    return true;
	} catch (final ArtifactException ex) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "checkRemove failed for" + (ia == null ? id.toString() : ia.toString()),
		    ex);
	    return false;
	}
    }

    /**
     * Deletes one reference record and then checks whether its destination can go. The destination
     * is loaded first because it may be removed by the check, and is reported as removed only when
     * the check removed it.
     */
    private void removeReference(final Integer refId, final Integer referedId, final ArtifactChanges changes) {
	try {
	    getArtifactStore().remove(ArtifactStoreType.ARTIFACTREF_STORE, refId);
	    IArtifact a = null;
	    try {
	        a = loadArtifact(referedId);
	    } catch (final ArtifactException e1) {
	        LogMgr.getUnhandledExceptionLogger().error(
	    	    "loadArtifact in removeReference failed", e1);
	    }
	    final boolean removed = checkRemove(referedId);
		if (removed && changes != null && a != null) {
			changes.removed.add(a);
		}
	} catch (final StorageException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "remove reference failed", e);
	}
    }

    /**
     * Deletes one dependency record, then checks whether the artifact depended on can now be
     * removed.
     */
    private void removeDependancy(final Integer depId, final Integer dependingOnId) {
	try {
	    getArtifactStore().remove(ArtifactStoreType.ARTIFACTDEP_STORE, depId);
	    checkRemove(dependingOnId);
	} catch (final StorageException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "remove dependency failed", e);
	}
    }

    /**
     * Deletes the dependency records of an artifact and, when deep, of its whole subtree first.
     * Returns how many records the artifact itself had.
     */
    private int removeAllDependencies(final Integer artifactId,
	    final boolean deep) {
	if (deep) {
	    final Set<Integer> definedList = getArtifactIDsByOwner(artifactId, true);
	    for (final Integer id2 : definedList) {
		removeAllDependencies(id2, true);
	    }
	}
	final Collection<PersistableRef> rs = ArtifactQueryUtil
		.queryDepArtifactsByArtifactID(getArtifactStore(), artifactId);

	for (final PersistableRef ref : rs) {
	    removeDependancy(ref.getUniqueId(), (Integer) ref
		    .getPersistable().geAttributeValue(ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR));
	}
	return rs.size();
    }

    /**
     * Adds a dependency record from artifact to file unless one exists; artifacts without records
     * are skipped.
     */
    private void createFileDependency(final IArtifact artifact,
	    final IFileArtifact file, final int refType) throws ArtifactException {
	assert artifact.getPersistableRef() != null;
	assert file.getPersistableRef() != null;

	if (artifact.getPersistableRef() == null
		|| file.getPersistableRef() == null) {
	    return;
	}
	// ensure non duplicates
	if (!hasFileDependency(artifact.getPersistableRef().getUniqueId(),
		file.getPersistableRef().getUniqueId())) {
	    final ArtifactDependPersistable p = new ArtifactDependPersistable(artifact
		    .getPersistableRef().getUniqueId(), file
		    .getPersistableRef().getUniqueId(), refType);
	    try {
		getArtifactStore().add(p);
	    } catch (final StorageException e) {
		throw new ArtifactException(e);
	    }
	}
    }

    /**
     * The pair must be unique; more than one record is reported as an error.
     */
    private boolean hasFileDependency(final Integer artifactId, final Integer fileArtifactId) throws ArtifactException {
	final Set<Integer> result = ArtifactQueryUtil.queryDepIDsByArtifactIDAndDepandantID(getArtifactStore(), artifactId, fileArtifactId);
	assert result.size() <= 1;
	if (result.size() > 1) {
	    throw new ArtifactException("dependency of an artifact to a file should be unique");
	}
	return result.size() == 1;
    }

    /**
     * Writes the collected references: first to whole files, then between artifacts. Sources
     * without records are replaced by their stored versions and targets are stored, possibly as
     * missing. A failing artifact reference is logged and the rest go on.
     */
    private void setFileReferences(
        final IFileArtifact artifact, 
            final Collection<ReferenceEntry> references, 
            final Collection<FileReferenceEntry> referredFiles, 
        final ArtifactChanges changes)
        throws ArtifactException 
    {
    // Targets outside the project and every web app cannot be stored and are only logged.
    for (final FileReferenceEntry fEntry: referredFiles) {
	final File file = fEntry.getDest();
	final IFileArtifact destFileArtifact = ensureFileArtifact(file, false);
	if (destFileArtifact != null) {
	    createReference(artifact, destFileArtifact, null, fEntry.getValidateOnContentChange(), fEntry.getArtifactRefLocationList(), false);
	} else {
	    mLogger.error("setFileReferences called with a reference to a file that could not be ensured:" + file.toString());
    }
    }

    for (final ReferenceEntry entry: references) {
	try {
	    // Definitions are stored under new objects, so a source is looked up again by owner, type
	    // and name.
	    if (entry.getKey().getSource().getPersistableRef() == null) {
		assert entry.getKey().getSource().getOwner()
			.getPersistableRef() != null;
		entry.getKey().setSource(
			findArtifact(
				entry.getKey().getSource().getOwner()
					.getPersistableRef()
					.getUniqueId(), entry
					.getKey().getSource().getTypeID(),
				entry.getKey().getSource().getName()));
	    }
	    assert entry.getKey().getSource().getPersistableRef() != null;
	    if (entry.getKey().getSource().getPersistableRef() == null) {
		continue;
	    }
	    // Unstored targets are created, stored and reported as added.
	    final IArtifact dest = ensureReference(entry.getKey().getDest(), changes);
	    assert dest != null;
	    if (dest == null) {
		continue;
	    }
	    createReference(entry.getKey().getSource(), dest, entry.fuzzyLocator,
		    entry.getValidateOnContentChange(), entry.getArtifactRefLocationList(), false);
	} catch (final Throwable t) {
	    LogMgr.getUnhandledExceptionLogger().error(t);
	}
    }
    }

    /**
     * Check if this reference is linked to an existing artifact, if not create
     * it from the reference
     *
     * @param ref
     * @return the referred artifact
     * @throws ArtifactException
     */
    private IArtifact ensureReference(final ArtifactRef ref, final ArtifactChanges changes)
            throws ArtifactException {

        // Like resolveReference, but a target not found is stored under its owner, marked missing
        // unless it is a type, and reported as added. Owners are stored first through the
        // recursion, so every level has a record.
        if (ref instanceof FileArtifactRef) {
            return ensureFileArtifact(((FileArtifactRef) ref).getRefFile(), false);
        }
        final File fileRef = ref.getOwnerFile();
        final IRootArtifact root = ref.getRoot();
        if (fileRef == null && root == null) {
            throw new ArtifactException("reference does not belong to any file:" + ref.getName()+ "-" + ref.getTypeId()) ;
        }

        IFileArtifact ownerFile = root;
        if (fileRef != null) {
            ownerFile = ensureFileArtifact(fileRef, false);
        }

        final ArtifactRef owner = ref.getOwnerRef();

        IArtifact ownerArtifact;

        if (owner != null) {
            // it better be in the same file as its parent
            if (!ObjectUtil.equalObjects(owner.getOwnerFile(), ref.getOwnerFile())
                    || !ObjectUtil.equalObjects(owner.getRoot(), ref.getRoot())) {
                throw new ArtifactException("the artifact ref and its owner are not located in the same file"+ ref.getName()+ "-" + ref.getTypeId()) ;
            }
            ownerArtifact = ensureReference(owner, changes);
        } else {
            ownerArtifact = ownerFile;
        }

        assert ownerArtifact.getPersistableRef() != null;
        IArtifact artifact = findbyRef(ref, ownerArtifact.getPersistableRef().getUniqueId());
        // Looked up under the owner by type and name before anything is created.
        if (artifact == null) {
	    boolean isInWebApp = root instanceof WebAppArtifact;
	    artifact = ref.createArtifact(ownerArtifact, mWebProject, isInWebApp);
	    if(!(artifact instanceof TypeArtifact)) {
		artifact.setIsMissing(true);
        }
        MutableBoolean isAdded = new MutableBoolean();
        final PersistableRef persistable = addArtifact(ownerArtifact.getPersistableRef(), artifact, isAdded);
        if (changes != null && isAdded.value)
        {
        	changes.added.add(artifact);
        }
        // When addArtifact updated a record that appeared meanwhile, the object stored under that
        // record is returned.
        return (IArtifact) persistable.getObject();
    }
        return artifact;
    }

    /**
     * Looks up the reference's target by its type and name under the given owner.
     */
    private IArtifact findbyRef(final ArtifactRef ref, final Integer ownerId)
            throws ArtifactException {
        return findArtifact(ownerId, ref.mTypeId, ref.mName);
    }

    /**
     * Find an artifact identified by name and type under an owner
     *
     * @param ownerId
     * @param type
     * @param name
     * @return
     * @throws ArtifactException
     */
    public IArtifact findArtifact(final Integer ownerId, final String type, final String name)
            throws ArtifactException {
        // Owner, type and name must be unique; a second match is an error, none gives null, one is
        // loaded and set up.
        final Set<Integer> result = ArtifactQueryUtil.queryArtifactIDsByOwnerNameAndType(getArtifactStore(),
                ownerId, name, type);

        assert result.size() <= 1;
        if (result.size() > 1) {
            throw new ArtifactException("more than an artifact has the same owner,type and name"
                    + type + ":" + name);
        }
        if (result.isEmpty()) {
            return null;
        }
        final Integer id = result.iterator().next();
        return loadArtifact(id);
    }

    /**
     * Deletes the references going out of an artifact and, when deep, of its whole subtree first.
     * Returns how many the artifact itself had.
     */
    private int removeAllReferences(final Integer srcArtifactId, final boolean deep, final ArtifactChanges changes) {
	if (deep) {
	    final Collection<Integer> definedList = getArtifactIDsByOwner(srcArtifactId, true);
	    for (final Integer defID : definedList) {
		removeAllReferences(defID, true, changes);
	    }
	}
	final Collection<PersistableRef> rs = ArtifactQueryUtil.queryRefArtifactsBySrc(getArtifactStore(), srcArtifactId);
	for (final PersistableRef ref : rs) {
	    removeReference(ref.getUniqueId(), (Integer) ref.getPersistable().geAttributeValue(ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR), changes);
	}

	return rs.size();
    }

    /**
     * Adds a reference record from src to ref with its locator and locations. Unstored artifacts
     * are skipped. The duplicate check runs only when checkifExist is true, and every call in this
     * class passes false.
     */
    private void createReference(final IArtifact src, final IArtifact ref, final Object fuzzyLocator,
    final boolean validateOnContentChange, final Collection artifactLocationList, final boolean checkifExist) throws ArtifactException {
	assert src.getPersistableRef() != null;
	assert ref.getPersistableRef() != null;
	if (src.getPersistableRef() == null || ref.getPersistableRef() == null) {
	    return;
	}
	final Integer srcId = src.getPersistableRef().getUniqueId();
	final Integer destId = ref.getPersistableRef().getUniqueId();
	// ensure non duplicates
	if (!checkifExist || !hasReference(srcId, destId)) {
	    final ArtifactRefPersistable p = new ArtifactRefPersistable(
	    srcId, destId, fuzzyLocator, validateOnContentChange, artifactLocationList);
	    try {
		getArtifactStore().add(p);
	    } catch (final StorageException e) {
		throw new ArtifactException(e);
	    }
	}
    }

    /**
     * Check if there exists a reference between the src and the destination.
     *
     * @param srcArtifactId
     * @param desArtifactId
     * @return
     */
    private boolean hasReference(final Integer srcArtifactId, final Integer desArtifactId)
            throws ArtifactException {
        // The pair must be unique; more than one record is reported as an error.
        final Set<Integer> result = ArtifactQueryUtil.queryRefIDsBySrcAndDest(getArtifactStore(), srcArtifactId,
                desArtifactId);
        assert result.size() <= 1;
        if (result.size() > 1) {
            throw new ArtifactException("reference of an artifact to another should be unique");
        }
        return result.size() == 1;
    }

    // ------------------ implementation of the listener interfaces
    // -----------------------

    public void processArtifactTask(final ArtifactTask task) {
	// With BACKGROUND_WORK off, which is its value here, the task runs at once on the calling
	// thread.
	if (BACKGROUND_WORK) {
	    ProjectManager.getArtifactQueue().addTask(task);
	} else {
	    task.process();
	}
    }

    /**
     * Event handlers only queue work; endBatchModifications runs the queued tasks.
     */
    public void fileAdded(final FileEvent event) {
	final File fileAdded = event.getFile();
	// The monitor is read from the event when the task runs.
	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		projectFileAdded(fileAdded, event.getProgressMonitor());
	    }
	};
	// Tasks pile up until the batch ends and are cleared afterwards.
	mTaskList.add(task);
    }

    /**
     * Queues handling of a removed file for the batch.
     */
    public void fileRemoved(final FileEvent event) {
	final File fileRemoved = event.getFile();

	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		projectFileRemoved(fileRemoved, event.getProgressMonitor());
	    }
	};
	mTaskList.add(task);
    }

    /**
     * Queues handling of a changed file for the batch.
     */
    public void fileChanged(final FileEvent event) {
	final File fileChanged = event.getFile();
	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		projectFileModified(fileChanged, event.getProgressMonitor());
	    }
	};
	mTaskList.add(task);
    }

    /**
     * A move is queued as one task and handled as removal of the old file then addition of the new
     * one.
     */
    public void fileMoved(final FileEvent event) {
	final File oldFile = event.getFile();
	final File newFile = event.getMovedToLocation();
	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		projectFileMoved(oldFile, newFile, event.getProgressMonitor());
	    }
	};
	mTaskList.add(task);
    }

    /**
     * Queues a type task that shows a message, collects the type and ticks the monitor when there
     * is one.
     */
    public void typeAdded(final String typeName, final File fsContainer, final ITaskProgress monitor) {
	final String t = typeName;
	final File file = fsContainer;
	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		final String msg = CoreResourceUtil
			.getInstance().getMessage(
				ResourceKeys.baseName(),
				"project.artifact.processing.type.message",
					mWebProject.getProjectName());
		showMessage(msg, monitor);
		projectTypeAdded(t, file);
	    	if (monitor != null) {
        		monitor.tasksCompleted(1);
            }
	    }
	};
	mTaskList.add(task);
    }

    /**
     * Queues marking the type missing; referrers are queued for validation.
     */
    public void typeRemoved(final String typeName, final File fsContainer, final ITaskProgress monitor) {
	final String t = typeName;
	final File file = fsContainer;
	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		projectTypeRemoved(t, file);
		if (monitor != null) {
		    monitor.tasksCompleted(1);
		}
	    }
	};
	mTaskList.add(task);
    }

    /**
     * Same as typeAdded: the type is collected again and its referrers validated.
     */
    public void typeModified(final String typeName, final File fsContainer, final ITaskProgress monitor) {
	final String t = typeName;
	final File file = fsContainer;
	final ArtifactTask task = new ArtifactTask(mWebProject) {
	    @Override
	    public void process() {
		final String msg = CoreResourceUtil
			.getInstance().getMessage(
				ResourceKeys.baseName(),
				"project.artifact.processing.type.message",
		    mWebProject.getProjectName());
		showMessage(msg, monitor);
		projectTypeModified(t, file);
		if (monitor != null) {
		    monitor.tasksCompleted(1);
		}
	    }
	};
	mTaskList.add(task);
    }

    private
    void projectTypeAdded(final String typeName, final File fsContainer) 
    {
	// Nothing is collected while the project is in the cancelled state.
	if (mWebProject.isAppXRayCancelled()) { 
	    return;
	}
	
	collectTypeArtifacts(typeName, fsContainer);
	try {
	    // mFilesToValidate exists only between the first and last batch tasks, so this must run
	    // inside a batch.
	    mFilesToValidate.addAll(getTypeReferrers(typeName));
	} catch (final ArtifactException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "getTypeReferrers fails:", e);
	}
    }

    private void projectTypeModified(final String typeName, final File fsContainer) {
	if (mWebProject.isAppXRayCancelled()) { 
	    return;
	}
	
	collectTypeArtifacts(typeName, fsContainer);
	try {
	    mFilesToValidate.addAll(getTypeReferrers(typeName));
	} catch (final ArtifactException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "getTypeReferrers fails:", e);
	}
    }

    /**
     * Referrers are read before the type is marked missing, since marking may remove the type and
     * what refers to it.
     */
    private void projectTypeRemoved(final String typeName, final File fsContainer) {
    	if (mWebProject.isAppXRayCancelled()) { 
    	    return;
    	}
    	
	try {
	    mFilesToValidate.addAll(getTypeReferrers(typeName));
	} catch (final ArtifactException e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "getTypeReferrers fails:", e);
	}
	markTypeMissing(typeName, fsContainer);
    }

    /**
     * Existing files that define artifacts referring to the type; an unknown type gives an empty
     * set.
     */
    private Set<File> getTypeReferrers(final String typeName) throws ArtifactException {
	final Integer ownerId = mProjectArtifact.getPersistableRef()
		.getUniqueId();
	final TypeArtifact typeArtifact = (TypeArtifact) findArtifact(ownerId, "object-type", typeName);
	if (typeArtifact == null) {
	    return Collections.emptySet();
	}
	final Collection<LocatedReference> referrers = getReferringArtifacts(typeArtifact, false);
	final Set<File> result = new HashSet<File>(referrers.size());
	for (final LocatedReference ref : referrers) {
	    final IArtifact a = ref.getArtifact();
	    final File file = a.getDefinitionFile();
	    if (file != null && file.exists()) {
		result.add(file);
	    }
	}
	return result;
    }

    /**
     * While X-Ray is cancelled, the file is only queued for validation, and only when it would
     * need it. Otherwise it is stored or reported changed, renamed after its canonical file, and
     * collected unless it is a folder, and so are the dependants of the folders holding it. Its
     * referrers are validated at the end of the batch.
     */
    private
    void projectFileAdded(final File file, final ITaskProgress monitor) 
    {
	Set<File> extraFiles;
	// In the cancelled state nothing is stored; the file is only queued for validation when it
	// would need it.
	if (mWebProject.isAppXRayCancelled()) { 
	    if (needsValidation(file)) {
		mCollectedFiles.add(file);
		mFilesToValidate.add(file);
	    }
	    return;
	}
	final ArrayList<File> files = new ArrayList<File>();
	extraFiles = new HashSet<File>();
    	try {
		// An artifact already stored for the file is reported as changed, a new one as added.
		IFileArtifact fa = getFileArtifact(file);
		final boolean isNew = fa == null;
		if (fa == null) {
		    fa = ensureFileArtifact(file, file.isDirectory());
		    notifyArtifactAdded(fa);
		} else {
		    notifyArtifactChanged(fa);
		}
		assert fa != null;
		// The stored name follows the canonical file, so letter case matches the disk; a failure
		// keeps the old name.
		try {
		    final File realFile = file.getCanonicalFile();
		    fa.setName(realFile.getName());
		} catch (final Throwable t) {
		}
		updateArtifact(fa);
		// Folders are stored but not walked here.
		if (!file.isDirectory()) {
		    files.addAll(getFileReferrers(fa, false));
		    collectFolderDependants(fa, extraFiles, monitor);
		    collectDocumentArtifacts(mCollectedFiles, fa, isNew, monitor, extraFiles);
	    	}
	} catch (final Throwable e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "error fileAdded:" + file.toString(), e);
	}
	// all files collected in this session, their extra files and the
	// referrers of the added file are validated later
    mFilesToValidate.addAll(mCollectedFiles);
	mFilesToValidate.addAll(extraFiles);
    mFilesToValidate.addAll(files);
	if (monitor != null) {
	    monitor.tasksCompleted(1);
	}
    }

    /**
     * A file that comes or changes changes the folders holding it: their dependants are collected.
     */
    private void collectFolderDependants(final IFileArtifact fa, final Set<File> extraFiles, final ITaskProgress monitor) throws ArtifactException {
	// Walks the owner chain upward while owners are file artifacts, collecting the dependants of
	// each folder.
	for (IArtifact folder = fa.getOwner(); folder instanceof IFileArtifact; folder = folder.getOwner()) {
	    collectDependants((IFileArtifact) folder, mCollectedFiles, extraFiles, monitor);
	}
    }

    /**
     * Adds each element of the first collection missing from the second, using contains.
     */
    private void collectionMerge(final Collection additonalElems, final Collection collection) {
	if (additonalElems == null || additonalElems.size() == 0) {
	    return;
	}
	for (final Iterator iter = additonalElems.iterator(); iter
		.hasNext();) {
	    final Object obj = iter.next();
	    if (!collection.contains(obj)) {
		collection.add(obj);
	    }

	}
    }
    
    /**
     * Unlike projectFileAdded, this goes through collectFileOrFolderArtifacts, so a changed folder
     * is walked. Only referrers flagged for validation on change are queued. As there, the
     * dependants of the folders holding a file are collected.
     */
    private
    void projectFileModified(final File file, final ITaskProgress monitor)
     {
	Set<File> files;
	Set<File> extrafiles;
	if (mWebProject.isAppXRayCancelled()) { 
	    if (needsValidation(file)) {
		mCollectedFiles.add(file);
		mFilesToValidate.add(file);
	    }
	    return;
	}
	files = new HashSet<File>();
	extrafiles = new HashSet<File>();
	try {
	    final long start = System.currentTimeMillis();
	    // A missing artifact being modified is only logged as unknown; it is still collected
	    // below.
	    IFileArtifact fa = getFileArtifact(file);
	    final boolean wasMissing = fa != null && fa.isMissing();
	    boolean added = false;
	    final boolean isNew = fa == null;
	    if (isNew || wasMissing) {
		mLogger
			.debug("projectFileModified called with a file not in the database:"
				+ file.toString());
	    }

	    if (fa == null) {
		fa = ensureFileArtifact(file, file.isDirectory());
		added = true;
	    }

	    assert fa != null;
	    if (fa != null) {
		
		// Only referrers flagged for validation on content change are queued.
		files.addAll(getFileReferrers(fa, true));
		if (!fa.isDirectory()) {
		    collectFolderDependants(fa, extrafiles, monitor);
		}
		// A new file counts as new for collection; a folder is walked.
		collectFileOrFolderArtifacts(mCollectedFiles, fa, isNew, monitor, extrafiles);
		
		
		final long stop = System.currentTimeMillis();
		// The artifact is reported as added when this call stored it, otherwise as changed.
		if (added) {
	    notifyArtifactAdded(fa);
		} else {
		notifyArtifactChanged(fa);
	    }

    	    	mLogger
		    .debug("time for collection="
			    + (stop - start));
	    }
	} catch (final Throwable e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "error projectFileModified:" + file.toString(), e);
	}

	// Everything collected in the batch so far, plus extra files and referrers, is queued for the
	// final validation.
	mFilesToValidate.addAll(files);
	mFilesToValidate.addAll(mCollectedFiles);
	mFilesToValidate.addAll(extrafiles);
	if (monitor != null) {
	    monitor.tasksCompleted(1);
	}
    }

    /**
     * Both steps tick the monitor, so a move uses two ticks.
     */
    private void projectFileMoved(final File oldFile, final File newFile, final ITaskProgress monitor) {
	projectFileRemoved(oldFile, monitor);
	projectFileAdded(newFile, monitor);
    }

    /**
     * Existing files defining artifacts that refer to this file; forValidationOnly limits them to
     * referrers flagged for validation.
     */
    private Set<File> getFileReferrers(final IFileArtifact fa, final boolean forValidationOnly) {
	final Collection<LocatedReference> referrers = getReferringArtifacts(fa, forValidationOnly);
	final Set<File> result = new HashSet<File>(referrers.size());
	for (final LocatedReference ref : referrers) {
	    final IArtifact a = ref.getArtifact();
	    final File file = a.getDefinitionFile();
	    if (file != null && file.exists()) {
		result.add(file);
	    }
	}
	return result;
    }

    /**
     * Handles a removed file whose artifact is already marked missing; other files are left
     * untouched. Its dependants are collected and its referrers validated, and the artifact is
     * removed when nothing holds it.
     */
    private void projectFileRemoved(final File file, final ITaskProgress monitor) {
	try {
	    final IFileArtifact fa = getFileArtifact(file);
	    if (fa != null && fa.isMissing()) {
		updateArtifact(fa);
		notifyArtifactChanged(fa);

		// Referrers are read before markArtifactMissing, which may remove the artifact.
		final Set<File> referrers = getFileReferrers(fa, false);
		final Set<File> extraFilesNeedingValidation = new HashSet<File>();
		try {
		    // Dependants are collected before marking, while its dependency records still exist.
		    collectDependants(fa, mCollectedFiles, extraFilesNeedingValidation, monitor);
		} catch (final Throwable e) {
		    LogMgr.getUnhandledExceptionLogger().error(
			    "error projectFileRemoved:" + file.toString(), e);
		}
		mFilesToValidate.addAll(mCollectedFiles);
		mFilesToValidate.addAll(extraFilesNeedingValidation);

		// Removed artifacts are reported as removed, the others as changed.
		if (markArtifactMissing(fa)) {
		    notifyArtifactRemoved(fa);
		} else {
		    notifyArtifactChanged(fa);
		    // still referenced, make sure it is collected again
		    fa.setLastCollectionDate(0);
		}

		mFilesToValidate.addAll(referrers);
	    }
	} catch (final Throwable e) {
	    LogMgr.getUnhandledExceptionLogger().error(
		    "error projectFileRemoved:" + file.toString(), e);
	}
	if (monitor != null) {
	    monitor.tasksCompleted(1);
	}
    }

    /**
     * Same as load, without returning the project artifact.
     */
    public void loadArtifacts(final ITaskProgress progress,
	    final boolean forceCreate) throws ArtifactException {
	load(progress, forceCreate);
    }

    /**
     * Set once the corrupted-database error has been shown, so it appears at most once per
     * manager.
     */
    private boolean mMsgShown = false;

    /**
     * Loads without ever forcing a rebuild; any failure marks the load as failed and is logged.
     */
    private void realLoadArtifacts() {
	try {
	    loadArtifacts(new FakeProgress(),  false);
	} catch (final Throwable e) {
	    loadFailed();
	    LogMgr.getUnhandledExceptionLogger().error(
		    "error processing init project:"
			    + mWebProject.getProjectFolder(), e);
        }
    }

    /**
     * Loads at most once; while loaded, loading or failed nothing is retried. A failure shows the
     * error dialog once, on the event dispatch thread.
     */
    public synchronized void ensureLoad() {
	if (!isLoaded() && !isLoadFailed() && !isLoading()) {
	    realLoadArtifacts();
	}
	if (isLoadFailed() && !mMsgShown) {
	    mMsgShown = true;
	    final String errorMsg = CoreResourceUtil.getInstance().getMessage(
		    ResourceKeys.baseName(),
			"project.artifact.corruptedDb.error", mWebProject
			    .getProjectName());
	    // show the error on the event dispatch thread
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    MessageDialog.showError(errorMsg);
		}
	    });
	}
    }

    /**
     * Batch state is created by the first task of endBatchModifications, so nothing is needed
     * here.
     */
    public void startBatchModifications(final ITaskProgress monitor) {
    }

    /**
     * Runs the queued tasks as one batch: a first task resets the shared sets and tells listeners
     * collection started, then the queued tasks in order, then a last task validates the gathered
     * files, flushes and tells listeners collection is done. The task list is cleared even on
     * failure.
     */
    public void endBatchModifications(final ITaskProgress monitor) {
	try {
	    // The store is loaded only when there is work.
	    if (mTaskList.size() > 0) {
		ensureLoad();
	    }
	    // Read before the tasks run, since the list is cleared afterwards.
	    final boolean empty = mTaskList.size() == 0;
	    processArtifactTask(new ArtifactTask(mWebProject) {
		@Override
		public void process() {
		    // The sets are new per batch and are shared by all tasks of it.
		    mCollectedFiles = new HashSet<File>();
		    mFilesToValidate = new HashSet<File>();
		    if (!empty) {
			mLogger.debug("-----------BatchModifications first task-----------");
		    }
		    mGlobalWebVarChange = false;
        final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
        // Without listeners the sets are still created before returning.
        if (listeners.isEmpty()) {
            return;
        }
       // Listener calls go to the event dispatch thread.
       SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final int n = listeners.size();
                    for (int i = 0; i < n; ++i) {
                        	listeners.get(i).collectionStarted(mWebProject);
                    }
            }
       });

		}
	    });

	    // A cancel stops the loop; the remaining tasks are discarded when the list is cleared.
	    for (final Iterator<ArtifactTask> iter = mTaskList.iterator(); iter
		    .hasNext()
		    && !monitor.isCanceled();) {
		final ArtifactTask task = iter.next();
	try {
		    processArtifactTask(task);
	} catch (final Throwable e) {
		    LogMgr.getUnhandledExceptionLogger().error(
			    "processArtifactTask failed:", e);
	}
	    }
	    // last task: validate the files gathered during the batch
		processArtifactTask(new ArtifactTask(mWebProject) {
		// Validation runs only when not cancelled; a failure is logged and the rest of the task
		// still runs.
		public void process() {
		    
		    assert mFilesToValidate != null;
		    
            try {
                if (!monitor.isCanceled()) {
                    validateFiles(mFilesToValidate, monitor);
                }
            } catch (final Throwable t) {
            	LogMgr.getUnhandledExceptionLogger().error(t);
            }
		    // The batch sets are dropped once validated.
		    mFilesToValidate = null;
		    mCollectedFiles = null;
		    // An empty batch is not flushed.
		    if (!empty) {
			mLogger.debug("-----------BatchModifications last task-----------");
			if (!monitor.isCanceled()) {
			    try {
				getArtifactStore().flush();
			    } catch (final Throwable e) {
				LogMgr.getUnhandledExceptionLogger().error("", e);
			    }
			}
		    }
            final java.util.List<ArtifactCollectionListener> listeners = mWebProject.getArtifactCollectionListeners();
            if (listeners.isEmpty()) {
                return;
            }
            // The flag is read and reset before posting, so the listener sees this batch's value
            // and the next batch starts clean.
            final boolean changeInGlobals = mGlobalWebVarChange;
            mGlobalWebVarChange = false;
           SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final int n = listeners.size();
                        for (int i = 0; i < n; ++i) {
                            	listeners.get(i).collectionDone(mWebProject, changeInGlobals);
                        }
                }
           });
		}
	    });
	} finally {
	    // Clearing in finally keeps tasks from running again in the next batch.
	    mTaskList.clear();
	}
    }

    /**
     * Shared logger of the artifact code.
     */
    public static Log getLogger() {
	return mLogger;
    }

    /**
     * True when the project's database folder holds a store; a storage error is logged and counts
     * as no store.
     */
    public boolean hasStore() {
	try {
	    return getArtifactStoreMgr().isExistingStore(getArtifactStoreDbFolder());
	} catch (final StorageException e) {
	    LogMgr.getUnhandledExceptionLogger().error("hasStore failed:", e);
	    return false;
	}
    }

    /**
     * Checks the project's "ArtifactDb" folder, the place checkSharedStore imports from.
     */
    public boolean hasSharedStore() {
    	try {
    	    return getArtifactStoreMgr().isExistingStore(new File(mWebProject
            .getProjectFolder(), "ArtifactDb"));
    	} catch (final StorageException e) {
    	    LogMgr.getUnhandledExceptionLogger().error("hasStore failed:", e);
    	    return false;
    	}
    }
    
    /**
     * Deletes the store and ends the rebuild state for listeners; failures are only logged.
     */
    public void AppXRayCancelled() {
    	try {
    	if (hasStore()) {
            getArtifactStoreMgr().deleteStore(getArtifactStoreDbFolder());
    	}
    	notifyRebuildDone();
    	} catch(final Throwable e) {
    	    LogMgr.getUnhandledExceptionLogger().error("AppXRayCancelled failed:", e);
    	}
    }

    /**
     * Only ends the rebuild state for listeners.
     */
    public void AppXRayRestored() {
	notifyRebuildDone();
    }

    /**
     * The cancelled state is inferred from the store being absent.
     */
    public boolean isAppXRayCancelled() {
    	return !hasStore();
    }
    
    /**
     * Cached web app artifacts; cleared by recreateStore.
     */
    private WebAppArtifact[]   mWebApps;

    // set when a session or application variable changed during collection
    private boolean mGlobalWebVarChange;

    // currently loaded project artifact
    private ProjectArtifact mProjectArtifact;

    /**
     * Opened lazily by getArtifactStore and cleared by unload.
     */
    private MemoryStore mArtifactStore;

    /**
     * Shared by every manager; created on first use.
     */
    private static IStoreManager sArtifactStoreMgr;

    // an Artifact Manager belongs to a unique project
    private final WebProject mWebProject;

    /**
     * Set when opening or rebuilding fails; ensureLoad then stops retrying and shows the error.
     */
    private boolean mLoadfailed = false;

    /**
     * Set by startListening and stopListening and read by isListening.
     */
    private boolean mIsListening = true;

    /**
     * True during initArtifactStorage; mutes the per-artifact listener events.
     */
    private boolean mRebuilding = false;

    /**
     * Lets a caller size the progress bar with prepareRecreateStore before the rebuild reuses the
     * same count and type list.
     */
    private boolean mPreparedStore = false;

    /**
     * Progress total computed by prepareRecreateStore.
     */
    private int mCountProgress = 0;

    /**
     * Types found for the project; filled by prepareRecreateStore and dropped after the rebuild.
     */
    private java.util.List<LocatedType> mAllTypeList = null;


    /**
     * Id the project artifact has in the store; loadArtifact and setUpArtifact use it to return
     * the loaded instance.
     */
    private static final Integer sProjectArtifactId = new Integer(1);

    /**
     * Tasks queued by the event handlers until endBatchModifications.
     */
    private final java.util.List<ArtifactTask> mTaskList;

    /**
     * Files collected in the current batch; also the session set that stops a file being collected
     * twice in one batch.
     */
    private Set<File> mCollectedFiles;

    /**
     * Files to validate at the end of the current batch.
     */
    private Set<File> mFilesToValidate;

    /*
     * true if artifact tasks are processed in a background queue.
     */
    private static boolean BACKGROUND_WORK = false;

    /**
     * Name under which the shared store manager is created.
     */
    public static  final String ARTIFACT_SCHEMA_NAME = "m7Artifacts";

    /**
     * Names the stored artifact object in the artifact definition.
     */
    public static final String ARTIFACT_OBJECT_ATTR = "artifact";

    public static final String ARTIFACTDEP_DEP_OBJECT_ATTR = "artifactDep";

    public static final String ARTIFACTREF_REF_OBJECT_ATTR = "artifactRef";

    /**
     * Set once the store is open or built.
     */
    private boolean mIsLoaded = false;

    /**
     * True while opening or rebuilding; ensureLoad does not start a load then.
     */
    private boolean mIsLoading = false;

    /**
     * Logger of the "project.artifact" category.
     */
    private static Log mLogger = LogMgr.getLog("project.artifact");
    
    /**
     * Reports the flag set by startListening and stopListening.
     */
    public boolean isListening() {
    	return mIsListening;
    }
    
    /**
     * Called after a successful open or rebuild.
     */
    public synchronized void startListening() {
    	mIsListening = true;
    }

    public synchronized void stopListening() {
    	mIsListening = false;
    }

}
